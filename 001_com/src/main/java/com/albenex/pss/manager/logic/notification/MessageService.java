package com.albenex.pss.manager.logic.notification;

/**
 * Implement this to create different NotificationServices for eg sms and email as they will have different versions of 
 * send()
 *
 */
public interface MessageService {

	/**
	 * Send the notification message to the designated recipient based on type of Notification
	 *
	 * @param message A NotificationMessage object containing details of the notification to send
	 */
	public void send(NotificationMessage message) throws NotificationException;

	/**
	 * Initialise the service, returning whether it is configured for use
	 */
	public boolean initialise() throws NotificationException;

	/**
	 * Shutdown active connections on system shutdown
	 */
	public void shutdown();
}
