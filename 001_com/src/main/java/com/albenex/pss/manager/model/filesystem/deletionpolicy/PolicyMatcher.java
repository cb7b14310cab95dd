/*
 * Compares the deletion policy it was created with against another policy, one area at a time:
 * footage, exports, incidents and audit logs. Each public match method returns true only when
 * every check for its area finds no difference. Most checks follow one pattern: an on/off flag
 * that differs is a difference, and the period tied to that flag is compared only when this policy
 * has it turned on. Category maps are compared key by key through mapDeepEquals. The only state is
 * the wrapped policy, which is set once through matcherFor.
 */
package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.Map;
import java.util.Objects;

public class PolicyMatcher {
    private final DeletionPolicy thisPolicy;

    private PolicyMatcher(DeletionPolicy policy) {
        this.thisPolicy = policy;
    }

    public static PolicyMatcher matcherFor(DeletionPolicy policy) {
        return new PolicyMatcher(policy);
    }

    /**
     * The checks are joined with && and each is negated, so evaluation stops at the first area
     * that differs. Audit-log settings are part of this check as well as of
     * matchesAuditLogsPolicy.
     */
    public boolean matchesFootagePolicy(DeletionPolicy other) {
        return !autoDeleteConfigDiffers(other)
                && !individualRetentionConfigDiffers(other)
                && !forceDeleteConfigDiffers(other)
                && !retentionAfterRemovalPeriodsDiffer(other)
                && !bookmarkDeletionConfigDiffers(other)
                && !auditLogDeletionConfigDiffers(other)
                && !mediaCategoryConfigDiffers(other);
    }

    private boolean autoDeleteConfigDiffers(DeletionPolicy other) {
        if (thisPolicy.getAutoDeleteFootage() != other.getAutoDeleteFootage()) {
            return true;
        }
        // The flags are equal at this point, so when both are off the four retention fields are
        // ignored. For example, both off with keepForSecsAfterRecord 3600 vs 7200 is no difference
        // here.
        if (thisPolicy.getAutoDeleteFootage()) {
            return !retentionPeriodsSame(other);
        }
        return false;
    }

    /**
     * Returns "same", not "differs", so the caller negates it.
     */
    private boolean retentionPeriodsSame(DeletionPolicy other) {
        return thisPolicy.getKeepForSecsAfterDownload() == other.getKeepForSecsAfterDownload() &&
                thisPolicy.getKeepForSecsAfterRecord() == other.getKeepForSecsAfterRecord() &&
                thisPolicy.getKeepNonExportedFootage() == other.getKeepNonExportedFootage() &&
                thisPolicy.getKeepRecordingFootage() == other.getKeepRecordingFootage();
    }

    /**
     * Four flag/period pairs are checked in turn. A flag mismatch returns true at once, and each
     * period counts only when its flag is on. For example, both with autoDeleteOffloadDate off and
     * keepForSecsAfterDownload 60 vs 120 pass this pair.
     */
    private boolean individualRetentionConfigDiffers(DeletionPolicy other) {
        if (thisPolicy.getWhetherToProtectFootageAfterDeletionRequest() != other.getWhetherToProtectFootageAfterDeletionRequest()) {
            return true;
        }
        if (thisPolicy.getWhetherToProtectFootageAfterDeletionRequest() &&
                thisPolicy.getKeepForSecsAfterDeleteRequested() != other.getKeepForSecsAfterDeleteRequested()) {
            return true;
        }
        if (thisPolicy.getAutoDeleteOffloadDate() != other.getAutoDeleteOffloadDate()) {
            return true;
        }
        if (thisPolicy.getAutoDeleteOffloadDate() &&
                thisPolicy.getKeepForSecsAfterDownload() != other.getKeepForSecsAfterDownload()) {
            return true;
        }
        if (thisPolicy.getAutoDeleteFootageRemovedFromIncident() != other.getAutoDeleteFootageRemovedFromIncident()) {
            return true;
        }
        if (thisPolicy.getAutoDeleteFootageRemovedFromIncident() &&
                thisPolicy.getKeepForSecsAfterRemovedFromIncident() != other.getKeepForSecsAfterRemovedFromIncident()) {
            return true;
        }
        if (thisPolicy.getAutoDeleteRecordingDate() != other.getAutoDeleteRecordingDate()) {
            return true;
        }
        if (thisPolicy.getAutoDeleteRecordingDate() &&
                thisPolicy.getKeepForSecsAfterRecord() != other.getKeepForSecsAfterRecord()) {
            return true;
        }
        return false;
    }

    private boolean forceDeleteConfigDiffers(DeletionPolicy other) {
        // && binds tighter than ||, so this reads: the flags differ, or the flag is on and the
        // seconds differ.
        return thisPolicy.getForceDeleteFootage() != other.getForceDeleteFootage() ||
                thisPolicy.getForceDeleteFootage() &&
                        thisPolicy.getForceDeleteSecsAfterRecord() != other.getForceDeleteSecsAfterRecord();
    }

    /**
     * Like the checks above, each period is compared only when its enabling flag is on.
     * So two policies with both protections disabled but different stored periods still match.
     */
    private boolean retentionAfterRemovalPeriodsDiffer(DeletionPolicy other) {
        // This compares periods only and never compares the flags themselves. A flag mismatch is
        // caught by individualRetentionConfigDiffers, which runs earlier in matchesFootagePolicy.
        return thisPolicy.getWhetherToProtectFootageAfterDeletionRequest() &&
                        thisPolicy.getKeepForSecsAfterDeleteRequested() != other.getKeepForSecsAfterDeleteRequested() ||
                thisPolicy.getAutoDeleteFootageRemovedFromIncident() &&
                        thisPolicy.getKeepForSecsAfterRemovedFromIncident() != other.getKeepForSecsAfterRemovedFromIncident();
    }

    private boolean bookmarkDeletionConfigDiffers(DeletionPolicy other) {
        if (thisPolicy.getEnableBookmarkedDeletionPolicy() != other.getEnableBookmarkedDeletionPolicy()) {
            return true;
        }
        // The auto-delete flag and bookmarked period are ignored entirely while bookmarked
        // deletion is disabled on both sides.
        if (thisPolicy.getEnableBookmarkedDeletionPolicy()) {
            return thisPolicy.getAutoDeleteBookmarkedFootage() != other.getAutoDeleteBookmarkedFootage() ||
                    thisPolicy.getAutoDeleteBookmarkedFootage() &&
                            thisPolicy.getKeepBookmarkedForSecsAfterRecord() != other.getKeepBookmarkedForSecsAfterRecord();
        }
        return false;
    }

    private boolean auditLogDeletionConfigDiffers(DeletionPolicy other) {
        // Two independent pairs: the seconds-based auto delete and the annual delete measured in
        // years. Each value counts only when its own flag is on.
        return thisPolicy.getAutoDeleteAuditLogs() != other.getAutoDeleteAuditLogs() ||
                thisPolicy.getAutoDeleteAuditLogs() &&
                        thisPolicy.getKeepAuditLogsForSecs() != other.getKeepAuditLogsForSecs() ||
                thisPolicy.getAutoAnnualDeleteAuditLogs() != other.getAutoAnnualDeleteAuditLogs() ||
                thisPolicy.getAutoAnnualDeleteAuditLogs() &&
                        thisPolicy.getKeepAuditLogsForAtLeastYears() != other.getKeepAuditLogsForAtLeastYears();
    }

    private boolean mediaCategoryConfigDiffers(DeletionPolicy other) {
        if (thisPolicy.isMediaUsingCategoryProtectionAutoDeletion() != other.isMediaUsingCategoryProtectionAutoDeletion()) {
            return true;
        }
        // The selected category and both category maps matter only when category-based deletion is
        // on. With it off on both sides, different maps still match.
        if (thisPolicy.isMediaUsingCategoryProtectionAutoDeletion()) {
            if (!StringUtil.areEqual(thisPolicy.getSelectedMediaCategory(), other.getSelectedMediaCategory())) return true;
            if (!mapDeepEquals(thisPolicy.getMediaCategorySpecificDeletionPolicies(), other.getMediaCategorySpecificDeletionPolicies())) return true;
            if (!mapDeepEquals(thisPolicy.getMediaCategoryDefaultDeletionPolicies(), other.getMediaCategoryDefaultDeletionPolicies())) return true;
        }
        return false;
    }


    public boolean matchesExportsPolicy(DeletionPolicy other) {
        // When both sides have export deletion off, differing keepExportsForSecs values still
        // match.
        if (thisPolicy.getAutoDeleteExports() != other.getAutoDeleteExports()) return false;
        if (thisPolicy.getAutoDeleteExports() && thisPolicy.getKeepExportsForSecs() != other.getKeepExportsForSecs())
            return false;
        return true;
    }

    public boolean matchesIncidentsPolicy(DeletionPolicy other) {
        // Unlike the other areas, every incident field here is compared without any flag gating.
        if (thisPolicy.getIncidentRetentionConfigurationType() != other.getIncidentRetentionConfigurationType()) {
            return false;
        }
        if (thisPolicy.getNotifyWhenIncidentsNearDeletion() != other.getNotifyWhenIncidentsNearDeletion()) return false;
        if (!StringUtil.areEqual(thisPolicy.getSelectedIncidentCategory(), other.getSelectedIncidentCategory())) return false;
        if (!ObjectUtil.areEqual(thisPolicy.getIncidentRetentionLongPeriod(), other.getIncidentRetentionLongPeriod())) return false;
        if (!mapDeepEquals(thisPolicy.getIncidentCategorySpecificDeletionPolicies(), other.getIncidentCategorySpecificDeletionPolicies())) return false;
        if (!mapDeepEquals(thisPolicy.getIncidentCategoryDefaultDeletionPolicies(), other.getIncidentCategoryDefaultDeletionPolicies())) return false;
        // Objects.equals treats two null periods as equal and one null as a mismatch.
        if (!Objects.equals(thisPolicy.getIncidentRetentionPeriod(), other.getIncidentRetentionPeriod())) return false;
        return true;
    }

    /**
     * Applies the same conditions as auditLogDeletionConfigDiffers, but returns the result as
     * "matches".
     */
    public boolean matchesAuditLogsPolicy(DeletionPolicy other) {
        if (thisPolicy.getAutoDeleteAuditLogs() != other.getAutoDeleteAuditLogs()) return false;
        if (thisPolicy.getAutoDeleteAuditLogs() && thisPolicy.getKeepAuditLogsForSecs() != other.getKeepAuditLogsForSecs())
            return false;
        if (thisPolicy.getAutoAnnualDeleteAuditLogs() != other.getAutoAnnualDeleteAuditLogs()) return false;
        if (thisPolicy.getAutoAnnualDeleteAuditLogs() && thisPolicy.getKeepAuditLogsForAtLeastYears() != other.getKeepAuditLogsForAtLeastYears())
            return false;
        return true;
    }

    public static boolean mapDeepEquals(Map<?, ?> first, Map<?, ?> second) {
        if (first == second) return true;           // same instance (or both null)
        if (first == null || second == null) return false;
        // Equal sizes combined with every key of first being present in second mean the key sets
        // agree.
        if (first.size() != second.size()) return false;

        for (Map.Entry<?, ?> e : first.entrySet()) {
            Object key = e.getKey();
            // containsKey is needed because get returns null both for a missing key and for a key
            // mapped to null. For example, {a:null} vs {b:null} would otherwise pass, since
            // get("a") gives null on both sides.
            if (!second.containsKey(key)) return false;
            if (!mapValueEquals(e.getValue(), second.get(key))) return false;
        }
        return true;
    }

    private static boolean mapValueEquals(Object v1, Object v2) {
        if (v1 == v2) return true;
        if (v1 == null || v2 == null) return false;

        // Nested maps handled by recursion; everything else by equals()
        if (v1 instanceof Map<?, ?> m1 && v2 instanceof Map<?, ?> m2) {
            // Nested maps get the same key-presence check recursively. Any other value, including
            // a list that holds maps, falls back to its own equals.
            return mapDeepEquals(m1, m2);
        }
        return Objects.equals(v1, v2);
    }
}
