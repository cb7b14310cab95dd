/*
 * Four lowercase constants naming a device's recording state.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public enum DeviceRecordingState {
	stopped, recording, prerecording, routine;
}
