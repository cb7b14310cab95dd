package com.albenex.pss.manager.model.evidence.tag;

/**
 * A structured retention period used mainly for ECV
 */
public class RetentionPeriodAdto {
    /**
     * For example Months and 6 together mean six months.
     */
    public TimeUnit unit;
    public int value;
}
