/*
 * Holds the audit log deletion settings as two independent rules: delete after a number of
 * seconds, and delete yearly once logs are at least a given number of full years old. Instances
 * can be overwritten in place with copyFrom, described for users by getSummary, and compared by
 * value on all four fields.
 */
package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.util.DateUtil;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

public class AuditLogDeletionPolicy implements Serializable {
    @Serial
    private static final long serialVersionUID = 1287194441182534185L;

    /**
     * Turns on the seconds-based rule; keepAuditLogsForSecs is only meaningful while this is true.
     */
    private boolean autoDeleteAuditLogs;
    /**
     * Retention in seconds, held as an int.
     */
    private int keepAuditLogsForSecs;
    /**
     * Turns on the annual rule, which uses keepAuditLogsForAtLeastYears.
     */
    private boolean autoAnnualDeleteAuditLogs;
    private int keepAuditLogsForAtLeastYears;

    /**
     * Leaves both flags false and both periods 0, which getSummary reports as never auto delete.
     */
    public AuditLogDeletionPolicy() {}

    public AuditLogDeletionPolicy(boolean autoDeleteAuditLogs, int keepAuditLogsForSecs, boolean autoAnnualDeleteAuditLogs, int keepAuditLogsForAtLeastYears) {
        this.autoDeleteAuditLogs = autoDeleteAuditLogs;
        this.keepAuditLogsForSecs = keepAuditLogsForSecs;
        this.autoAnnualDeleteAuditLogs = autoAnnualDeleteAuditLogs;
        this.keepAuditLogsForAtLeastYears = keepAuditLogsForAtLeastYears;
    }

    public boolean isAutoDeleteAuditLogs() { return autoDeleteAuditLogs; }
    public void setAutoDeleteAuditLogs(boolean autoDeleteAuditLogs) {
        this.autoDeleteAuditLogs = autoDeleteAuditLogs;
    }
    public int getKeepAuditLogsForSecs() { return keepAuditLogsForSecs; }
    public void setKeepAuditLogsForSecs(int keepAuditLogsForSecs) {
        this.keepAuditLogsForSecs = keepAuditLogsForSecs;
    }
    public boolean isAutoAnnualDeleteAuditLogs() {
        return autoAnnualDeleteAuditLogs;
    }
    public void setAutoAnnualDeleteAuditLogs(boolean autoAnnualDeleteAuditLogs) {
        this.autoAnnualDeleteAuditLogs = autoAnnualDeleteAuditLogs;
    }
    public int getKeepAuditLogsForAtLeastYears() {
        return keepAuditLogsForAtLeastYears;
    }
    public void setKeepAuditLogsForAtLeastYears(int keepAuditLogsForAtLeastYears) {
        this.keepAuditLogsForAtLeastYears = keepAuditLogsForAtLeastYears;
    }

    /**
     * Copies all four fields through the setters, so this object keeps its identity while taking
     * the other's values; a null argument throws.
     */
    public void copyFrom(AuditLogDeletionPolicy other) {
        setAutoDeleteAuditLogs(other.isAutoDeleteAuditLogs());
        setKeepAuditLogsForSecs(other.getKeepAuditLogsForSecs());
        setAutoAnnualDeleteAuditLogs(other.isAutoAnnualDeleteAuditLogs());
        setKeepAuditLogsForAtLeastYears(other.getKeepAuditLogsForAtLeastYears());
    }

    /**
     * Builds a multi-line text that starts with a header and adds one tab-indented line for each
     * rule that is on.
     */
    public String getSummary() {
        var sb = new StringBuilder()
                .append("For Audit logs:");
        if(isAutoDeleteAuditLogs()) {
            // The period text comes from DateUtil.secondsToString, and %n is replaced by the
            // platform line separator.
            sb.append(" %n\tAuto delete after %s.".formatted(DateUtil.secondsToString(getKeepAuditLogsForSecs())));
        }
        if(isAutoAnnualDeleteAuditLogs()) {
            // With the annual rule on and 7 years set, this adds a line reading "Auto delete after
            // a minimum of 7 full years."
            sb.append("%n\tAuto delete after a minimum of %s full years.".formatted(getKeepAuditLogsForAtLeastYears()));
        }
        // This line is added only when neither rule is on, so the summary never has the header
        // alone.
        if(!isAutoDeleteAuditLogs() && !isAutoAnnualDeleteAuditLogs()) {
            sb.append("\n\tNever auto delete.");
        }
        return sb.toString();
    }

    /**
     * Compares the same four fields that hashCode uses, keeping equal objects at equal hashes; the
     * instanceof pattern also accepts subclasses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AuditLogDeletionPolicy that)) return false;
        return isAutoDeleteAuditLogs() == that.isAutoDeleteAuditLogs() && getKeepAuditLogsForSecs() == that.getKeepAuditLogsForSecs() && isAutoAnnualDeleteAuditLogs() == that.isAutoAnnualDeleteAuditLogs() && getKeepAuditLogsForAtLeastYears() == that.getKeepAuditLogsForAtLeastYears();
    }

    @Override
    public int hashCode() {
        return Objects.hash(isAutoDeleteAuditLogs(), getKeepAuditLogsForSecs(), isAutoAnnualDeleteAuditLogs(), getKeepAuditLogsForAtLeastYears());
    }

    @Override
    public String toString() {
        return "AuditLogDeletionPolicy{" +
                "autoDeleteAuditLogs=" + autoDeleteAuditLogs +
                ", keepAuditLogsForSecs=" + keepAuditLogsForSecs +
                ", autoAnnualDeleteAuditLogs=" + autoAnnualDeleteAuditLogs +
                ", keepAuditLogsForAtLeastYears=" + keepAuditLogsForAtLeastYears +
                '}';
    }
}
