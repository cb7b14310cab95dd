/*
 * Extends ReportConfigAdto with the filters for an audit entry report. These are a date range or a
 * count of history days, a report time, and matches on device, event types, user, text, incident,
 * video, export job, client, server, location and language.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.time.LocalDate;
import java.time.LocalTime;

public class AuditEntryReportConfigAdto extends ReportConfigAdto {
    public LocalDate startDate;

    public LocalDate endDate;

    public LocalTime reportTime;

    /**
     * Boxed, so it can be null when no day count is given.
     */
    public Integer historyDays;

    public String deviceName;

    public String[] eventTypes;

    public String username;

    public String sigOrUserText; // search for text in signature and user

    public String messageLikeText;

    public Long incidentId;

    public String videoUrn;

    public Long exportJobId;

    public String clientLikeText;

    public String serverLikeText;

    public String videoDigest;

    public String location;

    public String languageCode;
}
