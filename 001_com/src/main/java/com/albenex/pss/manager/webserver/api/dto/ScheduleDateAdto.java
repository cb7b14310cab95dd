/*
 * Holds a date range as start and end day and month numbers. The constructor's first argument,
 * startDate, fills startDay.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class ScheduleDateAdto {

    public int startDay;
    public int startMonth;
    public int endDay;
    public int endMonth;

    public ScheduleDateAdto(int startDate, int startMonth, int endDay, int endMonth) {
        this.startDay = startDate;
        this.startMonth = startMonth;
        this.endDay = endDay;
        this.endMonth = endMonth;
    }
}
