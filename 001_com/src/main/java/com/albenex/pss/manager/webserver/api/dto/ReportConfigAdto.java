/*
 * Declares the row period choices (day, week or month) inside a config type that otherwise has no
 * fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class ReportConfigAdto {
    public static enum RowPeriod {
        DAY,
        WEEK,
        MONTH
    };
}
