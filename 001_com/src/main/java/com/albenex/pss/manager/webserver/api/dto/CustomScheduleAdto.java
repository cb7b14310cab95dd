/*
 * Describes one custom report schedule for the API: its id, its name, whether it is deleted, and
 * its list of start and end day-month ranges. It is either built from plain values or read from a
 * persisted schedule and its report configuration.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.CustomReportConfiguration;
import com.albenex.pss.manager.model.CustomReportSchedule;

import java.util.List;
import java.util.stream.Collectors;

public class CustomScheduleAdto {
    public Long id;
    public String name;
    public boolean isDeleted;
    public List<ScheduleDateAdto> scheduleDates;

    /**
     * Builds a schedule from given values without an id, which stays null.
     */
    public CustomScheduleAdto(String name, List<ScheduleDateAdto> scheduleDates, boolean isDeleted) {
        this.name = name;
        this.scheduleDates = scheduleDates;
        this.isDeleted = isDeleted;
    }

    public CustomScheduleAdto(CustomReportSchedule schedule) {
        this.id = schedule.getId();
        this.name = schedule.getName();
        // A schedule counts as deleted as soon as it has any deletion timestamp.
        this.isDeleted = schedule.getDeletionTimestamp() != null;

        CustomReportConfiguration config = schedule.getCustomReportConfiguration();
        // Each date pair of the configuration becomes one ScheduleDateAdto, in the order
        // getDatePairs returns them.
        this.scheduleDates = config
                .getDatePairs()
                .stream()
                .map(datePair ->
                        new ScheduleDateAdto(datePair.getStartDay(),
                                datePair.getStartMonth(), datePair.getEndDay(), datePair.getEndMonth()))
                .collect(Collectors.toList());
    }
}
