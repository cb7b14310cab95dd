/*
 * Response for a RATF request, holding an error code, the intervals found and a reid value.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public class RatfResponseAtdo
{
    public RatfResponseAtdo(String errorCode, List<RatfIntervalAdto> intervals, String reid)
    {
        this.errorCode = errorCode;
        this.intervals = intervals;
        this.reid = reid;
    }

    /**
     * Stored as passed, and may be null, with or without intervals.
     */
    public String errorCode;

    public List<RatfIntervalAdto> intervals;

    public String reid;
}
