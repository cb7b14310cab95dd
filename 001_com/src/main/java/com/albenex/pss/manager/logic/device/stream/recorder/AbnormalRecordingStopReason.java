/*
 * Reasons a recording stopped abnormally: storage ran out, or another error occurred.
 */
package com.albenex.pss.manager.logic.device.stream.recorder;

public enum AbnormalRecordingStopReason {
	OUT_OF_SPACE,
	ERROR
	;

}
