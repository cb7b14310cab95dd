/*
 * Declares what a report offers for notifications: whether it has any content, and rendered
 * content keyed by recipient user or group.
 */
package com.albenex.pss.manager.logic.notification.reports;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Map;

public interface ReportNotificationHandler {
    boolean isReportForNotifications();
    Map<PssUserOrGroup, ReportNotificationTemplateFields> getDataForNotifications();
}
