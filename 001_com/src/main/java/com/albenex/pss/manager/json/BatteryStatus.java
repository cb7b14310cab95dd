/*
 * Describes a device's battery as a charger status, a charged status, a power source, and an
 * optional percentage with a source label. The queries isCharged and isChargerPresent both go
 * through the private getState, which folds the charger and power values into three states. Two
 * kinds of comparison exist. equals and hashCode use the charger, charged, power and percentage
 * fields. areEquivalent looks only at charger and power status.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;

public class BatteryStatus implements Serializable {
	private static final long serialVersionUID = 2354637143484319341L;

	
	public enum SimpleWebChargeStatus {
		Charged,
		ChargingReady,
		ChargingNotReady,
		NotChargingDockedReady,
		NotChargingDockedNotReady,
		NotCharging,
		OldSite,
		BadBattery,
		ChargedReducedHighTemp
	}
	
	public enum PowerStatus {
		battery
	}
	
	private ChargerStatus chargerStatus;
	private ChargedStatus chargedStatus;
	private PowerStatus powerStatus;
	private Integer percentage;
	private String percentageSource;
	
	private enum State {
		CHARGED,
		CHARGING,
		NOT_CHARGING
	}
	
	public BatteryStatus() {
	}
	
	/**
	 * The shorter constructors chain to the three-argument one and fill the omitted statuses with
	 * null; none of them sets percentage.
	 */
	public BatteryStatus(ChargerStatus chargerStatus) {
		this(chargerStatus,null,null);
	}
	
	public BatteryStatus(ChargerStatus chargerStatus, ChargedStatus chargedStatus) {
		this(chargerStatus,chargedStatus,null);
	}
	
	public BatteryStatus(ChargerStatus chargerStatus, PowerStatus powerStatus) {
		this(chargerStatus,null,powerStatus);
	}
	
	public BatteryStatus(ChargerStatus chargerStatus, ChargedStatus chargedStatus, PowerStatus powerStatus) {
		this.chargerStatus = chargerStatus;
		this.chargedStatus = chargedStatus;
		this.powerStatus = powerStatus;
	}
	
	public BatteryStatus(ChargerStatus chargerStatus, ChargedStatus chargedStatus, PowerStatus powerStatus, Integer percentage) {
		this.chargerStatus = chargerStatus;
		this.chargedStatus = chargedStatus;
		this.powerStatus = powerStatus;
		this.percentage = percentage;
	}

	public boolean isCharged() {
		return getState() == State.CHARGED;
	}
	
	public boolean isChargerPresent() {
		return getState() != State.NOT_CHARGING;
	}
	
	public ChargedStatus getChargedStatus() {
		return chargedStatus;
	}

	public Integer getPercentage() {
		return percentage;
	}

	public void setPercentage(Integer percentage) {
		this.percentage = percentage;
	}

	public String getPercentageSource() {
		return percentageSource;
	}

	public void setPercentageSource(String percentageSource) {
		this.percentageSource = percentageSource;
	}

	public boolean isHighTemp() {
		// Calling equals on the constant makes a null chargedStatus give false rather than throw.
		return ChargedStatus.reduced_high_temp.equals(chargedStatus);
	}
	
	public ChargerStatus getChargerStatus() {
		return chargerStatus;
	}

	private State getState() {
		// A battery power status overrides any charger status, and a missing charger status also
		// counts as not charging. For example, chargerStatus done with powerStatus battery gives
		// NOT_CHARGING, so isCharged is false.
		if( powerStatus == PowerStatus.battery  ||  chargerStatus == null )
			return State.NOT_CHARGING;

		switch( chargerStatus ) {
		case done:
			return State.CHARGED;
		// Every state that reports a charger counts as CHARGING here, even fault, disabled or
		// not_charging. For these, isChargerPresent is true while isCharged stays false.
		case precharge:
		case charge:
		case half:
		case fault_sleep:
		case fault:
		case disabled:
		case not_charging:
			return State.CHARGING;

		// unknown and discharging land here, as does any constant not listed above.
		default:
			return State.NOT_CHARGING;
		}
	}
	
	/**
	 * Two nulls are equivalent, and a null against a non-null is not. Otherwise only charger and
	 * power status matter, so statuses that differ just in percentage or charged status count as
	 * equivalent.
	 */
	public static boolean areEquivalent(BatteryStatus a, BatteryStatus b) {
		if( a == null  &&  b == null )
			return true;
		
		if( a == null  ||  b == null )
			return false;
		
		return a.chargerStatus == b.chargerStatus  &&  a.powerStatus == b.powerStatus;
	}

	@Override
	public int hashCode() {
		// Mixes the same four fields that equals compares, so equal objects hash alike;
		// percentageSource is left out of both.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((chargerStatus == null) ? 0 : chargerStatus.hashCode());
		result = prime * result
				+ ((powerStatus == null) ? 0 : powerStatus.hashCode());
		result = prime * result
				+ ((percentage == null) ? 0 : percentage.hashCode());
		result = prime * result
				+ ((chargedStatus == null) ? 0 : chargedStatus.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BatteryStatus other = (BatteryStatus) obj;
		if (chargerStatus != other.chargerStatus)
			return false;
		if( chargedStatus != other.chargedStatus)
			return false;
		if (powerStatus != other.powerStatus)
			return false;
		if (!ObjectUtil.areEqual(percentage, other.percentage))
				return false;
		return true;
	}

	@Override
	public String toString() {
		return String.format("chargerStatus=%s, chargedStatus=%s, powerStatus=%s, percentage=%s", 
				chargerStatus, chargedStatus, powerStatus, percentage);
	}
}
