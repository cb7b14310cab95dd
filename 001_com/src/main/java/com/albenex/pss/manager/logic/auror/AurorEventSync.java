/*
 * Copies the enabled event types from Auror into the values of the incident enumeration custom
 * field named in the init settings, and creates that field when it does not exist yet. Only the
 * first export profile's Auror config is used. The work is chained through callbacks: a session is
 * obtained, the event configuration is fetched with it, and the session callback then blocks on a
 * CompletableFuture until the field is saved or the step fails, then closes the session. Failures
 * are logged rather than thrown.
 */
package com.albenex.pss.manager.logic.auror;

import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileAurorConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Class to sync the Auror event types with the PSS Event Type field.
 */
public class AurorEventSync {

    private final static Log LOG = Log.makeLog();

    private final Logic logic;

    public AurorEventSync(Logic logic) {
        this.logic = logic;
    }

    public void resyncEventTypes() {
        LOG.info("Syncing Auror event types");

        List<ExportProfile> profiles = logic.aurorLogic().getExportProfiles();
        if (profiles.isEmpty()) {
            LOG.warn("No Auror export profiles found. Can't sync.");
            return;
        }
        ExportProfileAurorConfig config = profiles.get(0).asAurorConfig();
        // A null config ends the sync before any session is opened.
        if (config == null) {
            LOG.warn("Auror export profile has no config. Can't sync.");
            return;
        }

        // Identifier of the custom field to fill; it is read once, before the callbacks run.
        var eventTypeIdentifier = logic.getInitSettings().getAurorEventTypeFieldIdentifier();

        logic.aurorLogic().getSession(false, null, config, sessionRes -> {
            if (sessionRes.failed()) {
                LOG.error(sessionRes.cause(), "Failed to get session for event type sync: %s", sessionRes.cause().getMessage());
                return;
            }

            var session = sessionRes.result();
            // Completed by the configuration callback on its failure, success and error paths; the
            // get below waits for it.
            var future = new CompletableFuture<Void>();

            logic.aurorLogic().getEventConfiguration(session, res -> {
                if (res.failed()) {
                    LOG.error(res.cause(), "Failed to get event configuration: %s", res.cause().getMessage());
                    future.completeExceptionally(res.cause());
                    return;
                }

                try {
                    var eventConfig = res.result();

                    // Each enabled event type becomes one value built from et.value and et.name,
                    // with the name also used as the English text.
                    List<CustomFieldConfig.CustomFieldValueConfig> latestValues = eventConfig.enabledEventTypes.stream()
                            .map(et -> new CustomFieldConfig.CustomFieldValueConfig(et.value, et.name, Map.of("en", et.name), false))
                            .toList();

                    var newField = false;
                    // Searched among all incident fields as an enumeration with the configured
                    // identifier; null means it must be created.
                    var customField = logic.customFieldsLogic().getCustomField(CustomFieldFamily.INCIDENT_ALL, CustomField.CustomFieldValueType.ENUMERATION, eventTypeIdentifier);
                    if (customField == null) {
                        newField = true;
                        // A new user-defined incident enumeration field labelled Event Type; it
                        // gets an empty config next, because the values are written into that
                        // config below.
                        customField = CustomFields.createField(
                                CustomField.CustomFieldFieldType.USER_DEFINED,
                                CustomField.CustomFieldPurpose.INCIDENT,
                                CustomField.CustomFieldValueType.ENUMERATION,
                                eventTypeIdentifier,
                                "Event Type",
                                0,
                                true,
                                null,
                                null,
                                0,
                                0,
                                0,
                                CustomField.FieldColumnWidth.MEDIUM,
                                false,
                                false,
                                null,
                                null
                        );

                        var newConfig = new CustomFieldConfig();
                        newConfig.labels = Map.of("en", "Event Type");
                        customField.setConfig(newConfig);
                    }

                    // The full list replaces the earlier values, so an event type no longer
                    // enabled in Auror drops out of the field.
                    customField.getConfig().values = latestValues;
                    // A new field is saved under INCIDENT_ALL; an existing one is updated in
                    // place.
                    if (newField) {
                        logic.customFieldsLogic().saveCustomField(customField, CustomFieldFamily.INCIDENT_ALL);
                    } else {
                        logic.customFieldsLogic().updateCustomField(customField);
                    }

                    future.complete(null);
                } catch (Throwable e) {
                    LOG.error(e, "Failed to sync Auror event types: %s", e.getMessage());
                    future.completeExceptionally(e);
                }

            });

            try {
                // A failure completed into the future surfaces here as an exception and is only
                // logged as a warning.
                future.get(); //blocking
                LOG.info("Auror Event types synced");
            } catch (Throwable e) {
                LOG.warn("Failed to update Auror event types: %s", e.getMessage());
            } finally {
                // Closed after the wait whether the sync succeeded or failed.
                session.close();
            }
        });
    }
}
