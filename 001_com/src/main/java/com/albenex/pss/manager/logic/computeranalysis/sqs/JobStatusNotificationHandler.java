/*
 * Declares the single callback used to deliver job status notifications to a handler.
 */
package com.albenex.pss.manager.logic.computeranalysis.sqs;

public interface JobStatusNotificationHandler {
    public void handle(JobStatusNotification notification);
}
