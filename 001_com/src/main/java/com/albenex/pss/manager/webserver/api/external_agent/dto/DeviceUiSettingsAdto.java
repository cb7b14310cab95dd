/*
 * Groups a device's UI settings: peripheral state machines per layout, the UI state machine and
 * profile, timeouts, battery thresholds, USB camera settings, input and output, alarms, playback
 * gain and volume, plus four behaviour flags that default to false.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.metadata.JsonRedactionAction;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.PssxInputAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.PssxOutputAdto;
import com.albenex.pss.uifsm.DeviceUiBatterySocThresholds;
import com.albenex.pss.uifsm.DeviceUiTimeouts;
import com.albenex.pss.uifsm.DeviceUiUsbCameraSettings;
import com.albenex.pss.uifsm.PeripheralUiModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.UiModel;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;

import java.util.Map;

public class DeviceUiSettingsAdto
{
	/**
	 * Holds one peripheral state machine per UI layout; its JsonRedact annotation picks the KEYS
	 * action.
	 */
	@JsonRedact(action = JsonRedactionAction.KEYS)
	public Map<DeviceUiLayout, PeripheralUiModel> peripheralsFsm;
	public DeviceUiTimeouts timeouts;
	public DeviceUiBatterySocThresholds batterySocThresholds;
	public DeviceUiUsbCameraSettings usb;
	public boolean disableIdleShutdown;
	public boolean safetyModeOnUndockIdle;
	public boolean stopRecordingOnEnteringHushMode;
	public boolean disableHushModeOnRecordingStart;
	/**
	 * fsm and input carry the ELLIPSIS redaction action instead of KEYS.
	 */
	@JsonRedact(action = JsonRedactionAction.ELLIPSIS)
	public UiModel fsm;
	public Profile profile;

	@JsonRedact(action = JsonRedactionAction.ELLIPSIS)
	public PssxInputAdto input;

	public PssxOutputAdto output;

	public DeviceUiAlarmsSettingsAdto alarms;
	public AgcSettingsAdto agcPlaybackSettings;
	public VolumeSettingsAdto volume;
}
