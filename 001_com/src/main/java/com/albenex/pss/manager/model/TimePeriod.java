package com.albenex.pss.manager.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

/**
 * A number of calendar units, e.g. 2 WEEK: how often a scheduled report runs and how much time
 * it covers. Embedded in scheduled_report (the owner names the columns).
 */
@Embeddable
@Access(AccessType.PROPERTY)
public class TimePeriod implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored by ordinal: append new values at the end. CUSTOM_SCHEDULE runs on the dates of a
	 * CustomReportSchedule instead of a fixed period.
	 */
	public enum Period {
		MINUTE, HOUR, DAY, WEEK, MONTH, CUSTOM_SCHEDULE
	}

	private Period period;
	private int quantity;

	/**
	 * For JPA and JSON.
	 */
	protected TimePeriod() {
	}

	/**
	 * Neither argument is checked, so quantity may be zero or negative and period may be null.
	 */
	public TimePeriod(Period period, int quantity) {
		this.period = period;
		this.quantity = quantity;
	}

	public Period getPeriod() {
		return period;
	}

	/**
	 * The protected setters serve JPA, which reads and writes through properties here.
	 */
	protected void setPeriod(Period period) {
		this.period = period;
	}

	public int getQuantity() {
		return quantity;
	}

	protected void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TimePeriod that = (TimePeriod) o;
		return period == that.period && quantity == that.quantity;
	}

	@Override
	public int hashCode() {
		// Agrees with equals, since the same period and quantity give the same hash. Enum hash
		// codes can differ between runs, so the value must not be stored.
		return 31 * (period == null ? 0 : period.hashCode()) + quantity;
	}

	@Override
	public String toString() {
		// For example "2 WEEK", or "0 null" when unset.
		return quantity + " " + period;
	}
}
