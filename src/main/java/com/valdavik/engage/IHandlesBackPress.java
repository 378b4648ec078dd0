package com.valdavik.engage;

public interface IHandlesBackPress {

	/**
	 * Returns true if the back press was handled and no further actions
	 * should be taken.
	 */
	boolean handleBackPressed();

}
