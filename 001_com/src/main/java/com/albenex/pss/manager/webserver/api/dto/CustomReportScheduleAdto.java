/*
 * Wraps a list of report schedules for the API, keeping only the schedules that are not deleted.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.CustomReportSchedule;

import java.util.List;
import java.util.stream.Collectors;

public class CustomReportScheduleAdto {
    public List<CustomScheduleAdto> customSchedules;

    public CustomReportScheduleAdto(List<CustomReportSchedule> customReportSchedules) {
        // Each schedule is converted first and then filtered, because isDeleted is only computed
        // in the CustomScheduleAdto constructor.
        this.customSchedules = customReportSchedules.stream().map(CustomScheduleAdto::new).filter(scheduleAdto -> !scheduleAdto.isDeleted).collect(Collectors.toList());
    }
}
