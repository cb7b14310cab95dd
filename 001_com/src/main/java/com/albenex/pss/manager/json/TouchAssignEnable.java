/*
 * Holds two flags, one enabling the LED and one enabling the audible signal.
 */
package com.albenex.pss.manager.json;

public class TouchAssignEnable {
	private boolean enableLED;
	private boolean enableAudible;
	
	protected TouchAssignEnable() { }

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
