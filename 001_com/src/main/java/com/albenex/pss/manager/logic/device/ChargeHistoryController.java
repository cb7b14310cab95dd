/*
 * Tracks, from repeated battery status updates, when a device started charging and when it became
 * fully charged. Each update moves the controller to one of four states, and the time getters turn
 * that state into times, returning Long.MAX_VALUE when no time applies. update and both time
 * getters are synchronized on the instance.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.BatteryStatus;

public class ChargeHistoryController {
	/**
	 * A break of two minutes or less keeps the original start: charging again 90 s after leaving
	 * the charger resumes the old start, while charging again after 3 minutes restarts it.
	 */
	private static final long OFF_CHARGER_TIME_MS = 2 * 60 * 1000L;
	
	public static enum ChargeHistoryControllerState {
		CHARGED,
		CHARGING,
		NOT_CHARGING,
		NOT_CHARGING_DOCKED,
	}
	
	private ChargeHistoryControllerState state = ChargeHistoryControllerState.NOT_CHARGING;
	private long chargingStartTime;
	private long chargingStopTime;
	private long chargedTime;
	
	public synchronized void update(BatteryStatus batteryStatus, boolean docked, boolean badBattery) {
		final long now = System.currentTimeMillis();
		
		// A bad battery clears the stop and charged times but keeps chargingStartTime, so a later
		// charge resumes from it.
		if (badBattery) {
			state = ChargeHistoryControllerState.NOT_CHARGING;
			chargingStopTime = 0;
			chargedTime = 0;
		} else if (batteryStatus != null && batteryStatus.isCharged()) {
			state = ChargeHistoryControllerState.CHARGED;
			
			if (chargingStartTime == 0)
				chargingStartTime = now;
			
			if (chargedTime == 0)
				chargedTime = now;
			
			chargingStopTime = 0;
		} else if (batteryStatus != null && batteryStatus.isChargerPresent()) { 
			state = ChargeHistoryControllerState.CHARGING;
			
			// Restart the charge timer only if it was off the charger for long enough
			if (chargingStartTime == 0 ||
				(chargingStopTime != 0 && chargingStopTime < (now - OFF_CHARGER_TIME_MS))) {
				
				chargingStartTime = System.currentTimeMillis();
			}
			
			chargingStopTime = 0;
			chargedTime = 0;
		} else if (docked) {
			state = ChargeHistoryControllerState.NOT_CHARGING_DOCKED;
			
			if (chargingStartTime == 0 || 
				(chargingStopTime != 0 && chargingStopTime < (now - OFF_CHARGER_TIME_MS))) {
				
				chargingStartTime = System.currentTimeMillis();
			}

			chargingStopTime = 0;
			chargedTime = 0;
		} else {
			state = ChargeHistoryControllerState.NOT_CHARGING;
			
			// Only the first update off the charger records the stop time, so the two-minute gap
			// is measured from when charging ended.
			if (chargingStopTime == 0)
				chargingStopTime = now;
			
			chargedTime = 0;
		}
	}
	
	public synchronized long getChargeStartTime() {
		switch (state) {
		case CHARGED:
			return 0;
			
		case CHARGING:
		case NOT_CHARGING_DOCKED:
			return chargingStartTime;
			
		default:
			return Long.MAX_VALUE;
		}
	}
	
	public synchronized long getChargeCompleteTime() {
		switch (state) {
		case CHARGED:
			return chargedTime;
			
		default:
			return Long.MAX_VALUE;
		}
	}
	
	public ChargeHistoryControllerState getState() {
		return state;
	}
}
