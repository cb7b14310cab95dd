/*
 * Unchecked exception that the report job factory throws when a schedule's period unit has no date
 * rule; the message names the unit.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.manager.model.TimePeriod;

public class InvalidReportPeriodException extends RuntimeException {
    private static final long serialVersionUID = -5701589374323342753L;

    public InvalidReportPeriodException(TimePeriod.Period timePeriod) {
        super("Invalid report period: " + timePeriod);
    }
}
