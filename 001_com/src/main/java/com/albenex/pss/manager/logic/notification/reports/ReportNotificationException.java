/*
 * Unchecked exception raised when building or rendering report notifications fails, carrying a
 * descriptive message.
 */
package com.albenex.pss.manager.logic.notification.reports;

public class ReportNotificationException extends RuntimeException {
    private static final long serialVersionUID = -1464300866884866971L;

    public ReportNotificationException(String message, Throwable cause) {
        super(message);
    }
}
