/*
 * Contract binding a compound button to a setting, with pause and resume hooks.
 */
package com.valdavik.engage.preferences;

import android.widget.CompoundButton;

public interface IPreferenceHeaderCompoundEnabler {
	public void setSwitch(CompoundButton button);
	public boolean isSwitchOn();
	public void resume();
	public void pause();
}
