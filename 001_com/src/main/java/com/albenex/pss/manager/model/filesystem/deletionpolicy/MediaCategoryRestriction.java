/*
 * Holds a media retention period, inherited from TimeBasedRestriction, together with whether that
 * period counts from offload or from recording. The two retain-for getters return the period only
 * when restrictionType matches their mode and IncidentDeleteRestriction.NOT_SET otherwise, and
 * each retain-for setter switches the mode before updating the period. equals and hashCode use the
 * period, its unit and the mode.
 */
package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import java.io.Serial;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

public class MediaCategoryRestriction extends TimeBasedRestriction {

    /**
     * One year counted from recording, built with the ChronoUnit constant name as the unit string.
     */
    public static final MediaCategoryRestriction DEFAULT_CATEGORY_RESTRICTION = new MediaCategoryRestriction(1L, ChronoUnit.YEARS.name(), RestrictionType.defaultType());

    public static enum RestrictionType {
        sinceOffload,
        sinceRecorded;

        /**
         * Package-private default shared by the field initializer and
         * DEFAULT_CATEGORY_RESTRICTION.
         */
        static RestrictionType defaultType() {
            return sinceRecorded;
        }

        public String asString() {
            return this.equals(sinceOffload) ? "After downloaded" : "After recorded";
        }
    }

    @Serial
    private static final long serialVersionUID = 3829855504907650989L;

    /**
     * Defaulted so a no-argument instance has a mode and the getters' equals calls do not hit
     * null.
     */
    private RestrictionType restrictionType = RestrictionType.defaultType();

    public MediaCategoryRestriction() {}

    public MediaCategoryRestriction(long retentionPeriod, String retentionUnitName, RestrictionType restrictionType) {
        this.restrictionType = restrictionType;
        this.updateRetentionPeriod(retentionPeriod, retentionUnitName);
    }

    /**
     * With restrictionType null, set through setRestrictionType, this and the recorded getter
     * throw NullPointerException.
     */
    public Duration getRetainForSecsSinceOffload() {
        return this.restrictionType.equals(RestrictionType.sinceOffload) ? this.retentionPeriod : IncidentDeleteRestriction.NOT_SET;
    }

    /** retain for the given {@code value} and {@code unit}, counted from offload */
    public void setRetainForSecsSinceOffload(long value, String unit) {
        // After setRetainForSecsSinceOffload(30, "DAYS"), this getter returns the stored period
        // and getRetainForSecsSinceRecorded returns NOT_SET.
        this.restrictionType = RestrictionType.sinceOffload;
        this.updateRetentionPeriod(value, unit);
    }

    public Duration getRetainForSecsSinceRecorded() {
        return this.restrictionType.equals(RestrictionType.sinceRecorded) ? this.retentionPeriod : IncidentDeleteRestriction.NOT_SET;
    }

    /** retain for the given {@code value} and {@code unit}, counted from recording */
    public void setRetainForSecsSinceRecorded(long value, String unit) {
        this.restrictionType = RestrictionType.sinceRecorded;
        this.updateRetentionPeriod(value, unit);
    }

    public RestrictionType getRestrictionType() {
        return restrictionType;
    }

    public void setRestrictionType(RestrictionType restrictionType) {
        this.restrictionType = restrictionType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaCategoryRestriction that)) return false;
        return Objects.equals(retentionPeriod, that.retentionPeriod)
                && Objects.equals(retentionUnit, that.retentionUnit)
                && restrictionType == that.restrictionType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(retentionPeriod, retentionUnit, restrictionType);
    }

    @Override
    public String toString() {
        return """
                MediaCategoryRestriction{restrictionType=%s, retentionPeriod=%s, retentionUnit='%s''}"""
                .formatted(restrictionType, retentionPeriod, retentionUnit);
    }
}
