/*
 * Immutable outcome of a charge check: whether the criteria are met and, if not, the reason, the
 * required charging time and when charging started. Fixed outcomes are shared constants with zero
 * times, and the two factories build results that carry timing.
 */
package com.albenex.pss.manager.logic.device;

public class ChargeCriteriaResult {
	public static final ChargeCriteriaResult MET 			= new ChargeCriteriaResult(true, null, 0, 0);
	public static final ChargeCriteriaResult NOT_CHARGING	= new ChargeCriteriaResult(false, ChargeCriteriaFailReason.NOT_CHARGING, 0, 0);
	public static final ChargeCriteriaResult BAD_BATTERY	= new ChargeCriteriaResult(false, ChargeCriteriaFailReason.BAD_BATTERY, 0, 0);
	
	private final boolean meetsCriteria;
	private final ChargeCriteriaFailReason failReason;
	private final long chargeStartTime;
	private final int requiredChargingTime;
	
	/**
	 * The parameters put required time before start time, which differs from the field order, and
	 * the factories depend on that order.
	 */
	private ChargeCriteriaResult(boolean meetsCriteria, ChargeCriteriaFailReason failReason,
			int requiredChargingTime, long chargeStartTime) {
		this.meetsCriteria = meetsCriteria;
		this.failReason = failReason;
		this.requiredChargingTime = requiredChargingTime;
		this.chargeStartTime = chargeStartTime;
	}
	
	public boolean doesMeetCriteria() {
		return meetsCriteria;
	}
	
	public ChargeCriteriaFailReason getFailReason() {
		return failReason;
	}
	
	public int getRequiredChargingTime() {
		return requiredChargingTime;
	}
	
	public long getChargeStartTime() {
		return chargeStartTime;
	}
	
	/**
	 * Clamps elapsed time at zero before whole-minute division, so a start of Long.MAX_VALUE gives
	 * 0 and a start 150000 ms ago gives 2.
	 */
	public long getActualChargingTimeMins() {
		return Math.max(0, (System.currentTimeMillis() - chargeStartTime)) / 60000L;
	}
	
	public static ChargeCriteriaResult needsCharging(int requiredChargingTime, long chargeStartTime) {
		return new ChargeCriteriaResult(false,
				ChargeCriteriaFailReason.CHARGE_TIME_NOT_MET, requiredChargingTime, chargeStartTime);
	}
	
	public static ChargeCriteriaResult needsFullBattery(long chargeStartTime) {
		return new ChargeCriteriaResult(false,
				ChargeCriteriaFailReason.FULL_BATTERY_REQUIRED, 0, chargeStartTime);
	}

	public static enum ChargeCriteriaFailReason {
		FULL_BATTERY_REQUIRED,
		CHARGE_TIME_NOT_MET,
		NOT_CHARGING,
		BAD_BATTERY,
		UNKNOWN
	}
}
