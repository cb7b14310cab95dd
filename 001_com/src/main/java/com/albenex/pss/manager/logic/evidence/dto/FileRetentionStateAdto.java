/*
 * A file's retention state and its purge time.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import java.util.Date;

public class FileRetentionStateAdto {
    public RetentionState retentionState;
    public Date purgeTime;
}
