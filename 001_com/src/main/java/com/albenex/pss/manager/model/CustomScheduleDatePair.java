package com.albenex.pss.manager.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * One period of a custom report schedule, from a day and month to a day and month of the year
 * (months 1 to 12). Stored in the schedule's JSON.
 */
public class CustomScheduleDatePair implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every field stays zero until it is set, and zero is outside the 1 to 12 month range. Nothing
	 * here checks days or months.
	 */
	private int startDay;
	private int startMonth;
	private int endDay;
	private int endMonth;

	public CustomScheduleDatePair() {
	}

	public int getStartDay() {
		return startDay;
	}

	public void setStartDay(int startDay) {
		this.startDay = startDay;
	}

	public int getStartMonth() {
		return startMonth;
	}

	public void setStartMonth(int startMonth) {
		this.startMonth = startMonth;
	}

	public int getEndDay() {
		return endDay;
	}

	public void setEndDay(int endDay) {
		this.endDay = endDay;
	}

	public int getEndMonth() {
		return endMonth;
	}

	public void setEndMonth(int endMonth) {
		this.endMonth = endMonth;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		CustomScheduleDatePair that = (CustomScheduleDatePair) o;
		// All four fields are compared, so two periods with the same dates count as one in a set.
		return startDay == that.startDay && startMonth == that.startMonth && endDay == that.endDay && endMonth == that.endMonth;
	}

	@Override
	public int hashCode() {
		return Objects.hash(startDay, startMonth, endDay, endMonth);
	}
}
