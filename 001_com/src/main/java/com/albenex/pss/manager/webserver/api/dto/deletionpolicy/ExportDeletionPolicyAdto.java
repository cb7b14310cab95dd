/*
 * Holds the export deletion switch and its seconds value as public primitives. It provides string
 * form, equality and hashing over both fields.
 */
package com.albenex.pss.manager.webserver.api.dto.deletionpolicy;

import java.util.Objects;

public class ExportDeletionPolicyAdto {

    public boolean deletionPolicyAutoDeleteExports;

    public int deletionPolicyKeepExportsForSecs;

    @Override
    public String toString() {
        return "ExportDeletionPolicyAdto{" +
                "deletionPolicyAutoDeleteExports=" + deletionPolicyAutoDeleteExports +
                ", deletionPolicyKeepExportsForSecs=" + deletionPolicyKeepExportsForSecs +
                '}';
    }

    /**
     * Two instances are equal only when both the flag and the int match. Because of instanceof, a
     * subclass instance can also compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExportDeletionPolicyAdto)) return false;
        ExportDeletionPolicyAdto that = (ExportDeletionPolicyAdto) o;
        return deletionPolicyAutoDeleteExports == that.deletionPolicyAutoDeleteExports && deletionPolicyKeepExportsForSecs == that.deletionPolicyKeepExportsForSecs;
    }

    /**
     * Uses exactly the two fields that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(deletionPolicyAutoDeleteExports, deletionPolicyKeepExportsForSecs);
    }
}
