/*
 * Wraps a Runnable in a CloseOrFinalizeAction; NOOP runs nothing, and only this package can create
 * other instances.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.util.CloseOrFinalizeAction;

public class AssignDeviceIntent extends CloseOrFinalizeAction {
	public static final AssignDeviceIntent NOOP = new AssignDeviceIntent(() -> {});
	
	AssignDeviceIntent(Runnable action) {
		super(action);
	}
}
