/*
 * Units used for the structured retention period: days, months or years.
 */
package com.albenex.pss.manager.model.evidence.tag;

public enum TimeUnit {
    Days,
    Months,
    Years
}
