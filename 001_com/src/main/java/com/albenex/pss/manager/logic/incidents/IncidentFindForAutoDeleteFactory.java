/*
 * Picks the strategy that finds incidents to auto-delete according to how the deletion policy is
 * configured, and defines the shared inputs those strategies receive.
 */
package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class IncidentFindForAutoDeleteFactory {

    /**
     * Inputs handed to each finder: thread context, field definitions, a limit and optional
     * offset, a preview flag with a forecast window in days, and the custom fields to include.
     */
    public record FindDeleteParams(PssHibernateThreadContext ctxt, CustomFieldSet fieldSet, int limit,
                                   Integer offset,
                                   boolean forPreview, int forecastDays, List<CustomField> includedCustomFields) {

        /**
         * Matches the exact, case-sensitive name among visible fields only, so a hidden field
         * gives an empty Optional.
         */
        Optional<CustomField> getCustomField(String name) {
            return fieldSet.getVisibleFields().stream()
                    .filter(f -> f.getName().equals(name)).findFirst();
        }
    }


    private final UiBundle.Accessor uiBundle;

    public IncidentFindForAutoDeleteFactory(UiBundle.Accessor uiBundle) {
        this.uiBundle = uiBundle;
    }

    public IncidentDeletionFinder getFindMethod(IncidentDeletionPolicy.ConfigurationType deletionType) {
        return switch(deletionType){
            case delete_after_time -> new AutoDeleteIncidentsByTime(uiBundle);
            case advanced_config -> new AutoDeleteIncidentsByField(uiBundle);
            case protect_by_category -> new AutoDeleteIncidentsByCategory(uiBundle);
            // Never-delete needs no search: the finder ignores its arguments and always returns an
            // empty list.
            case never_delete -> (podPolicy, params) -> Collections.emptyList();
        };
    }



}
