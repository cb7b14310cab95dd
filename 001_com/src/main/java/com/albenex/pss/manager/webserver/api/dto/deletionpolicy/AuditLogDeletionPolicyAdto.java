/*
 * Holds audit-log deletion settings as four public primitive fields: two boolean switches, each
 * beside an int. It gives value semantics over all four fields.
 */
package com.albenex.pss.manager.webserver.api.dto.deletionpolicy;

import java.util.Objects;

public class AuditLogDeletionPolicyAdto {

    /**
     * Every field here is a primitive with no initialiser, so an unset policy reads as false, 0,
     * false, 0.
     */
    public boolean deletionPolicyAutoDeleteAuditLogs;

    public int deletionPolicyKeepAuditLogsForSecs;

    public boolean deletionPolicyAutoAnnualDeleteAuditLogs;

    public int deletionPolicyKeepAuditLogsForAtLeastYears;

    @Override
    public String toString() {
        return "AuditLogDeletionPolicyAdto{" +
                "deletionPolicyAutoDeleteAuditLogs=" + deletionPolicyAutoDeleteAuditLogs +
                ", deletionPolicyKeepAuditLogsForSecs=" + deletionPolicyKeepAuditLogsForSecs +
                ", deletionPolicyAutoAnnualDeleteAuditLogs=" + deletionPolicyAutoAnnualDeleteAuditLogs +
                ", deletionPolicyKeepAuditLogsForAtLeastYears=" + deletionPolicyKeepAuditLogsForAtLeastYears +
                '}';
    }

    /**
     * Equality is field by field on all four primitives, so two separately built policies with
     * identical settings are equal. The instanceof check also lets a subclass instance compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AuditLogDeletionPolicyAdto)) return false;
        AuditLogDeletionPolicyAdto that = (AuditLogDeletionPolicyAdto) o;
        return deletionPolicyAutoDeleteAuditLogs == that.deletionPolicyAutoDeleteAuditLogs && deletionPolicyKeepAuditLogsForSecs == that.deletionPolicyKeepAuditLogsForSecs && deletionPolicyAutoAnnualDeleteAuditLogs == that.deletionPolicyAutoAnnualDeleteAuditLogs && deletionPolicyKeepAuditLogsForAtLeastYears == that.deletionPolicyKeepAuditLogsForAtLeastYears;
    }

    /**
     * Hashes the same four fields that equals compares, so equal policies always produce equal
     * hashes. Objects.hash boxes the booleans and ints into a varargs array before combining them.
     */
    @Override
    public int hashCode() {
        return Objects.hash(deletionPolicyAutoDeleteAuditLogs, deletionPolicyKeepAuditLogsForSecs, deletionPolicyAutoAnnualDeleteAuditLogs, deletionPolicyKeepAuditLogsForAtLeastYears);
    }
}
