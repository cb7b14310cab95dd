/*
 * Catalogs every report the manager can produce as enum constants, each carrying a display label,
 * a short identifier, capability flags and a factory for its report handler. Each constant is
 * configured through a private fluent Builder whose setters turn on one setting and return the
 * same builder. The enum constructor then copies every builder field into final fields, so a
 * constant's settings are fixed once the class is initialized. Callers read the public flags
 * directly or through accessors, call handler() to get a handler from the stored supplier, and
 * call isVisible to look up the constant's settings key in InitSettings. toString yields the
 * display label rather than the constant name.
 */
package com.albenex.pss.manager.model.reports;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.reports.auditentries.AuditEntriesReportHandler;
import com.albenex.pss.manager.model.reports.battery.BatteryAuditReportHandler;
import com.albenex.pss.manager.model.reports.battery.FleetBatteryHealthReportHandler;
import com.albenex.pss.manager.model.reports.detailedusermonitor.ScotRailDetailedUserMonitoringReportHandler;
import com.albenex.pss.manager.model.reports.deviceavailability.DeviceAvailabilityHistoryReportHandler;
import com.albenex.pss.manager.model.reports.devicefieldtrip.DeviceFieldTripReportHandler;
import com.albenex.pss.manager.model.reports.devices.DevicesReportHandler;
import com.albenex.pss.manager.model.reports.estatemanagement.EquipmentReportHandler;
import com.albenex.pss.manager.model.reports.estateoverview.ScotRailEstateOverviewReportHandler;
import com.albenex.pss.manager.model.reports.evidencecomexport.EvidenceComExportReportHandler;
import com.albenex.pss.manager.model.reports.incidentmetadata.IncidentsMetadataReportHandler;
import com.albenex.pss.manager.model.reports.incidentretention.IncidentRetentionReportHandler;
import com.albenex.pss.manager.model.reports.incidentsummary.IncidentsSummaryReportHandler;
import com.albenex.pss.manager.model.reports.management.ManagementReportHandler;
import com.albenex.pss.manager.model.reports.managementhighlevelsummary.ManagementHighLevelSummaryReportHandler;
import com.albenex.pss.manager.model.reports.operatoractivity.OperatorActivityReportHandler;
import com.albenex.pss.manager.model.reports.operatorrecordersummary.OperatorRecorderSummaryHandler;
import com.albenex.pss.manager.model.reports.overviewusermonitor.ScotRailOverviewUserMonitorReportHandler;
import com.albenex.pss.manager.model.reports.sites.SitesReportHandler;
import com.albenex.pss.manager.model.reports.userassignment.AssignmentReportHandler;
import com.albenex.pss.manager.model.reports.userexport.UserExportReportHandler;
import com.albenex.pss.manager.model.reports.userexportfull.UserExportFullReportHandler;
import com.albenex.pss.manager.model.reports.usersummary.UsersSummaryReportHandler;
import com.albenex.pss.manager.model.reports.videos.VideosReportHandler;

import java.util.function.Supplier;

/**
 * Flags not named in a constant's Builder chain stay false; isNotImplemented is the only call that
 * turns a default of true off, so an entry with no such call reports isImplemented() as true.
 */
public enum ReportType {
    // @formatter:off
    DEVICES(new Builder("Devices", "device", DevicesReportHandler::new)
            .hasDateRange()
            .deviceOnly()
            .initSettingsName("devices")),

    SITES(new Builder("Sites", "site", SitesReportHandler::new)
            .hasDateRange()
            .cvmOnly()
            .initSettingsName("sites")),

    MANAGEMENT(new Builder("Management", "management", ManagementReportHandler::new)
            .hasDateRange()
            .initSettingsName("management")),

    USER_SUMMARY(new Builder("User Summary", "user", UsersSummaryReportHandler::new)
            .hasDateRange()
            .isCsv()
            .initSettingsName("userSummary")),

    /**
     * Calling isNotImplemented ahead of the other setters changes nothing, because each setter
     * writes only its own field and the order of calls in a chain does not matter.
     */
    INCIDENT_SUMMARY(new Builder("Incident Summary", "inc-summary", IncidentsSummaryReportHandler::new)
            .isNotImplemented()
            .hasDateRange()
            .isCsv()
            .incidentOnly()
            .initSettingsName("incidentSummary")),

    INCIDENT_METADATA(new Builder("Incident", "inc-details", IncidentsMetadataReportHandler::new)
            .hasDateRange()
            .isCsv()
            .incidentOnly()
            .initSettingsName("incidentMetadata")),

    VIDEOS(new Builder("Videos", "video", VideosReportHandler::new)
            .hasDateRange()
            .isCsv()
            .initSettingsName("videos")),

    USER_EXPORT(new Builder("User Export", "user-export", UserExportReportHandler::new)
            .isCsv()
            .initSettingsName("userExport")),

    AUDIT_ENTRIES(new Builder("Audit", "audit", AuditEntriesReportHandler::new)
            .hasDateRange()
            .isCsv()
            .initSettingsName("audit_entries")),

    OPERATOR_RECORDER_SUMMARY(new Builder("Operator Recorder Summary", "operator-recorder-summary", OperatorRecorderSummaryHandler::new)
            .hasDateRange()
            .isCsv()
            .incidentOnly()
            .initSettingsName("operatorRecorderSummary")),

    /**
     * The deprecation shows only in the display label that toString returns; the flags are set
     * like any other device-only CSV entry.
     */
    ASSIGNMENT(new Builder("Assignment (deprecated)", "assignment", AssignmentReportHandler::new)
            .hasDateRange()
            .isCsv()
            .deviceOnly()
            .initSettingsName("assignment")),

    /**
     * EQUIPMENT is the only constant with supportsFrequencyInMinutes. It is also one of three
     * entries, with USER_EXPORT and USER_EXPORT_FULL, that have no date range.
     */
    EQUIPMENT(new Builder("Equipment", "equipment", EquipmentReportHandler::new)
            .isCsv()
            .deviceOnly()
            .supportsHourlyFrequency()
            .supportsFrequencyInMinutes()
            .initSettingsName("equipment")),

    BATTERY_AUDIT(new Builder("Battery Audit", "battery-audit", BatteryAuditReportHandler::new)
            .hasDateRange()
            .isCsv()
            .deviceOnly()
            .initSettingsName("batteryAudit")),

    /**
     * This entry and DEVICE_FIELD_TRIP are the only two with both a precalculated data range and
     * hourly period support. They differ in that this one is incident-only and the other is
     * device-only.
     */
    DEVICE_AVAILABILITY(new Builder("Device Availability", "device-availability", DeviceAvailabilityHistoryReportHandler::new)
            .hasDateRange()
            .isCsv()
            .incidentOnly()
            .hasPrecalculatedDataRange()
            .supportsHourlyPeriod()
            .supportsHourlyFrequency()
            .initSettingsName("deviceAvailability")),

    SCOTRAIL_ESTATE_OVERVIEW(new Builder("Estate Overview", "scotrail-estate-overview", ScotRailEstateOverviewReportHandler::new)
            .hasDateRange()
            .isCsv()
            .initSettingsName("estateOverview")
    ),

    SCOTRAIL_DETAILED_USER_MONITOR(new Builder("Detailed User Monitor", "scotrail-detailed-user-monitor", ScotRailDetailedUserMonitoringReportHandler::new)
            .hasDateRange()
            .isCsv()
            .initSettingsName("detailedUserMonitor")
    ),

    SCOTRAIL_OVERVIEW_USER_MONITOR(new Builder("Overview User Monitor", "scotrail-overview-user-monitor", ScotRailOverviewUserMonitorReportHandler::new)
            .hasDateRange()
            .isCsv()
            .initSettingsName("overviewUserMonitor")
    ),

    DEVICE_FIELD_TRIP(new Builder("Device Field Trip", "device-field-trip", DeviceFieldTripReportHandler::new)
            .hasDateRange()
            .isCsv()
            .deviceOnly()
            .hasPrecalculatedDataRange()
            .supportsHourlyPeriod()
            .supportsHourlyFrequency()
            .initSettingsName("deviceFieldTrip")
    ),

    OPERATOR_ACTIVITY(new Builder("Operator Activity", "operator-activity", OperatorActivityReportHandler::new)
            .hasDateRange()
            .isCsv()
            .initSettingsName("operatorActivity")
    ),

    USER_EXPORT_FULL(new Builder("Full User Export", "user-export-full", UserExportFullReportHandler::new)
            .isCsv()
            .initSettingsName("userExportFull")
    ),

    /**
     * The supplier here returns null, so handler() on this constant yields null rather than a
     * handler. The entry is also marked not implemented.
     */
    XXX_MANAGEMENT_OVERVIEW(new Builder("Management Overview", "management-overview", () -> null)
            .isNotImplemented()
            .hasDateRange()
            .initSettingsName("managementOverview")
    ),

    MANAGEMENT_HIGH_LEVEL_SUMMARY(new Builder("Management High-level Summary Report", "management-high-level-summary", ManagementHighLevelSummaryReportHandler::new)
            .hasDateRange()
            .isCsv()
            .initSettingsName("managementHighLevelSummary")
    ),

    FLEET_BATTERY_HEALTH_INDICATOR(new Builder("Fleet Battery Health Indicator Report", "fleet-battery-health-indicator", FleetBatteryHealthReportHandler::new)
            .hasDateRange()
            .isCsv()
            .deviceOnly()
            .initSettingsName("fleetBatteryHealthIndicator")
    ),

    EVIDENCE_COM_EXPORT(new Builder("Evidence.com Export Report", "evidence-com-export", EvidenceComExportReportHandler::new)
            .hasDateRange()
            .isCsv()
            .initSettingsName("evidenceComExport")
    ),

    /**
     * Unlike most date-range entries, this one never calls isCsv, so its isCsv field stays false.
     */
    INCIDENT_RETENTION(new Builder("Incident Retention", "incident-retention-report", IncidentRetentionReportHandler::new)
            .hasDateRange()
            .incidentOnly()
            .initSettingsName("incidentRetention")
    );
            // @formatter:on

    private final String name;
    /**
     * These fields are public and read directly, while the remaining flags are private and exposed
     * only through accessor methods further down.
     */
    public final String shortName;
    public final boolean hasDateRange;
    public final boolean isCsv;
    public final boolean cvmOnly;
    public final boolean deviceOnly;
    public final String initSettingsName;
    public final boolean incidentOnly;
    private final boolean hasPrecalculatedDataRange;
    private final boolean supportsHourlyPeriod;
    private final boolean supportsHourlyFrequency;
    private final boolean supportsFrequencyInMinutes;
    /**
     * With a constructor reference such as DevicesReportHandler::new, each get() builds a new
     * handler instance. As a result, callers of handler() never share a handler through the enum.
     */
    private final Supplier<? extends ReportHandler> handlerSupplier;
    /**
     * Holds the builder's value, which is true unless the chain called isNotImplemented.
     */
    private final boolean isImplemented;

    /**
     * Used only while the enum constants are being initialized; after the constructor copies its
     * fields, no reference to a builder is kept.
     */
    private static class Builder {

        private final String name;
        private final String shortName;
        private final Supplier<? extends ReportHandler> handlerSupplier;
        private boolean hasDateRange;
        private boolean isCsv;
        private boolean cvmOnly;
        private boolean deviceOnly;
        private boolean incidentOnly;
        private boolean hasPrecalculatedDataRange;
        private boolean supportsHourlyPeriod;
        private boolean supportsHourlyFrequency;
        private boolean supportsFrequencyInMinutes;
        /**
         * Defaults to true, which is the opposite of the other boolean flags, so only entries that
         * call isNotImplemented end up false.
         */
        private boolean isImplemented = true;
        /**
         * Stays null unless initSettingsName is called; every constant above sets it, and
         * isVisible passes it on as the lookup key.
         */
        private String initSettingsName;

        /**
         * The three values every report needs are fixed here; all other settings start at their
         * defaults and are changed by the fluent setters.
         */
        public Builder(String name, String shortName, Supplier<? extends ReportHandler> handlerSupplier) {
            this.name = name;
            this.shortName = shortName;
            this.handlerSupplier = handlerSupplier;
        }

        public Builder hasDateRange() {
            this.hasDateRange = true;
            return this;
        }

        public Builder isCsv() {
            this.isCsv = true;
            return this;
        }

        public Builder cvmOnly() {
            this.cvmOnly = true;
            return this;
        }

        public Builder deviceOnly() {
            this.deviceOnly = true;
            return this;
        }

        public Builder incidentOnly() {
            this.incidentOnly = true;
            return this;
        }

        public Builder hasPrecalculatedDataRange() {
            this.hasPrecalculatedDataRange = true;
            return this;
        }

        public Builder supportsHourlyPeriod() {
            this.supportsHourlyPeriod = true;
            return this;
        }

        public Builder supportsHourlyFrequency() {
            this.supportsHourlyFrequency = true;
            return this;
        }

        public Builder supportsFrequencyInMinutes() {
            this.supportsFrequencyInMinutes = true;
            return this;
        }

        /**
         * The string is stored verbatim and later passed unchanged to
         * InitSettings.getReportVisibility. Keys are not normalized, so "audit_entries" and the
         * camel-case keys are looked up exactly as written.
         */
        public Builder initSettingsName(String initSettingsName) {
            this.initSettingsName = initSettingsName;
            return this;
        }

        /**
         * Named as a setter like the others but it clears a flag, so isImplemented() returns false
         * for the constant.
         */
        public Builder isNotImplemented() {
            this.isImplemented = false;
            return this;
        }
    }

    /**
     * Copies each builder field into this constant's final fields; the builder is not kept, so the
     * enum stores only the immutable copies.
     */
    ReportType(Builder builder) {
        this.name = builder.name;
        this.shortName = builder.shortName;
        this.hasDateRange = builder.hasDateRange;
        this.isCsv = builder.isCsv;
        this.cvmOnly = builder.cvmOnly;
        this.deviceOnly = builder.deviceOnly;
        this.incidentOnly = builder.incidentOnly;
        this.hasPrecalculatedDataRange = builder.hasPrecalculatedDataRange;
        this.supportsHourlyPeriod = builder.supportsHourlyPeriod;
        this.supportsHourlyFrequency = builder.supportsHourlyFrequency;
        this.supportsFrequencyInMinutes = builder.supportsFrequencyInMinutes;
        this.isImplemented = builder.isImplemented;
        this.initSettingsName = builder.initSettingsName;
        this.handlerSupplier = builder.handlerSupplier;
    }

    /**
     * Returns the display label, for example "Incident" for INCIDENT_METADATA. It is not the
     * constant name, so valueOf cannot parse the text this produces.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Calls the supplier on every invocation, so repeated calls on the same constant return
     * distinct handler objects. The result is null for the entry whose supplier returns null.
     */
    public final ReportHandler handler() {
        return handlerSupplier.get();
    }

    public boolean isImplemented() {
        return isImplemented;
    }

    /**
     * Delegates to InitSettings using this constant's key; for SITES the lookup key is "sites". A
     * null init throws NullPointerException here.
     */
    public boolean isVisible(InitSettings init) {
        return init.getReportVisibility(initSettingsName);
    }

    /**
     * True only for DEVICE_AVAILABILITY and DEVICE_FIELD_TRIP.
     */
    public boolean hasPrecalculatedDataRange() {
        return hasPrecalculatedDataRange;
    }

    /**
     * True for EQUIPMENT, DEVICE_AVAILABILITY and DEVICE_FIELD_TRIP.
     */
    public boolean supportsHourlyFrequency() {
        return supportsHourlyFrequency;
    }

    /**
     * True only for EQUIPMENT.
     */
    public boolean supportsFrequencyInMinutes() {
        return supportsFrequencyInMinutes;
    }

    /**
     * True only for DEVICE_AVAILABILITY and DEVICE_FIELD_TRIP, the same two that have a
     * precalculated data range.
     */
    public boolean supportsHourlyPeriod() {
        return supportsHourlyPeriod;
    }
}
