/*
 * Subject and body of the notification message attached to a transfer session.
 */
package com.albenex.pss.manager.logic.cryptshare.dto;

public class TransferNotificationMessageDto {
    public String subject;
    public String body;
}
