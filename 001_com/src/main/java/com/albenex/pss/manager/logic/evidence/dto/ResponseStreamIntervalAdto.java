/*
 * Time interval for a stream, bounded by the from and to dates.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import java.util.Date;

public class ResponseStreamIntervalAdto {
    public Date from;
    public Date to;
}
