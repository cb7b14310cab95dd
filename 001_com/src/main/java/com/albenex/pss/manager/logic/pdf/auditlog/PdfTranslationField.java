/*
 * Maps each piece of text printed in the audit-log PDF to a UI translation key and an English
 * fallback. A PdfTranslator looks up the key and uses the fallback when no translation exists.
 * translate returns a fallback unchanged, while translateAndAddParams fills indexed placeholders
 * such as {0} in whichever text it picks.
 */
package com.albenex.pss.manager.logic.pdf.auditlog;

/**
 * Package-private, so only code in the audit-log PDF package can refer to these constants; each
 * constant's key and fallback are fixed when it is constructed.
 */
enum PdfTranslationField {
    AUDIT_LOG_TITLE("auditLogTitle", "Audit Log"),
    AUDIT_LOG_TITLE_INCIDENT("auditLogTitleIncident", "Incident Audit Log"),
    AUDIT_LOG_TITLE_EXPORT("auditLogTitleExport", "Export Audit Log"),
    AUDIT_LOG_TITLE_DEVICE("auditLogTitleDeviceFormat", "Audit Log for Device"),
    AUDIT_LOG_TITLE_MEDIA("auditLogTitleVideoFormat", "Audit Log for Media"),
    AUDIT_LOG_DEVICE("auditLogFilterDevice", "Device"),
    AUDIT_LOG_IMPORT_EXPORT("auditDetailsImportExportFormat", "Import/Export job"),
    /**
     * translate strips "={0}" only from a found translation, so when this fallback is used its
     * trailing equals sign stays in the output.
     */
    AUDIT_LOG_MEDIA_FILE("auditDetailsVideo", "Media file="),
    AUDIT_LOG_INCIDENT("auditDetailsIncidentFormat", "Incident"),
    AUDIT_LOG_LOCATION_FILE("auditDetailsLocationFormat", "Location file"),
    AUDIT_LOG_USER("auditDetailsUserFormat", "AffectedUser"),
    AUDIT_LOG_GROUP("auditDetailsGroupFormat", "AffectedGroup"),
    AUDIT_LOG_OLD_USER("auditDetailsOldUserFormat", "OldAffectedUser"),
    AUDIT_LOG_OLD_GROUP("auditDetailsOldGroupFormat", "OldAffectedGroup"),
    AUDIT_LOG_OPERATOR("auditDetailsOperatorFormat", "Operator"),
    AUDIT_LOG_FILTERS_HEADER("auditLogFiltersHeader", "Filters applied"),
    AUDIT_LOG_FILTER_SOURCE("auditLogFilterSource", "Source"),
    AUDIT_LOG_FILTER_EVENT_TYPE("auditLogFilterEventType", "Event Type"),
    AUDIT_LOG_FILTER_USER("auditLogFilterUser", "User"),
    AUDIT_LOG_FILTER_MESSAGE("auditLogFilterMessage", "Message"),
    AUDIT_LOG_FILTER_SIGNATURE("auditLogFilterSignature", "Signature"),
    AUDIT_LOG_FILTER_MEDIA_ID("auditLogFilterVideoUrn", "Media ID"),
    AUDIT_LOG_FILTER_LOCATION("auditLogFilterLocation", "Location"),
    AUDIT_LOG_FILTER_CLIENT("auditLogFilterClient", "Client"),
    AUDIT_LOG_FILTER_SERVER("auditLogFilterServer", "Server"),
    AUDIT_LOG_FILTER_DATE_RANGE("auditLogFilterDateRange", "Date range"),
    AUDIT_LOG_FILTER_DATE_NONE("auditLogFilterRangeNone", "None"),
    AUDIT_LOG_FILTER_DATE_LAST_DAY("auditLogFilterRangeLastDay", "In the last day"),
    AUDIT_LOG_FILTER_DATE_LAST_7DAYS("auditLogFilterRangeLast7Days", "In the last 7 days"),
    AUDIT_LOG_FILTER_DATE_LAST_30DAYS("auditLogFilterRangeLast30Days", "In the last 30 days"),
    AUDIT_LOG_HEADER_TIMESTAMP("auditLogTimestamp", "Timestamp"),
    AUDIT_LOG_HEADER_USER("auditLogUser", "User"),
    AUDIT_LOG_HEADER_SERVER("auditLogServer", "Server"),
    AUDIT_LOG_HEADER_CLIENT("auditLogClient", "Client"),
    AUDIT_LOG_HEADER_DETAILS("auditLogDetails", "Details"),
    AUDIT_LOG_HEADER_TYPE("auditLogType", "Type"),
    AUDIT_LOG_HEADER_TEXT("auditLogText", "Text"),
    AUDIT_LOG_REPORT_DATE_RANGE("auditLogReportDateRange", "Report date range"),
    AUDIT_LOG_DOCUMENT_GENERATED("auditLogDocumentGenerated", "Document generated"),
    AUDIT_LOG_BY("auditLogBy", "by"),
    AUDIT_LOG_FILE_HASH("auditLogFileHash", "File hash"),
    AUDIT_LOG_PAGE("auditLogPage", "Page"),
    AUDIT_LOG_PAGE_OF("auditLogPageOf", "of"),
    AUDIT_LOG_WARNING_TITLE("messagesTypeWarningTitle", "Warning"),
    /**
     * translateAndAddParams fills the {0} in this fallback, so "500" gives "Only the most recent
     * 500 log entries have been shown..."; translate would return the fallback with {0} still in
     * it.
     */
    AUDIT_LOG_WARNING_MESSAGE(
            "auditLogWarningEntriesLimitExceeded", 
            "Only the most recent {0} log entries have been shown. " +
            "Use multiple reports with shorter date ranges to display all results."
    );

    /**
     * Key that PdfTranslatorImpl looks up in the client bundle's web-key map.
     */
    private final String uiFieldName;
    /**
     * English text used when the key has no entry; it may carry placeholders.
     */
    private final String defaultValue;

    PdfTranslationField(String uiFieldName, String defaultValue) {
        this.uiFieldName = uiFieldName;
        this.defaultValue = defaultValue;
    }

    public String getUiFieldName() {
        return uiFieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

}
