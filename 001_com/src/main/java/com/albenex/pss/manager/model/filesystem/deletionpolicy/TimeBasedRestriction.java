/*
 * Holds a retention period as a Duration, together with the unit name it was built from.
 * Subclasses set both fields at once through updateRetentionPeriod.
 */
package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.util.DateUtil;

import java.io.Serializable;
import java.time.Duration;
import java.time.temporal.ChronoUnit;

public abstract class TimeBasedRestriction implements Serializable {

    private static final long serialVersionUID = 9096129024874848937L;

    protected Duration retentionPeriod;
    protected String retentionUnit;

    /**
     * ChronoUnit.valueOf needs the exact constant name: "DAYS" works, while "days" throws
     * IllegalArgumentException and null throws NullPointerException. Because the unit is assigned
     * first, after such an exception retentionUnit holds the new name while retentionPeriod keeps
     * its previous value.
     */
    protected final void updateRetentionPeriod(long retentionPeriod, String retentionUnitName) {
        this.retentionUnit = retentionUnitName;
        this.retentionPeriod = DateUtil.getExactDuration(retentionPeriod, ChronoUnit.valueOf(retentionUnitName));
    }

    /**
     * Returns the name exactly as it was passed in, such as "DAYS".
     */
    public String getRetentionUnitName() {
        return this.retentionUnit;
    }

}
