/*
 * Embeddable settings for a signal alarm: whether it is on, the signal level in percent that
 * triggers it, and how many seconds the signal must stay below that level. Property access means
 * the persistence provider reads and writes through the getters and setters, so the column
 * mappings sit on the getters.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.util.ConversionUtil;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
@Access(AccessType.PROPERTY)
public class SignalThreshold implements Serializable {
	
	public static final int DEFAULT_SIGNAL_THRESHOLD_DBM = -80;
	public static final int DEFAULT_BELOW_THRESHOLD_TIME_S = 8;
	
	private static final long serialVersionUID = 1L;
	
	private boolean enabled = false;
	/**
	 * The percent default is derived from the dBm default when the object is built, so changing
	 * DEFAULT_SIGNAL_THRESHOLD_DBM changes it.
	 */
	private int signal_percent = ConversionUtil.signalThresholdDbmToPercent(DEFAULT_SIGNAL_THRESHOLD_DBM); 
	private int time_s = DEFAULT_BELOW_THRESHOLD_TIME_S; 
	
	@Column(nullable=false)
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean value) {
		enabled = value;
	}
	
	/**
	 * Signal in percent to trigger the alarm.
	 */
	@Column(nullable=false)
	public int getSignal_percent() {
		return signal_percent;
	}
	
	public void setSignal_percent(int value) {
		signal_percent = value;
	}
	
	/**
	 * Time above which alert is generated if signal is below
	 * the defined threshold.
	 */
	@Column(nullable=false)
	public int getTime_s() {
		return time_s;
	}
	
	public void setTime_s(int value) {
		time_s = value;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (enabled ? 1231 : 1237);
		result = prime * result + signal_percent;
		result = prime * result + time_s;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so an instance of a subclass never equals a SignalThreshold.
		if (getClass() != obj.getClass())
			return false;
		SignalThreshold other = (SignalThreshold) obj;
		if (enabled != other.enabled)
			return false;
		if (signal_percent != other.signal_percent)
			return false;
		if (time_s != other.time_s)
			return false;
		return true;
	}
	
}
