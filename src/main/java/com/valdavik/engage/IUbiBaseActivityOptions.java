package com.valdavik.engage;

import java.util.EnumSet;

/**
 * Which common operations to skip in the base activity
 * 
 * @see Option
 */
public interface IUbiBaseActivityOptions {

	enum Option {
		SkipEula, SkipLogin, SkipOrientationLock, SkipSetup
	}

	EnumSet<Option> getOptions();

	boolean getPassed();

	void setOptions(EnumSet<Option> options);

}
