/*
 * Checked exception tagged with a cause. Here INIT_FAILURE marks setup or configuration errors,
 * SERVER_ERROR marks provider connection or API errors, and SEND_ERROR marks a message that could
 * not be delivered.
 */
package com.albenex.pss.manager.logic.notification;

public class NotificationException extends Exception {

	private static final long serialVersionUID = 2989870602415098837L;

	public final NotificationFailureCause failureCause;

	public static enum NotificationFailureCause {
		INIT_FAILURE,
		SERVER_ERROR,
		SEND_ERROR;
	}
	
	public NotificationException(String message, NotificationFailureCause notificationFailureCause) {
		super(message);
		this.failureCause = notificationFailureCause;
	}
	
	public NotificationException(String message, NotificationFailureCause notificationFailureCause, Throwable cause) {
		super(message,cause);
		this.failureCause = notificationFailureCause;
	}

}
