/*
 * Names a camera preset and the operation to apply to it.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

public class PresetCommandDataAdto {
	public String cameraId;
	public String presetId;
	public PresetOperation operation;
}
