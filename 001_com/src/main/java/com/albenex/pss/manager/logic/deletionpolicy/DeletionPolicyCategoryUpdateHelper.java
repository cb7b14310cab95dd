package com.albenex.pss.manager.logic.deletionpolicy;

import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * If a category has been deleted or ordering changed, this helper will detect
 * that and update the deletion policy to account for the deleted category
 */
class DeletionPolicyCategoryUpdateHelper {
    private final SettingsLogic settingsLogic;
    private final IncidentDeletionPolicyUpdateHelper incidentHelper;
    private final MediaDeletionPolicyUpdateHelper mediaHelper;

    DeletionPolicyCategoryUpdateHelper(Logic logic) {
        settingsLogic = logic.settingsLogic();
        incidentHelper = new IncidentDeletionPolicyUpdateHelper(logic.customFieldsLogic());
        mediaHelper = new MediaDeletionPolicyUpdateHelper(logic.customFieldsLogic());
    }


    /**
     * Checks the deletion policy retrieved from Settings, and against both the custom categories and
     * the media selection rules.
     * If changes detected, they will be commited to Settings
     */
    public void checkPolicyAndUpdateAgainstCustomFields() {
        // Media changes are computed first and the incident helper runs on their result, so the
        // incident Optional, when present, already holds both sets of changes.
        DeletionPolicy current = settingsLogic.getSettings().getDeletionPolicy();
        Optional<DeletionPolicy> mediaWithChanges = mediaHelper.updatePolicyAgainstCategory(current);
        Optional<DeletionPolicy> incidentWithChanges = incidentHelper.updatePolicyAgainstCategory(mediaWithChanges.orElse(current));

        // Records whether early purge was suspended, so that the finally block releases it only
        // when it was taken. An AtomicReference is used because the flag is set from inside
        // lambdas.
        AtomicReference<Boolean> isPurgeSuspended = new AtomicReference<>(false);

        try {
            // If either helper reported a change, the removals are applied. Otherwise only the
            // ordering of the category maps is checked and possibly saved.
            if (incidentWithChanges.isPresent() || mediaWithChanges.isPresent()) {
                applyChanges(mediaWithChanges, incidentWithChanges, isPurgeSuspended);
            } else {
                ensureCategoryFieldsOrderMatchesCurrent(current, isPurgeSuspended);
            }
        } finally {
            // This runs even when saving the policy throws, so a suspension taken earlier is
            // always released.
            if (isPurgeSuspended.get()) {
                // Release the suspended purge operation if it was used
                settingsLogic.getLogic().unsuspendEarlyPurge();
            }
        }
    }

    /**
     * Update ordering of category fields against the ordering in the current deletion policy.
     * The category maps are sorted by field index; if this changes the order of the keys,
     * the policy is updated with the new order.
     * @param current The currently stored configuration
     */
    private void ensureCategoryFieldsOrderMatchesCurrent(DeletionPolicy current, AtomicReference<Boolean> purgeSuspendedFlag) {
        // Early purge is suspended only when a reordered policy is actually written. If the order
        // is unchanged, nothing is saved and nothing is suspended.
        updateOrderingOfFields(current).ifPresent(newPolicy -> {
            purgeSuspendedFlag.set(true);
            settingsLogic.getLogic().suspendEarlyPurge();
            updatePolicy(newPolicy);
        });
    }

    private void applyChanges(Optional<DeletionPolicy> mediaWithChanges, Optional<DeletionPolicy> incidentWithChanges, AtomicReference<Boolean> isPurgeSuspended) {
        // The incident changes were applied on top of any media changes, so prefer
        // them when present
        DeletionPolicy current = incidentWithChanges.orElse(mediaWithChanges.orElse(null));
        // The policy is null only when neither Optional is present. The caller avoids that case,
        // so the branch below normally runs.
        Optional.ofNullable(current)
                .ifPresent(p -> {
                    // The flag is set before suspending, so the caller's finally block unsuspends
                    // even if a later step throws.
                    isPurgeSuspended.set(true);
                    settingsLogic.getLogic().suspendEarlyPurge();
                    // Selected categories are repaired before reordering. A selection that no
                    // longer exists as a key falls back to the first remaining key in the map's
                    // current order.
                    updateForMedia(p);
                    updateForIncidents(p);
                    // Note that there may be both I and M field removals, so apply
                    // the removals first into the updated policy and then adjust
                    // ordering on the partially updated policy
                    //
                    // If the ordering is unchanged we fall back to the latest changes
                    updatePolicy((updateOrderingOfFields(p).orElse(p)));
                });
    }

    /**
     * Works on a clone, so the passed policy is never modified. Returns a policy only when sorting
     * by field index changed the key order of either map; otherwise it returns empty.
     */
    private Optional<DeletionPolicy> updateOrderingOfFields(DeletionPolicy policy) {
        DeletionPolicy updated = policy.clonePolicy();
        // Sort the category maps by field index; an updated policy is only returned
        // if this changes the order of the categories
        updated.setMediaCategorySpecificDeletionPolicies(mediaHelper.sortByIndex(updated.getMediaCategorySpecificDeletionPolicies()));
        updated.setIncidentCategorySpecificDeletionPolicies(incidentHelper.sortByIndex(updated.getIncidentCategorySpecificDeletionPolicies()));

        // The helper returns true when both key orders are identical. In that case there is
        // nothing to save, so empty is returned.
        return categoryOrderChanged(policy, updated) ? Optional.empty() : Optional.of(updated);
    }

    /**
     * Compares iteration order by joining the keys with "::". For example, keys a and b become
     * "a::b", while b and a become "b::a". Returns true only when both the media and the incident
     * orders match.
     */
    private boolean categoryOrderChanged(DeletionPolicy old, DeletionPolicy updated) {
        String originalMediaOrder = String.join("::", old.getMediaCategorySpecificDeletionPolicies().keySet());
        String newMediaOrder = String.join("::", updated.getMediaCategorySpecificDeletionPolicies().keySet());
        String originalIncidentOrder = String.join("::", old.getIncidentCategorySpecificDeletionPolicies().keySet());
        String newIncidentOrder = String.join("::", updated.getIncidentCategorySpecificDeletionPolicies().keySet());
        return originalMediaOrder.equals(newMediaOrder) && originalIncidentOrder.equals(newIncidentOrder);
    }

    private void updateForIncidents(DeletionPolicy policy) {
        // Check whether the selected category in the overall deletion policy needs to be updated
        if (!policy.getIncidentCategorySpecificDeletionPolicies().containsKey(policy.getSelectedIncidentCategory())) {
            // When no incident categories are left, the selection becomes the empty string.
            String defaultCategory = policy.getIncidentCategorySpecificDeletionPolicies().keySet().stream()
                    .findFirst().orElse("");
            policy.setSelectedIncidentCategory(defaultCategory);
        }
    }

    private void updateForMedia(DeletionPolicy policy) {
        // Check whether the selected category in the overall deletion policy needs to be updated
        if (!policy.getMediaCategorySpecificDeletionPolicies().containsKey(policy.getSelectedMediaCategory())) {
            // When no media categories are left, the selection becomes the empty string.
            String defaultCategory = policy.getMediaCategorySpecificDeletionPolicies().keySet().stream()
                    .findFirst().orElse("");
            policy.setSelectedMediaCategory(defaultCategory);
        }
    }

    void updatePolicy(DeletionPolicy newPolicy) {
        // The existing incident retention report is passed back unchanged, so a system-driven
        // policy update leaves the report as it is.
        ScheduledReport currentReport = settingsLogic.getSettings().getIncidentRetentionScheduledReport();
        // Saved under the SYSTEM audit session because this update is triggered by custom field
        // changes, not by a user.
        settingsLogic.updateSettings(s -> s.updateDeletionPolicy(newPolicy, currentReport), AuditSession.SYSTEM);
    }
}
