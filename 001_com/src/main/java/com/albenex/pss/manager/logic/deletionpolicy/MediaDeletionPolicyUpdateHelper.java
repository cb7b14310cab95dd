/*
 * Adapts the shared category-policy sync to media by supplying the policy's media default and
 * per-category restriction maps and their setters. Candidate category fields come from the media
 * custom field family. New defaults and new option mappings all start from the same default
 * restriction. The base class calls these hooks while it brings the stored policy in line with the
 * current custom fields.
 */
package com.albenex.pss.manager.logic.deletionpolicy;

import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaCategoryRestriction;
import com.albenex.pss.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class MediaDeletionPolicyUpdateHelper extends PolicyCategoryUpdateHelper<MediaCategoryRestriction> {

    private final static Log LOG = Log.makeLog();
    private final CustomFieldsLogic customFieldsLogic;

    @Override
    Consumer<LinkedHashMap<String, Map<String, MediaCategoryRestriction>>> updateCategory(DeletionPolicy policyToUpdate) {
        // The base class hands this setter the rebuilt map of field name to option value to
        // restriction, which replaces the stored map as a whole.
        return policyToUpdate::setMediaCategorySpecificDeletionPolicies;
    }

    @Override
    LinkedHashMap<String, Map<String, MediaCategoryRestriction>> getCategoryRestrictions(DeletionPolicy policy) {
        return policy.getMediaCategorySpecificDeletionPolicies();
    }

    public MediaDeletionPolicyUpdateHelper(CustomFieldsLogic customFieldsLogic) {
        this.customFieldsLogic = customFieldsLogic;
    }

    @Override
    CustomFieldSet getPotentialCandidatesForCategories() {
        // Of these, the base class keeps only visible user-defined enumeration or tag list fields
        // that have list values.
        return customFieldsLogic.getFieldSet(CustomFieldFamily.MEDIA);
    }

    @Override
    MediaCategoryRestriction getDefaultRestrictionForCategory() {
        return MediaCategoryRestriction.DEFAULT_CATEGORY_RESTRICTION;
    }

    @Override
    void throwExceptionIfChangeToCustomFieldsImpactsDeletionPolicy(DeletionPolicy policy, List<String> modifiedDropDownOptionFields) {
        // The check fires only when media category protection is on and the selected media
        // category is among the changed fields. For example, a selected field named in the list
        // throws. If the development setting is on, it logs instead, and the base class goes on to
        // sync the mapping.
        if(policy.isMediaUsingCategoryProtectionAutoDeletion() && modifiedDropDownOptionFields.contains(policy.getSelectedMediaCategory())) {
            String errMsg = "The custom field being used by media deletion protection (%s) has been modified".formatted(policy.getSelectedMediaCategory());
            if(customFieldsLogic.getLogic().getInitSettings().isDisableCustomFieldCategoryCheckForDevelopment()) {
                LOG.error("DEV MODE - EXCEPTION DISABLED\n" + errMsg + "\nThe deletion policy media category will be synced and defaulted");
            } else {
                throw new IllegalStateException(errMsg);
            }
        }
    }


    @Override
    Map<String, MediaCategoryRestriction> getDefaultRestrictionsForType(DeletionPolicy policy) {
        return policy.getMediaCategoryDefaultDeletionPolicies();
    }

    /**
     * Default Media Restriction for any Category
     */
    @Override
    MediaCategoryRestriction getDefaultRestriction() {
        return MediaCategoryRestriction.DEFAULT_CATEGORY_RESTRICTION;
    }

    @Override
    void updateDefaultRestriction(DeletionPolicy policy, Map<String, MediaCategoryRestriction> newValues) {
        // Receives a copy of the current defaults with entries for new fields added and entries
        // for absent fields dropped.
        policy.setMediaCategoryDefaultDeletionPolicies(newValues);
    }
}
