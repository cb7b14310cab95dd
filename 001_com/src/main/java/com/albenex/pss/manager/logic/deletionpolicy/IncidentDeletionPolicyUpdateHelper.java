package com.albenex.pss.manager.logic.deletionpolicy;

import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;
import com.albenex.pss.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * {@link CustomField} values drive the deletion policy of incidents.
 * Updates to the fields always need to match an existing category
 *
 * <p>Renaming/Adding values sees a mapping requiring manual update.</p>
 *
 * <p>When customers upgrade, though, we need to add a default option, so they can use this</p>
 */
public class IncidentDeletionPolicyUpdateHelper extends PolicyCategoryUpdateHelper<IncidentDeleteRestriction> {

    private static final Log LOG = Log.makeLog();
    private final CustomFieldsLogic customFieldsLogic;

    public IncidentDeletionPolicyUpdateHelper(CustomFieldsLogic customFieldsLogic) {
        this.customFieldsLogic = customFieldsLogic;
    }


    /**
     * The incident default category restriction lives in the incident category field map
     */
    @Override
    void updateDefaultRestriction(DeletionPolicy policy, Map<String, IncidentDeleteRestriction> newValues) {
        // Replaces the whole per-field default map. The base class passes a map rebuilt from the
        // cloned policy, so the original policy is not touched.
        policy.setIncidentCategoryDefaultDeletionPolicies(newValues);
    }
    @Override
    LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> getCategoryRestrictions(DeletionPolicy policy) {
        return policy.getIncidentCategorySpecificDeletionPolicies();
    }

    /**
     * Note, there is a drop down for both drop down and multi value fields on incidents
     */
    @Override
    CustomFieldSet getPotentialCandidatesForCategories() {
        // Candidate fields come from the INCIDENT_ALL family. Only visible, user-defined
        // enumeration or tag list fields with non-null list values become categories.
        return customFieldsLogic.getFieldSet(CustomFieldFamily.INCIDENT_ALL);
    }

    @Override
    void throwExceptionIfChangeToCustomFieldsImpactsDeletionPolicy(DeletionPolicy policy, List<String> modifiedDropDownOptionFields) {
        // A changed field only blocks the update when incidents are protected by category and that
        // field is the selected one. Any other configuration type lets the sync go ahead.
        if(policy.getIncidentRetentionConfigurationType().equals(IncidentDeletionPolicy.ConfigurationType.protect_by_category)
                && modifiedDropDownOptionFields.contains(policy.getSelectedIncidentCategory())) {
            String errMsg = "The custom field being used for incident deletion protection (%s) has been modified".formatted(policy.getSelectedIncidentCategory());
            // With the development flag set, the error is only logged and the method returns. The
            // caller then syncs the category and gives any new values the default restriction.
            if(customFieldsLogic.getLogic().getInitSettings().isDisableCustomFieldCategoryCheckForDevelopment()) {
                LOG.error("DEV MODE - EXCEPTION DISABLED\n" + errMsg + "\nThe deletion policy incident category will be synced and defaulted");
            } else {
                throw new IllegalStateException(errMsg);
            }
        }
    }

    @Override
    Map<String, IncidentDeleteRestriction> getDefaultRestrictionsForType(DeletionPolicy policy) {
        return policy.getIncidentCategoryDefaultDeletionPolicies();
    }
    /**
     * We need to add the incident category for each field.
     * Each value needs the default policy.
     */
    @Override
    IncidentDeleteRestriction getDefaultRestrictionForCategory() {
        // Each option value of a category field starts with this restriction when it is first
        // mapped or newly added.
        return IncidentDeleteRestriction.DEFAULT_CATEGORY_RESTRICTION;
    }

    @Override
    Consumer<LinkedHashMap<String, Map<String, IncidentDeleteRestriction>>> updateCategory(DeletionPolicy policyToUpdate) {
        return policyToUpdate::setIncidentCategorySpecificDeletionPolicies;
    }

    @Override
    IncidentDeleteRestriction getDefaultRestriction() {
        // This is the per-field default added when a category field has no entry yet. It is the
        // same constant as the per-value default.
        return IncidentDeleteRestriction.DEFAULT_CATEGORY_RESTRICTION;
    }
}
