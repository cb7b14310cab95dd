/*
 * Holds recording, alarm and traffic-light charging settings, and builds three LED Color presets
 * on demand. Each getter returns a new Color with brightness 64 and an animation starting at
 * BOTTOM, so callers may change the result without affecting later calls.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.uifsm.definitions.AlarmsSettings;
import com.albenex.pss.uifsm.definitions.Animation;
import com.albenex.pss.uifsm.definitions.Color;
import com.albenex.pss.uifsm.definitions.RecordingSettings;
import com.albenex.pss.uifsm.definitions.TrafficLightChargingSystem;

public class EngineSetup {

	private static final String START_POS = "BOTTOM";
	private static final int BRIGHTNESS = 64;
	private static final int ZERO = 0;

	public RecordingSettings recording;
	public AlarmsSettings.AlarmSettings recordingAlarm;
	public AlarmsSettings.AlarmSettings prerecordingAlarm;
	public TrafficLightChargingSystem trafficLightChargingSystem;

	/**
	 * Both amplitudes are 255 and every phase time is zero, so the output holds steady at maximum.
	 */
	public Color getUnmutedFrontRed() {
		Color unmutedFrontRed = new Color();
		Animation animation = new Animation();
		animation.minimumAmplitude = 255;
		animation.maximumAmplitude = 255;
		animation.bottomTime = ZERO;
		animation.rampUpTime = ZERO;
		animation.topTime = ZERO;
		animation.rampDownTime = ZERO;
		animation.startPos = START_POS;
		unmutedFrontRed.animation = animation;
		unmutedFrontRed.brightness = BRIGHTNESS;
		return unmutedFrontRed;
	}

	/**
	 * Switches between amplitude 0 and 255 with 500 on the bottom and top phases and no ramps,
	 * giving a square on/off cycle of 500 plus 500 time units.
	 */
	public Color getMutedFrontRed() {
		Color mutedFrontRed = new Color();
		Animation animation = new Animation();
		animation.minimumAmplitude = ZERO;
		animation.maximumAmplitude = 255;
		animation.bottomTime = 500;
		animation.rampUpTime = ZERO;
		animation.topTime = 500;
		animation.rampDownTime = ZERO;
		animation.startPos = START_POS;
		mutedFrontRed.animation = animation;
		mutedFrontRed.brightness = BRIGHTNESS;
		return mutedFrontRed;
	}

	/**
	 * Both amplitudes and every phase time are zero; only the brightness of 64 and the start
	 * position are set.
	 */
	public Color getStandardColor() {
		Color standardColor = new Color();
		Animation animation = new Animation();
		animation.minimumAmplitude = ZERO;
		animation.maximumAmplitude = ZERO;
		animation.bottomTime = ZERO;
		animation.rampUpTime = ZERO;
		animation.topTime = ZERO;
		animation.rampDownTime = ZERO;
		animation.startPos = START_POS;
		standardColor.animation = animation;
		standardColor.brightness = BRIGHTNESS;
		return standardColor;
	}

}
