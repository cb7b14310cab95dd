package com.albenex.pss.manager.logic.auror.dto;

/**
 * Event data object
 */
public class EventDto {
    /**
     * Type of event
     */
    public String eventType;
    /**
     * Date and time when the event occurred
     */
    public String occurredAt;
    /**
     * Name of the site
     */
    public String siteName;
    /**
     * Optional app url
     */
    public String appUrl;
}
