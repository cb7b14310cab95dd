/*
 * Holds one RATF time interval as a start date and an end date.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.Date;
import java.util.List;

public class RatfIntervalAdto
{
    /**
     * Takes the start from element 0 and the end from element 1. Any further elements are ignored,
     * and a list with fewer than two elements throws IndexOutOfBoundsException.
     */
    public RatfIntervalAdto(List<Date> input)
    {
        this.start = input.get(0);
        this.end = input.get(1);
    }

    public RatfIntervalAdto(Date start, Date end)
    {
        this.start = start;
        this.end = end;
    }

    public Date start;

    public Date end;
}
