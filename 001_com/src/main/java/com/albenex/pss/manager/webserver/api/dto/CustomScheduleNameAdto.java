/*
 * Gives the name and id of a report schedule, read from a CustomReportSchedule.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.CustomReportSchedule;

public class CustomScheduleNameAdto {
    public String name;

    public long id;
    public CustomScheduleNameAdto(CustomReportSchedule schedule) {
        this.name = schedule.getName();
        id = schedule.getId();
    }
}
