package com.albenex.pss.user.importer.tool.web.client.model;

import com.google.gson.annotations.SerializedName;

import lombok.Setter;

/**
 * An audit entry sent to the server (server's AuditLogAdto): the machine it comes from, the time in milliseconds
 * since the epoch, the event type and the message.
 */
@Setter
public class AuditLogEntry {
    @SerializedName("client")
    private String machineName;
    private long timeStamp;
    private String eventType;
    private String message;
}
