package com.albenex.pss.manager.logic.deletionpolicy;

import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.incidents.IncidentDeletionFinder;
import com.albenex.pss.manager.logic.incidents.IncidentFindForAutoDeleteFactory;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.DeletionPolicySettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Helper for generating "enriched" details to be added into the DeletionPolicyADTO
 * for communication to the webapp. In itself, the ADTO is only a transfer object
 * and this class extracts information, simplifies/generalises it and adds it into
 * the ADTO so the web app has a simple API to work with and doesn't need to worry
 * about deletion policy internals.
 *
 * For example, forecasting how many incidents will be scheduled for deletion
 * today or in the next week with the advanced config requires a little work on
 * the PSS app, but once calculated can be added into a simple integer field on the ADTO.
 *
 * In addition, as deletion policy keys match Incident and Media Categories and
 * Custom Field names, labels for these fields can be added into the ADTO so that
 * no further lookups are needed by the app.
 */
public class DeletionPolicyLogicAdtoFieldHelper {
    private static final Log LOG = Log.makeLog();
    private final Logic logic;

    public DeletionPolicyLogicAdtoFieldHelper(Logic logic) {
        this.logic = logic;
    }

    /**
     * Generate any human readable Display Names for fields and values if they
     * exist on the deletion policy. Applied and added into the ADTO. Avoids the
     * webapp needing to retrieve a HashMap of all Custom Field entries in order
     * to "look up" the labels/values.
     *
     * @param policy The current configuration
     * @param adto The ADTO which will be sent to the webapp.
     */
    void addInCustomFieldDisplayNames(DeletionPolicy policy, DeletionPolicySettingsAdto adto) {
        CFLocale locale = CFLocale.fromServerLocale(logic.getSettings().getServerLocale());
        setIncidentDisplayNames(policy, adto, locale);
        setMediaDisplayNames(policy, adto, locale);

    }

    private void setIncidentDisplayNames(DeletionPolicy policy, DeletionPolicySettingsAdto adto, CFLocale locale) {
        // Only custom fields whose names are keys of the default category map get labels. Fields
        // not used by the policy are skipped.
        List<CustomField> incidentFields = getApplicableCustomFieldsForCategory(CustomFieldFamily.INCIDENT_ALL, policy.getIncidentCategoryDefaultDeletionPolicies().keySet());
        updateLabelMaps(adto.incident.categoryDisplayNames, adto.incident.categoryValueDisplayNames, locale, incidentFields);

    }

    private void setMediaDisplayNames(DeletionPolicy policy, DeletionPolicySettingsAdto adto, CFLocale locale) {
        List<CustomField> mediaFields = getApplicableCustomFieldsForCategory(CustomFieldFamily.MEDIA, policy.getMediaCategoryDefaultDeletionPolicies().keySet());
        updateLabelMaps(adto.media.categoryDisplayNames, adto.media.categoryValueDisplayNames, locale, mediaFields);
    }

    private List<CustomField> getApplicableCustomFieldsForCategory(CustomFieldFamily family, Set<String> fieldNamesToFind) {
        // Each call fetches the current custom fields for the family, so the labels reflect the
        // latest configuration.
        return logic.customFieldsLogic().getCustomFields(family, false)
                    .stream()
                    .filter(customField -> fieldNamesToFind.contains(customField.getName()))
                    .toList();
    }

    /**
     * Writes into the maps on the ADTO in place. The maps must already exist before this is
     * called.
     */
    private void updateLabelMaps(Map<String, String> categoryDisplayNames, Map<String, Map<String, String>> categoryValueDisplayNames, CFLocale locale, List<CustomField> mediaFields) {
        // Add all custom fields display names where they have been customised for the locale
        streamThroughAndAddFieldNameLabels(categoryDisplayNames, locale, mediaFields);

        // Some fields may not have List values, those get no value labels
        mediaFields.stream()
                   .filter(customField -> !Optional.ofNullable(customField.getListValues())
                                                   .orElse(Collections.emptyList()).isEmpty())
                   .forEach(field -> addValueLabelsIntoAdto(categoryValueDisplayNames, locale, field));
     }

    private void streamThroughAndAddFieldNameLabels(Map<String, String> displayLabels, CFLocale locale, List<CustomField> fields) {
        fields.stream()
              .filter(customField -> {
                  String label = customField.getLabel(locale);
                  return StringUtil.isNotEmpty(label) && !label.equals(customField.getName());
              })
              .forEach(customField -> displayLabels.put(customField.getName(), customField.getLabel(locale)));
    }

    private void addValueLabelsIntoAdto(Map<String, Map<String, String>> adtoField, CFLocale locale, CustomField field) {
        // Add the relevant map elements to store the value display names into the ADTO
        adtoField.put(field.getName(), new HashMap<>());
        // Add into the map according to the values
        field.getListValues().forEach(value -> {
            String display = field.getConfig().getValueLabel(value, locale);
            // As with field names, a value is mapped only when its label is non-empty and differs
            // from the raw value.
            if ( StringUtil.isNotEmpty(display) && !value.equals(display)) {
               adtoField.get(field.getName()).put(value, display);
           }
        });
    }


    /**
     * Small helper holding forecasting results for how many incidents
     * might be deleted by the advanced config deletion rule.
     * Can later be applied to add these in to the ADTO defining the deletion policy in
     * order to send the forecast counts to the UI
     * @param autoDeleteField The selected computed field
     * @param deleteNow Number that will be deleted right now
     * @param delete7Days Number that will be deleted within the next 7 days
     */
    record Forecast(Optional<CustomFieldAdto> autoDeleteField, int deleteNow, int delete7Days) {
        void applyAdvancedConfigEstimation(DeletionPolicySettingsAdto adto) {
            // The auto-delete field is set only when present. The counts are always written,
            // including the 0/0 fallback.
            autoDeleteField.ifPresent(computedIncidentAutoDelete -> adto.autoDeleteIncidentsAutoDeleteField = computedIncidentAutoDelete);
            adto.autoDeleteIncidentsForecast0 = deleteNow;
            adto.autoDeleteIncidentsForecast7 = delete7Days;
        }
    }


    /**
     * Executes the forecast calculation for the ADV policy configuration step
     * We identify the configured auto delete computed field (if the config is set
     * to "advanced_config") and run the strategy method. We run using nDaysFuture
     * set to 0 and 7 (the latter is used to identify what the numbers would be in
     * 7 days if no new Incidents were added).
     *
     * @param policy The policy to apply these forecast calculations to
     * @param visit The visit used when creating the computed field's ADTO
     * @param locale The current locale
     * @return The Forecast we have identified
     */
    Forecast forecastNowAndThenFor(DeletionPolicy policy, PssVisit visit, CFLocale locale) {
        CustomFieldSet customFieldSet = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);

        IncidentDeletionPolicy.ConfigurationType type = policy.getIncidentRetentionConfigurationType();
        CustomFieldAdto autoDeleteIncidentField = null;
        // Other configuration types run the count without any auto-delete field, so the Forecast's
        // field stays empty.
        if ( type.equals(IncidentDeletionPolicy.ConfigurationType.advanced_config) ) {
            // Need to make sure advanced config is actually possible with the list of custom Fields
            CustomComputedAutoDeleteField autoDeleteField = customFieldSet.findComputedAutoDeleteField();
            // Without a computed auto-delete field, the advanced forecast cannot run, so zero
            // counts are returned and the query is skipped.
            if ( autoDeleteField == null ) {
                LOG.error(" Configured to use advanced_config for incident deletion, but no auto delete field found");
                return new Forecast(Optional.empty(), 0, 0);
            } else {
                autoDeleteIncidentField = CustomFieldAdto.create(autoDeleteField, visit, null, locale, true );
            }
        }

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // The same finder and the same read-only context serve both counts, so both runs see
            // the same data.
            IncidentDeletionFinder deleteMethod = new IncidentFindForAutoDeleteFactory(logic.getServerBundle()).getFindMethod(type);
            // The two parameter sets differ only in the days-ahead value: 0 for now and 7 for a
            // week ahead. The result is the count for each.
            IncidentFindForAutoDeleteFactory.FindDeleteParams rightNow = new IncidentFindForAutoDeleteFactory.FindDeleteParams(ctxt, customFieldSet, 50, null, true, 0, List.of());
            int  next0DaysDeleteCount = deleteMethod.findIncidentsToDelete(policy, rightNow).size();
            IncidentFindForAutoDeleteFactory.FindDeleteParams next7days = new IncidentFindForAutoDeleteFactory.FindDeleteParams(ctxt, customFieldSet, 50, null, true, 7, List.of());
            int next7DaysDeleteCount = deleteMethod.findIncidentsToDelete(policy, next7days).size();
            return new Forecast(Optional.ofNullable(autoDeleteIncidentField), next0DaysDeleteCount, next7DaysDeleteCount);
        }
    }

}
