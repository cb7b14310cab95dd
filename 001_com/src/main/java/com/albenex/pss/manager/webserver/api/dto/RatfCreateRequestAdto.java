/*
 * Holds the start and end dates of a request to create a RATF interval.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.Date;

public class RatfCreateRequestAdto
{
    public RatfCreateRequestAdto(Date start, Date end)
    {
        this.start = start;
        this.end = end;
    }

    public Date start;

    public Date end;
}
