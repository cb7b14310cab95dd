/*
 * Holds two switches for LED and audible feedback during touch assigning; the fields are set only
 * in the constructor and the class has no setters, so values never change after creation.
 */
package com.albenex.devAgent.impl.dto;

public class TouchAssignEnable {
    private boolean enableLED;
    private boolean enableAudible;

    public TouchAssignEnable(boolean enableLED, boolean enableAudible) {
        this.enableLED = enableLED;
        this.enableAudible = enableAudible;
    }

	public boolean isEnableLED() {
		return enableLED;
	}

	public boolean isEnableAudible() {
		return enableAudible;
	}
}
