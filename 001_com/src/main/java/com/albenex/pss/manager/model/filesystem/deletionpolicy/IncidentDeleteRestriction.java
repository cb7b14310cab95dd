/*
 * Describes one incident retention rule as a period plus a RestrictionType naming which incident
 * timestamp the period counts from; the period and unit-name fields come from
 * TimeBasedRestriction. Each pair of type-specific accessors shares that single period: a setter
 * switches the type and updates the period, and its getter returns the period only while its type
 * is current, otherwise NOT_SET. For example, after setRetainSinceIncidentLastUpdated,
 * getRetainSinceIncidentLastUpdated returns retentionPeriod while getRetainSinceIncidentCreated
 * returns Duration.ZERO. DEFAULT and DEFAULT_CATEGORY_RESTRICTION are shared static instances.
 */
package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.Objects;

public class IncidentDeleteRestriction extends TimeBasedRestriction
{
	private static final long serialVersionUID = -6876626774149914123L;
	
	public enum RestrictionType
	{
		sinceIncidentCreated,
		sinceIncidentUpdated,
		sinceEarliestIncidentMediaStart,
		sinceLatestIncidentMediaStart;

		/**
		 * A switch expression over the enum must cover every constant, so adding a RestrictionType
		 * without a text here fails compilation.
		 */
		String asString() {
			return switch (this) {
			case sinceIncidentCreated -> "since incident created";
			case sinceIncidentUpdated -> "since incident last updated";
			case sinceEarliestIncidentMediaStart -> "since earliest clip media time";
			case sinceLatestIncidentMediaStart -> "since latest clip media time";
			};
		}
	}
	public static final Duration NOT_SET = Duration.ZERO;
	/**
	 * NOT_SET.get(SECONDS) is 0, so DEFAULT is zero seconds counted since the incident was
	 * created.
	 */
	public static final IncidentDeleteRestriction DEFAULT = new IncidentDeleteRestriction(
			NOT_SET.get(ChronoUnit.SECONDS),
			ChronoUnit.SECONDS.name(),
			RestrictionType.sinceIncidentCreated);
	/**
	 * One year counted since the incident was created.
	 */
	public static final IncidentDeleteRestriction DEFAULT_CATEGORY_RESTRICTION = new IncidentDeleteRestriction(
			1L,
			ChronoUnit.YEARS.name(),
			RestrictionType.sinceIncidentCreated);
	private RestrictionType restrictionType;

	/**
	 * Leaves restrictionType null, so the getRetainSince getters throw NullPointerException until
	 * one of the setters assigns a type.
	 */
	public IncidentDeleteRestriction() {
	}

	public IncidentDeleteRestriction(
			final long retentionPeriod,
			final String retentionUnitName,
			final RestrictionType restrictionType) {
		updateRetentionPeriod(retentionPeriod, retentionUnitName);
		this.restrictionType = restrictionType;
	}

	public Duration getRetainSinceIncidentCreated() {
		return restrictionType.equals(RestrictionType.sinceIncidentCreated) ? retentionPeriod : NOT_SET;
	}
	
	public void setRetainSinceIncidentCreated(final long value, String unit) {
		restrictionType = RestrictionType.sinceIncidentCreated;
		updateRetentionPeriod(value, unit);
	}
	
	public Duration getRetainSinceIncidentLastUpdated() {
		return restrictionType.equals(RestrictionType.sinceIncidentUpdated) ? retentionPeriod : NOT_SET;
	}
	
	public void setRetainSinceIncidentLastUpdated(final long value, String unit) {
		restrictionType = RestrictionType.sinceIncidentUpdated;
		updateRetentionPeriod(value, unit);
	}
	
	public Duration getRetainSinceIncidentEarliestStartTimeOfMediaInIncident() {
		return restrictionType.equals(RestrictionType.sinceEarliestIncidentMediaStart) ? retentionPeriod : NOT_SET;
	}
	
	public void setRetainSinceIncidentEarliestStartTimeOfMediaInIncident(final long value, String unit) {
		restrictionType = RestrictionType.sinceEarliestIncidentMediaStart;
		updateRetentionPeriod(value, unit);
	}
	public Duration getRetainSinceIncidentLatestStartTimeOfMediaInIncident() {
		return restrictionType.equals(RestrictionType.sinceLatestIncidentMediaStart) ? retentionPeriod : NOT_SET;
	}
	
	public void setRetainSinceIncidentLatestStartTimeOfMediaInIncident(final long value, String unit) {
		restrictionType = RestrictionType.sinceLatestIncidentMediaStart;
		updateRetentionPeriod(value, unit);
	}
	
	/**
	 * Throws IllegalArgumentException if the stored unit name is not the name of a ChronoUnit
	 * constant.
	 */
	public TemporalUnit getRetentionUnit() {
		return ChronoUnit.valueOf(retentionUnit);
	}
	
	/**
	 * Changes only the stored unit name; retentionPeriod keeps its current value.
	 */
	public void setRetentionUnit(final ChronoUnit retentionUnit) {
		this.retentionUnit = retentionUnit.name();
	}
	
	public RestrictionType getRestrictionType() {
		return restrictionType;
	}

	/**
	 * Any non-zero period, negative ones included, counts as set.
	 */
	public boolean isSet() {
		return !(retentionPeriod.equals(NOT_SET));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The unit is compared by its name string and the type by identity, which is exact for
		// enum constants.
		if (!(o instanceof final IncidentDeleteRestriction that)) return false;
		return Objects.equals(retentionPeriod, that.retentionPeriod) &&
		        Objects.equals(retentionUnit, that.retentionUnit) &&
		        (restrictionType == that.restrictionType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(retentionPeriod, retentionUnit, restrictionType);
	}

	@Override
    public String toString() {
		return "IncidentDeleteRestriction{" +
		        "restrictionType=" + restrictionType +
		        ", retentionPeriod=" + retentionPeriod +
		        ", retentionUnit='" + retentionUnit + '\'' +
		        '}';
	}
}
