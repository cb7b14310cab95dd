/*
 * Pairs a report type with its rendered notification text for one recipient.
 */
package com.albenex.pss.manager.logic.notification.reports;

import com.albenex.pss.manager.model.reports.ReportType;

public record ReportNotificationTemplateFields(ReportType reportType, String reportData) {}
