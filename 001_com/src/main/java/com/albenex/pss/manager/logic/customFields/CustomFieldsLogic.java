/*
 * Keeps an in-memory snapshot of custom field definitions for each field family, built from the
 * database, and answers field lookups from that snapshot. The constructor first makes sure the
 * built-in incident clip and media fields exist and applies one-off media field migrations, each
 * guarded by an installation flag. It then builds the snapshots and only after that registers a
 * configuration listener. Save and update methods write through a Hibernate thread context and
 * register a commit callback that rebuilds the snapshots and broadcasts a customFieldsUpdated
 * change. Parsed thumbnail expressions are cached per media type, and the cache is discarded
 * whenever the snapshots are rebuilt or thumbnail settings change.
 */
package com.albenex.pss.manager.logic.customFields;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener.ConfigChangeListener;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.hibernate.HibernateContext.SuspendedHibernateContext;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.incident.ExpressionParser.ProcessType;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.metadata.CustomFieldMetadata;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DockControllerSettings;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.LongTask.LongTaskListener;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.SettingsController.SettingsUpdateLock;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomDateField;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldCardinality;
import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldFieldType;
import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldPurpose;
import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldValueType;
import com.albenex.pss.manager.model.custom_fields.CustomField.FieldColumnWidth;
import com.albenex.pss.manager.model.custom_fields.CustomField.FieldPermGroup;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig.CustomFieldValueConfig;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.model.custom_fields.CustomTimestampField;
import com.albenex.pss.manager.model.custom_fields.CustomUrlField;
import com.albenex.pss.manager.model.custom_fields.xml.CustomFieldExportTask;
import com.albenex.pss.manager.model.custom_fields.xml.CustomFieldImportTask;
import com.albenex.pss.manager.webserver.api.CustomFieldResourceUtil;
import com.albenex.pss.manager.webserver.api.dto.DockControllerSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.ReasonAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

/**
 * Business logic for working with custom fields.
 */
public class CustomFieldsLogic extends BaseLogic {
    /**
     * Shared logger, used here for thumbnail expression parse failures and for media tags with no
     * matching field.
     */
    static final Log LOG = Log.makeLog();

    public static final boolean EVENT_CATEGORY_MANDATORY = true;

    /**
     * Field names that stay visible in the details summary when resetDetailsSummaryToDefault finds
     * a summary nobody has customised. Every other field in the list passed to that method gets
     * showInSummary set to false.
     */
    public static final List<String> DEFAULT_DETAILED_SUMMARY_LAYOUT = List.of(
            "media_duration",
            "media_operator",
            "media_owner",
            "media_origin"
            );

    /**
     * Default table column orders, keyed by column size. resetTableSummaryToDefault compares each
     * list, in order, with the field names sorted by the matching order index. The keys must be
     * exactly the literals "NARROW", "MEDIUM" and "WIDE" that it tests. The MEDIUM and WIDE lists
     * are identical.
     */
    public static final Map<String, List<String>> DEFAULT_TABLE_SUMMARY_LAYOUT = Map.ofEntries(
            new AbstractMap.SimpleEntry<>("NARROW", List.of("media_status", "media_start_time", "media_duration")),
            new AbstractMap.SimpleEntry<>("MEDIUM", List.of("media_status", "media_start_time", "media_duration", "media_operator", "media_origin")),
            new AbstractMap.SimpleEntry<>("WIDE", List.of("media_status", "media_start_time", "media_duration", "media_operator", "media_origin"))
            );

    /**
     * Field types that isFieldAllowedInSummary rejects.
     */
    private static final List<CustomField.CustomFieldFieldType> FIELD_TYPES_EXCLUDED_FROM_SUMMARY = List.of(
            CustomField.CustomFieldFieldType.MEDIA_SCHEDULED_DELETION,
            CustomField.CustomFieldFieldType.MEDIA_VERIFICATION,
            CustomField.CustomFieldFieldType.MEDIA_SIGNATURE
            );

    /**
     * Snapshot map, one CustomFieldSet per family. rebuildFieldSets never mutates it: it swaps in
     * a new map, so a reader holding the old map keeps a consistent view.
     */
    private ConcurrentMap<CustomFieldFamily, CustomFieldSet> fieldSets = new ConcurrentHashMap<>();
    /**
     * Lazily filled cache. To invalidate it, the code assigns a new empty map instead of clearing
     * this one, so a lookup that is already synchronised on the old instance finishes undisturbed.
     */
    private Map<VideoFileMediaType, Expression> thumbnailExpressions = new HashMap<>();
    /**
     * Kept so shutdown can unregister the same instance that the constructor registered.
     */
    private final ConfigChangeListener listener;

    /**
     * Serialises the re-check-and-create step in findOrCreateCustomField, so two threads that both
     * miss the same field do not each insert a copy.
     */
    private final Object newFieldMutex = new Object();

    /**
     * Order matters here. The built-in fields must be written before rebuildFieldSets reads the
     * database, and the listener is added last, so no callback can run before fieldSets is filled.
     */
    public CustomFieldsLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
        populateIncidentClipCustomFields();
        populateMediaPropertyCustomFields();
        rebuildFieldSets();
        listener = new ConfigChangeListener() {
            @Override
            public void configurationChanged(ConfigChangeInfo changes) {
                // A site settings change can alter what rebuildFieldSets produces, for example the
                // connect-to-server flag passed to every set. The sets are rebuilt and the change
                // is re-broadcast as a custom field update. When both flags are set, only this
                // branch runs, but rebuildFieldSets also empties the thumbnail cache, so nothing
                // is lost.
                if (changes.vdsSiteSettingsUpdated) {
                    rebuildFieldSets();
                    ConfigChangeInfo cci = new ConfigChangeInfo();
                    cci.customFieldsUpdated = true;
                    listeners.fireConfigurationChanged(cci);
                } else if (changes.thumbnailExpressionsUpdated) {
                    // Dropping the cache makes the next getThumbnailExpression call parse the
                    // updated setting again.
                    thumbnailExpressions = new HashMap<>();
                }
            }
        };
        listeners.addServerListener(listener);
    }

    /**
     * Unregisters the listener that the constructor added. Afterwards, settings changes no longer
     * trigger rebuilds.
     */
    public void shutdown() {
        listeners.removeServerListener(listener);
    }

    /**
     * Returns null only for a family with no entry. Once the constructor has run, every
     * CustomFieldFamily value has one.
     */
    public CustomFieldSet getFieldSet(CustomFieldFamily family) {
        return fieldSets.get(family);
    }

    /**
     * Builds a complete replacement map in a local variable, with one entry per family value. Each
     * entry combines the fields loaded for that family, the inverted connect-to-server setting,
     * the licence check and the server locale. The map is then published in a single assignment.
     */
    public void rebuildFieldSets() {
        ConcurrentMap<CustomFieldFamily, CustomFieldSet> fieldSets = new ConcurrentHashMap<>();
        // The server locale is resolved once and shared by every family's set.
        CFLocale locale = CFLocale.fromServerLocale(logic.getSettings().getServerLocale());
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            for (CustomFieldFamily family : CustomFieldFamily.values()) {
                List<CustomField> fields = ctxt.db.customFields.find(true, true, family);
                fieldSets.put(family, new CustomFieldSetImpl(
                        family,
                        !logic.getSettings().getVdsConnectToServer(),
                        fields,
                        isFamilyLicensed(family),
                        locale
                        ));
            }
        }
        // Published only after the loop, so getFieldSet never sees a partly filled map.
        this.fieldSets = fieldSets;
        // Cached thumbnail expressions were parsed against the previous MEDIA set, so they are
        // dropped here.
        thumbnailExpressions = new HashMap<>();
    }

    /**
     * MEDIA depends on the optional media-properties feature, CC_VAULT is never licensed, and
     * every other family always is.
     */
    private boolean isFamilyLicensed(CustomFieldFamily family) {
        switch (family) {
        case MEDIA:
            return PssOptionalFeature.hasMediaProps();
        case CC_VAULT:
            return false;
        default:
            return true;
        }
    }

    /**
     * Read from the database on every call. Unlike fields, validators are not held in a snapshot.
     */
    public List<CustomFieldValidator> getCustomFieldValidators() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.customFieldValidators.find(true);
        }
    }

    /**
     * Chooses the list with or without deleted fields, then passes each element through
     * ObjectUtil.serialisedCopy. The result is a new list from Collectors.toList, so removing
     * entries from it, as deleteCustomField does, leaves the snapshot's own list unchanged.
     */
    public List<CustomField> getCustomFields(CustomFieldFamily fieldFamily, boolean includeDeleted) {
        CustomFieldSet cfs = getFieldSet(fieldFamily);
        List<CustomField> fields = includeDeleted
                ? cfs.getFieldsIncludingDeleted()
                : cfs.getVisibleFields();
        return fields.stream().map(ObjectUtil::serialisedCopy).collect(Collectors.toList());
    }

    /**
     * Served from the current snapshot of the given family, without a database read.
     */
    public CustomField getCustomField(CustomFieldFamily fieldFamily, long id) {
        CustomFieldSet cfs = getFieldSet(fieldFamily);
        return cfs.getById(id);
    }

    /**
     * Matches on both name and value type through the set's findCompatibleField.
     */
    public CustomField getCustomField(CustomFieldFamily fieldFamily, CustomFieldValueType type, String name) {
        CustomFieldSet cfs = getFieldSet(fieldFamily);
        return cfs.findCompatibleField(name, type);
    }

    /**
     * Returns the first visible MEDIA field flagged as the event category, or null when none is
     * flagged.
     */
    public CustomField getEventCategory() {
        return getFieldSet(CustomFieldFamily.MEDIA)
                .getVisibleFields().stream()
                .filter(f -> f.getIsEventCategory())
                .findFirst().orElse(null);
    }

    /**
     * Attempts to initialise the Incident Label from the incident custom fields
     * if it is not already set up.
     *
     * @see InstallationFlags#setInitialisedIncidentLabelField
     */
    public void populateIncidentLabelField() {
        // Runs its body only until the installation flag is set. Passing null to
        // findIncidentLabelField accepts the first suitable visible INCIDENT_ALL field whatever
        // its name. The settings write is deferred to onCommit, so it only happens together with
        // the committed flag.
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            if (!installationFlags.isInitialisedIncidentLabelField()) {
                CustomField cf = findIncidentLabelField(null);
                if (cf != null) {
                    ctxt.onCommit(() -> {
                        try (SettingsUpdateLock lockedSettings = logic.getSettings().lockForUpdate()) {
                            lockedSettings.getNew().setIncidentLabelField(cf.getName());
                            logic.settingsLogic().updateSettings(lockedSettings, AuditSession.SYSTEM);
                        }
                    });
                }
                // The flag is set even when no suitable field was found, so later calls never try
                // again.
                installationFlags.setInitialisedIncidentLabelField(true);
            }
            // Commits on every path, so a newly set flag is persisted even when there was nothing
            // to assign.
            ctxt.commit();
        }
    }

    /**
     * Returns null when no label field is configured. Otherwise it returns the named field only if
     * that field is still visible and passes isSuitableIncidentLabelField, and null if not.
     */
    public CustomField getIncidentLabelField() {
        String identifier = getLogic().settingsLogic().getSettings().getIncidentLabelField();
        if (identifier == null) {
            return null;
        }
        return findIncidentLabelField(identifier);
    }

    /**
     * A null identifier matches any name, and the first suitable field in the visible order wins.
     * A non-null identifier must match the name exactly.
     */
    public CustomField findIncidentLabelField(String identifier) {
        return getFieldSet(CustomFieldFamily.INCIDENT_ALL)
                .getVisibleFields().stream()
                .filter(f -> identifier == null || identifier.equals(f.getName()))
                .filter(CustomFields::isSuitableIncidentLabelField)
                .findFirst().orElse(null);
    }

    /**
     * Returns null when no offload defaults identifier is configured. findOffloadDefaultsField is
     * only reached with a non-null identifier.
     */
    public CustomField getOffloadDefaultsField() {
        String identifier = getLogic().settingsLogic().getSettings().getOffloadDefaultsIdentifier();
        if (identifier == null) {
            return null;
        }
        return findOffloadDefaultsField(identifier);
    }

    /**
     * The identifier must not be null, because identifier.equals would throw. The field must be a
     * visible MEDIA field with that exact name that also passes isSuitableOffloadDefaultsField.
     */
    public CustomField findOffloadDefaultsField(String identifier) {
        return getFieldSet(CustomFieldFamily.MEDIA)
                .getVisibleFields().stream()
                .filter(f -> identifier.equals(f.getName()))
                .filter(CustomFields::isSuitableOffloadDefaultsField)
                .findFirst().orElse(null);
    }

    /**
     * Double-checked creation. The first lookup takes no lock. The second runs under newFieldMutex
     * and sees any field that another thread created meanwhile, because saveCustomField's commit
     * callback rebuilds fieldSets before that thread releases the lock.
     */
    public CustomField findOrCreateCustomField(CustomFieldFamily fieldFamily, CustomFieldMetadata customFieldMetadata) {
        CustomField customField = getCustomField(fieldFamily, customFieldMetadata.getType(), customFieldMetadata.getName());
        if (customField == null) {
            synchronized (newFieldMutex) {
                // The enclosing Hibernate context is suspended while the field is re-checked and
                // saved, and try-with-resources restores it on exit.
                try (SuspendedHibernateContext restore = HibernateContext.suspendEnclosingContext()) {
                    // check once again under lock
                    customField = getCustomField(fieldFamily, customFieldMetadata.getType(), customFieldMetadata.getName());
                    if (customField == null) {
                        customField = create(customFieldMetadata);
                        saveCustomField(customField, fieldFamily);
                    }
                }
            }
        }
        return customField;
    }

    /**
     * Builds an unsaved field of the class that matches the metadata's value type and copies the
     * metadata's settings onto it. Mandatory is always false. A null default value stays null, and
     * a non-null default is read out of the Variant in the form each type expects.
     */
    private CustomField create(CustomFieldMetadata customFieldMetadata) {
        boolean mandatory = false;
        int timeout = customFieldMetadata.getTimeout();
        // Placeholder only: saveCustomField overwrites it before the first save.
        int index = -1; // allocated when the field is saved
        CustomFieldFieldType fieldType = customFieldMetadata.getFieldType();
        CustomFieldPurpose purpose = customFieldMetadata.getPurpose();
        String name = customFieldMetadata.getName();
        String displayName = customFieldMetadata.getDisplayName();

        int orderIndexSmall = customFieldMetadata.getOrderIndexSmall();
        int orderIndexMedium = customFieldMetadata.getOrderIndexMedium();
        int orderIndexWide = customFieldMetadata.getOrderIndexWide();
        FieldColumnWidth columnWidth = customFieldMetadata.getColumnWidth();
        boolean genericSearchable = customFieldMetadata.getGenericSearchable();
        boolean showSearchField = customFieldMetadata.getShowSearchField();

        boolean showInSummary = customFieldMetadata.getShowInSummary();
        boolean alwaysShow = customFieldMetadata.getAlwaysShow();
        boolean showInIncidentEditor = customFieldMetadata.getShowInIncidentEditor();
        boolean showInTranscriptEditor = customFieldMetadata.getShowInTranscriptEditor();
        Variant defVal = customFieldMetadata.getDefaultValue();
        CustomField customField;
        switch (customFieldMetadata.getType()) {
        case TEXT:
            customField = new CustomTextField(
                    fieldType, purpose, name, index, mandatory, timeout,
                    customFieldMetadata.getNumLines(), customFieldMetadata.getMaxLength(),
                    defVal == null ? null : defVal.getText(),
                    orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth
                    );
            break;
        case DATE:
            customField = new CustomDateField(
                    fieldType, purpose, name, index, mandatory, timeout,
                    customFieldMetadata.isSearchedByRange(),
                    defVal == null ? null : defVal.getDate(),
                    orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth
                    );
            break;
        case TIMESTAMP:
            customField = new CustomTimestampField(
                    fieldType, purpose, name, index, mandatory, timeout,
                    defVal == null ? null : defVal.getTimestamp(),
                            orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth
                    );
            break;
        case BOOL:
            customField = new CustomBoolField(
                    fieldType, purpose, name, index, mandatory, timeout,
                    defVal == null ? null : defVal.getBool(),
                    orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth
                    );
            break;
        // The enumeration constructor receives null for its list config, so the config from the
        // metadata is applied afterwards.
        case ENUMERATION:
            customField = new CustomEnumerationField(
                    fieldType, purpose, name, index, mandatory, timeout,
                    defVal == null ? null : defVal.getText(),
                    orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth, null
                    );
            // copy over the list config from the metadata
            customField.setListConfig(customFieldMetadata.getListConfig());
            break;
        case URL:
            customField = new CustomUrlField(
                    fieldType, purpose, name, index, mandatory, timeout,
                    defVal == null ? null : defVal.getText(),
                    orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth
                    );
            break;
        case TAG_LIST:
            // Tag list fields take neither a mandatory flag nor a default value, so those metadata
            // values are not used for this type.
            customField = new CustomTagListField(
                    fieldType, purpose, name, index, timeout,
                    orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth, null
                    );
            // copy over the list config from the metadata
            customField.setListConfig(customFieldMetadata.getListConfig());
            break;
        // The default value is converted to a String array through Variant.getAs before it reaches
        // the constructor.
        case TEXT_LIST:
            customField = new CustomTextListField(
                    fieldType, purpose, name,
                    customFieldMetadata.getMaxLength(), customFieldMetadata.getMaxItems(),
                    index, mandatory, timeout,
                    defVal == null ? null : (String[]) Variant.getAs(CustomFieldValueType.TEXT_LIST, defVal),
                    orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth
                    );
            break;
        // Any value type without a case above fails here, before anything is saved.
        default:
            throw new UnsupportedOperationException("unsupported Custom field type : " + customFieldMetadata.getType());
        }
        // new fields start out deleted
        customField.setDeleted(true);
        // The display and search flags from the metadata are applied after construction, because
        // the constructors do not take them.
        customField.setGenericSearchable(genericSearchable);
        customField.setShowSearchField(showSearchField);
        customField.setShowInSummary(showInSummary);
        customField.setAlwaysShow(alwaysShow);
        customField.setShowInIncidentEditor(showInIncidentEditor);
        customField.setShowInTranscriptEditor(showInTranscriptEditor);
        customField.setDisplayName(displayName);
        return customField;
    }

    /**
     * The index is the number of fields in the family's snapshot, deleted ones included, plus one.
     * For example, 12 existing fields give index 13. The snapshot is only refreshed in the commit
     * callback, so the count covers fields committed before this call.
     */
    public void saveCustomField(CustomField customField, CustomFieldFamily fieldFamily) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            CustomFieldSet fieldSet = fieldSets.get(fieldFamily);
            int index = fieldSet.getFieldsIncludingDeleted().size()+ 1;
            customField.setIndex(index);
            ctxt.db.customFields.save(customField);
            // Registered to run on commit: it rebuilds every family's set and notifies listeners,
            // so getFieldSet reflects the save afterwards.
            ctxt.onCommit(() -> {
                rebuildFieldSets();
                ConfigChangeInfo changes = new ConfigChangeInfo();
                changes.customFieldsUpdated = true;
                listeners.fireConfigurationChanged(changes);
            });
            ctxt.commit();
        }
    }

    /**
     * Persists the changes to an existing field, then rebuilds the snapshots and notifies
     * listeners on commit, the same way saveCustomField does.
     */
    public void updateCustomField(CustomField customField) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.customFields.update(customField);
            ctxt.onCommit(() -> {
                rebuildFieldSets();
                ConfigChangeInfo changes = new ConfigChangeInfo();
                changes.customFieldsUpdated = true;
                listeners.fireConfigurationChanged(changes);
            });
            ctxt.commit();
        }
    }

    /**
     * The list is handed to updateAll as the family's full set of fields. deleteCustomField relies
     * on this by passing every field except the one being deleted.
     */
    public void updateCustomFields(
            CustomFieldFamily fieldFamily,
            List<CustomField> customFields,
            List<CustomFieldValidator> validators
            ) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            // Validators are written in the same transaction as the fields. This is skipped for
            // CC_VAULT or when validators is null, and in those cases only the fields are updated.
            if (fieldFamily != CustomFieldFamily.CC_VAULT && validators != null) {
                ctxt.db.customFieldValidators.updateAll(validators, customFields);
            }
            ctxt.db.customFields.updateAll(fieldFamily, customFields);
            ctxt.onCommit(() -> {
                rebuildFieldSets();
                ConfigChangeInfo changes = new ConfigChangeInfo();
                changes.customFieldsUpdated = true;
                listeners.fireConfigurationChanged(changes);
            });
            ctxt.commit();
        }
    }

    /**
     * The listener receives the task before it runs, so it can follow its progress. The task runs
     * on the calling thread, so this method returns only after the import, or the dry run, has
     * finished.
     */
    public void importCustomFields(
            CustomFieldFamily fieldFamily,
            String data, boolean preserveUnknownFields,
            LongTaskListener taskListener,
            AuditSession auditSession,
            boolean dryRun,
            boolean confirmDelete
            ) {
        CustomFieldImportTask task = new CustomFieldImportTask(
                fieldFamily, logic, data, preserveUnknownFields, auditSession, dryRun, confirmDelete
                );
        if (taskListener != null) {
            taskListener.setLongTask(task);
        }
        task.run();
    }

    public String exportCustomFields(AuditSession auditSession, boolean includeDeleted, CustomFieldFamily fieldFamily) {
        return exportCustomFields(auditSession, includeDeleted, fieldFamily, 18);
    }

    public String exportCustomFields(
            AuditSession auditSession,
            boolean includeDeleted,
            CustomFieldFamily fieldFamily,
            int compatVersion
            ) {
        // Runs the export on the calling thread and returns the text it produces.
        return new CustomFieldExportTask(logic, auditSession, includeDeleted, fieldFamily, compatVersion).execute();
    }

    /**
     * The field is read into a local once, and that map instance is both locked and filled. A
     * concurrent reset therefore swaps in a new map without blocking on this lookup. A failed
     * parse stores null, which get cannot tell apart from absence, so the parse is attempted again
     * on the next call.
     */
    public Expression getThumbnailExpression(VideoFileMediaType mediaType) {
        Map<VideoFileMediaType, Expression> emap = thumbnailExpressions;
        synchronized (emap) {
            Expression e = emap.get(mediaType);
            if (e == null) {
                e = generateThumbnailExpression(mediaType);
                emap.put(mediaType, e);
            }
            return e;
        }
    }

    /**
     * Parses the media-type-specific setting against the current MEDIA snapshot. A parse error is
     * logged with the expression text, and null is returned instead of throwing.
     */
    private Expression generateThumbnailExpression(VideoFileMediaType mediaType) {
        String exprString = logic.getSettings().getThumbnailExpression(mediaType);
        CustomFieldSet fieldSet = fieldSets.get(CustomFieldFamily.MEDIA);
        try {
            return ExpressionParser.parse(
                    exprString, fieldSet,
                    // thumbnail expression is stored in server settings so can't be filtered by language
                    r -> true,
                    ProcessType.MEDIA_COMPUTED_FIELD_DISPLAY_TEXT,
                    null
                    );
        } catch (ExpressionException e) {
            LOG.error(e, "Failed to parse thumbnail expression '%s'", exprString);
            return null;
        }
    }

    /**
     * The result is delivered only through the callback. For each visible field of the given
     * family, it looks up a CC_VAULT field with the same name and calls
     * fieldMapping.map(familyField, vaultField) when one exists. Fields without a vault
     * counterpart are skipped.
     */
    public void getVaultFieldMappings(CustomFieldFamily family, FieldMapping fieldMapping) {
        CustomFieldSet vaultFields = getFieldSet(CustomFieldFamily.CC_VAULT);
        this.getCustomFields(family, false)
                .forEach((incidentField) -> {
                    CustomField vaultField = vaultFields.findField(incidentField.getName(), true);
                    if (vaultField != null) {
                        fieldMapping.map(incidentField, vaultField);
                    }
                    });
    }

    /**
     * The cache is keyed by the metadata object, so repeated references within one import resolve
     * to the same field without another lookup or creation.
     */
    public CustomField importCustomFieldMetadata(
            CustomFieldMetadata customFieldMetadata,
            MetadataImportCache importCache,
            CustomFieldFamily family
            ) {
        CustomField customField = importCache.customFieldMap.get(customFieldMetadata);
        if (customField == null) {
            customField = findOrCreateCustomField(family, customFieldMetadata);
            importCache.customFieldMap.put(customFieldMetadata, customField);
        }
        assert customField != null;
        return customField;
    }

    /**
     * Callback for getVaultFieldMappings: left is the field from the requested family, right is
     * the matching CC_VAULT field.
     */
    public interface FieldMapping {
        void map(CustomField left, CustomField right);
    }

    /**
     * Refuses singleton fields and any field that another field's conditions refer to; both checks
     * throw before anything is written. Deletion itself is done by rewriting the family's full
     * list without this field. Removal relies on CustomField.equals and removes only the first
     * equal element.
     */
    public void deleteCustomField(CustomField fieldToDelete) throws CustomFieldRequestException {
        if (fieldToDelete.getFieldCardinality() == CustomFieldCardinality.SINGLETON) {
            throw CustomFieldRequestException.of("Cannot delete field of type %s", fieldToDelete.getFieldType());
        }
        List<CustomField> dependants = findConditionalDependants(fieldToDelete);
        if (!dependants.isEmpty()) {
            String depList = dependants.stream().map(CustomField::getName).collect(Collectors.joining(","));
            throw CustomFieldRequestException.of(
                    "Cannot delete field with dependants: field=%s, dependants=%s",
                    fieldToDelete.getName(), depList
                    );
        }
        // The family is the first CustomFieldFamily value, in declaration order, whose matches
        // accepts the field's purpose, and it is null if none does.
        CustomFieldFamily fieldFamily = getFamily(fieldToDelete);
        List<CustomField> fieldsAll = getCustomFields(fieldFamily, true);
        fieldsAll.remove(fieldToDelete);
        updateCustomFields(fieldFamily, fieldsAll, getCustomFieldValidators());
    }

    public CustomFieldFamily getFamily(CustomField field) {
        return Arrays.stream(CustomFieldFamily.values())
                .filter(f -> f.matches(field.getPurpose()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Scans every field of the same family, deleted ones included, and returns those with at least
     * one condition whose field equals the given field. An empty result means the field can be
     * deleted.
     */
    private List<CustomField> findConditionalDependants(CustomField field) {
        return getCustomFields(getFamily(field), true)
                .stream()
                .filter(f -> f.getConditions().stream()
                        .anyMatch(c -> field.equals(c.getField())))
                .collect(Collectors.toList());
    }

    /**
     * Checked exception for rejected requests; the message is formatted once, on construction.
     */
    public static class CustomFieldRequestException extends Exception {
        private static final long serialVersionUID = 3725815756539020538L;
        public CustomFieldRequestException(String msg) {
            super(msg);
        }
        /**
         * Formats msg with args through StringUtil.f and wraps the result.
         */
        public static CustomFieldRequestException of(String msg, Object...args) {
            return new CustomFieldRequestException(StringUtil.f(msg, args));
        }
    }

    /**
     * Ensure the built-in incident clip fields (operator, device, duration and notes) exist and are not deleted.
     */
    public void populateIncidentClipCustomFields() {
        // Runs from the constructor before any snapshot exists, so it reads from the database
        // directly. All four built-in clip fields are created or restored, with five lines for
        // notes and one for the rest, and then committed together.
        try (PssHibernateThreadContext ctxt = getContext()) {
            List<CustomField> fields = ctxt.db.customFields.find(true, true, CustomFieldFamily.INCIDENT_CLIP);
            ensureClipField(ctxt, fields, CustomFieldFieldType.CLIP_OPERATOR, "clip_operator", "Operator", 1);
            ensureClipField(ctxt, fields, CustomFieldFieldType.CLIP_DEVICE, "clip_device", "Device", 1);
            ensureClipField(ctxt, fields, CustomFieldFieldType.CLIP_DURATION, "clip_duration", "Duration", 1);
            ensureClipField(ctxt, fields, CustomFieldFieldType.CLIP_NOTES, "clip_notes", "Notes", 5);
            ctxt.commit();
        }
    }

    /**
     * Clip fields are always single-line-or-more TEXT fields with INCIDENT_CLIP purpose, order
     * index -1 for every size and MEDIUM width.
     */
    private void ensureClipField(PssHibernateThreadContext ctxt, List<CustomField> fields, CustomFieldFieldType fieldType, String name, String displayName, int numLines) {
        ensureSingletonField(ctxt, fields, fieldType, CustomField.CustomFieldPurpose.INCIDENT_CLIP, CustomField.CustomFieldValueType.TEXT, name, displayName, numLines, -1, -1, -1, FieldColumnWidth.MEDIUM);
    }

    /**
     * Populate a default set of standard media property fields and apply the one-off
     * media field updates that have not been done yet.
     */
    public void populateMediaPropertyCustomFields() {
        // Built-in media fields are ensured on every call. Each migration after that runs only
        // while its installation flag is unset, and the flag is set in the same commit, so each
        // migration runs at most once per installation. The event category check runs every time
        // but returns early once such a field exists.
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            List<CustomField> fields = ctxt.db.customFields.find(true, true, CustomFieldFamily.MEDIA);
            ensureBuiltInMediaFieldsExist(ctxt, fields);
            // Modify the media property fields if not done previously.
            InstallationFlags flags = ctxt.db.installationFlags.get();
            if (!flags.isModifyMediaFieldSummary()) {
                // All three summary migrations operate on the same loaded list, after
                // ensureBuiltInMediaFieldsExist has added any missing built-in fields to it.
                resetDetailsSummaryToDefault(fields);
                resetTableSummaryToDefault(fields);
                clearBuiltInFieldDisplayName(fields);
                flags.setModifyMediaFieldSummary(true);
            }
            if (!flags.getAddOffloadDefaultsCustomMediaField()) {
                addAndAssignOffloadDefaultsCustomMediaField(ctxt);
                flags.setAddOffloadDefaultsCustomMediaField(true);
            }
            if (!flags.isChangeStatusMediaFieldColWidth()) {
                updateMediaStatusColumnWidth(fields);
                flags.setChangeStatusMediaFieldColWidth(true);
            }
            addDefaultEventCategoryField(ctxt);
            ctxt.commit();
        }
    }

    private void addAndAssignOffloadDefaultsCustomMediaField(PssHibernateThreadContext ctxt) {
        // The name check covers every field returned by this query across all families. A match
        // returns before anything is saved, so in that case the settings assignment is skipped
        // too.
        List<CustomField> fields = ctxt.db.customFields.find(false, false, CustomFieldFamily.ALL);
        for (CustomField field : fields) { //check whether previously deleted field is available
            if (field.getName().equals("media_dock_tags")) {
                return; //field is already there, do not add one at start up
            }
        }
        CustomField mediaOffloadDefaultsField = CustomFields.createMediaOffloadDefaultsField();
        ctxt.db.customFields.save(mediaOffloadDefaultsField);
        // The offload defaults setting is only pointed at media_dock_tags when this method has
        // just created that field.
        assignCustomFieldAsOffloadDefault(ctxt);
    }

    /**
     * Every MEDIA_STATUS field in the list is set to MEDIUM width, whatever its current width.
     */
    private void updateMediaStatusColumnWidth(List<CustomField> fields) {
        fields.stream().filter(cf -> cf.getFieldType().equals(CustomFieldFieldType.MEDIA_STATUS))
        .forEach(cf -> cf.setColumnWidth(FieldColumnWidth.MEDIUM));
    }

    /**
     * Converts the current settings to a DTO, replaces only the offload defaults identifier, and
     * converts back. The write is deferred to commit and done under the settings update lock with
     * the SYSTEM audit session.
     */
    private void assignCustomFieldAsOffloadDefault (PssHibernateThreadContext ctxt) {
        DockControllerSettingsAdto dockControllerSettingsAdto = new DockControllerSettingsAdto(logic.getSettings().get(), false); //creates new DockControllerSettingsAdto
        dockControllerSettingsAdto.offloadDefaultsIdentifier = "media_dock_tags";
        DockControllerSettings dockControllerSettings = DockControllerSettings.fromAdto(dockControllerSettingsAdto);
        ctxt.onCommit(() -> {
            try (SettingsUpdateLock lockedSettings = logic.getSettings().lockForUpdate()) {
                lockedSettings.getNew().setDockControllerSettings(dockControllerSettings);
                logic.settingsLogic().updateSettings(lockedSettings, AuditSession.SYSTEM);
            }
        });
    }

    /**
     * Makes the media status field visible in the summary.
     */
    public void updateMediaStatusFieldOnRoutineRecordingLicence() {
        // The lookup matches a TEXT field named media_status. If none exists the result is null
        // and the next line throws. updateCustomField persists the change and rebuilds the
        // snapshots on commit.
        CustomField statusField = getCustomField(CustomFieldFamily.MEDIA, CustomFieldValueType.TEXT, "media_status");
        statusField.setShowInSummary(true);
        updateCustomField(statusField);
    }

    /**
     * Add a new custom field for event categories, unless one already exists.
     * The details are largely boilerplate, but the name is uniquified if there is already
     * a field with the same name.
     *
     * @param ctxt the transaction context
     */
    private void addDefaultEventCategoryField(PssHibernateThreadContext ctxt) {
        // Returns as soon as any field is flagged as the event category. Meanwhile it tracks the
        // largest existing index, which starts at 0, and the new field reuses that value: with a
        // highest index of 7, the new field also gets 7.
        List<CustomField> fields = ctxt.db.customFields.find(true, false, CustomFieldFamily.ALL);
        int index = 0;
        for (CustomField field : fields) {
            if (field.getIsEventCategory()) {
                return;
            }
            if (index < field.getIndex()) {
                index = field.getIndex();
            }
        }
        // The name is chosen among all the fields read above, so it cannot clash with any of them.
        String fieldName = pickEventCategoryFieldName(fields);
        CustomField field = CustomFields.createField(
                CustomFieldFieldType.USER_DEFINED, CustomField.CustomFieldPurpose.MEDIA,
                CustomField.CustomFieldValueType.ENUMERATION, fieldName, null, index,
                false,
                null, null,
                -1, -1, -1, FieldColumnWidth.MEDIUM,
                true, false,
                1, false
                );
        // All event category properties are applied before the first save, so the field is stored
        // in its final form.
        resetEventCategoryProperties(field, CFLocale.fromServerLocale(logic.getSettings().getServerLocale()));
        ctxt.db.customFields.save(field);
    }

    /**
     * Resets the stored event category field in its own transaction. fieldSets is rebuilt directly
     * afterwards because no commit callback is registered here.
     */
    public void resetEventCategoryFieldForTests() {
        try (PssHibernateThreadContext ctxt = getContext()) {
            CustomField eventCategory = ctxt.db.customFields.getEventCategory();
            if (eventCategory != null) {
                resetEventCategoryProperties(eventCategory, CFLocale.fromServerLocale(logic.getSettings().getServerLocale()));
            }
            ctxt.commit();
        }
        rebuildFieldSets();
    }

    private static void resetEventCategoryProperties(CustomField field, CFLocale locale) {
        // Eleven default category values, each paired with the Boolean passed as the third
        // argument of CustomFieldValueConfig. Four entries are true and seven are false. Each
        // value starts with an empty label map.
        Object[][] initialData = new Object[][] {
            {"assault",              true},
            {"drug-charge-or-seizure", true},
            {"dui",                  true},
            {"evading",              true},
            {"traffic-warning",      false},
            {"traffic-citation",     false},
            {"traffic-accident",     false},
            {"domestic",             false},
            {"motorist-assist",      false},
            {"suspicious-vehicle",   false},
            {"test-recording",       false}
        };
        CustomFieldConfig config = new CustomFieldConfig();
        config.labels = new HashMap<>();
        config.values = Arrays.stream(initialData)
                .map(d -> new CustomFieldValueConfig((String) d[0], new HashMap<>(), (Boolean) d[1]))
                .collect(Collectors.toList());
        field.setConfig(config);
        // The default must be one of the values above; traffic-warning is.
        field.setDefaultValue(Variant.text("traffic-warning"));
        // The display name is cleared here, and the last line of the method passes the field's
        // current display name back through the locale-aware setter.
        field.setDisplayName(null);

        field.setMandatory(false);
        field.updateTimeout(0);

        // -2 is applied to every table size, the same value whichOrderIndex returns for a layout
        // that has never been set.
        field.setOrderIndexSmall(-2);
        field.setOrderIndexMedium(-2);
        field.setOrderIndexWide(-2);
        field.setOrderIndexCompanionApp(-1);

        field.setColumnWidth(FieldColumnWidth.NARROW);

        field.setGenericSearchable(true);
        field.setShowSearchField(false);
        field.setIsEventTag(true);
        field.setIsEventCategory(true);
        field.setPermissionGroup(FieldPermGroup.FOUR);

        field.setShowInIncidentEditor(true);
        field.setShowInSummary(true);

        field.setDeleted(false);
        field.setDisplayName(field.getDisplayName(), locale);
    }

    /**
     * Tries "EventCategory" first, then "EventCategory_2", "EventCategory_3" and so on, and
     * returns the first name not already used. For example, if EventCategory and EventCategory_2
     * exist, the result is EventCategory_3. The loop always ends because the set of names is
     * finite.
     */
    protected static String pickEventCategoryFieldName(List<CustomField> allFields) {
        String baseName = "EventCategory";
        Set<String> fieldNames = allFields.stream().map(CustomField::getName).collect(Collectors.toSet());

        for (int i = 1;; i += 1) {
            String identifier = baseName + (i == 1 ? "" : "_" + i);
            if (!fieldNames.contains(identifier)) {
                return identifier;
            }
        }
    }

    /**
     * Update the "derived" core media fields exist with the latest configuration.
     *
     * @param ctxt the transaction context
     * @param existingMediaFields the media fields from the database.  The collection may be modified.
     */
    protected static void ensureBuiltInMediaFieldsExist(PssHibernateThreadContext ctxt, List<CustomField> existingMediaFields) {
        // The order index is computed once, before any field is added. Each of the sixteen
        // built-in media fields is then restored or created with that index for all three sizes.
        // Newly created fields are appended to existingMediaFields, so the caller's list includes
        // them.
        int orderIndex = whichOrderIndex(existingMediaFields);

        ensureMediaField(ctxt, existingMediaFields, CustomFieldFieldType.MEDIA_START_TIME, CustomFieldValueType.TIMESTAMP, "media_start_time", orderIndex, FieldColumnWidth.MEDIUM);
        ensureMediaField(ctxt, existingMediaFields, CustomFieldFieldType.MEDIA_DURATION, CustomFieldValueType.TEXT, "media_duration", orderIndex, FieldColumnWidth.NARROW);
        ensureMediaField(ctxt, existingMediaFields, CustomFieldFieldType.MEDIA_OPERATOR, CustomFieldValueType.TEXT, "media_operator", orderIndex, FieldColumnWidth.NARROW);
        ensureMediaField(ctxt, existingMediaFields, CustomFieldFieldType.MEDIA_ORIGIN, CustomFieldValueType.TEXT, "media_origin", orderIndex, FieldColumnWidth.NARROW);
        ensureMediaField(ctxt, existingMediaFields, CustomFieldFieldType.MEDIA_NAME, CustomFieldValueType.TEXT, "media_name", orderIndex, FieldColumnWidth.MEDIUM);
        ensureMediaField(ctxt, existingMediaFields, CustomFieldFieldType.MEDIA_VIDEO_ID, CustomFieldValueType.TEXT, "media_video_id", orderIndex, FieldColumnWidth.MEDIUM);
        ensureMediaField(ctxt, existingMediaFields, CustomFieldFieldType.MEDIA_RECORDING_ID, CustomFieldValueType.TEXT, "media_recording_id", orderIndex, FieldColumnWidth.MEDIUM);
        ensureMediaField(ctxt, existingMediaFields, CustomFieldFieldType.MEDIA_TIME_ADDED, CustomFieldValueType.TIMESTAMP, "media_time_added", orderIndex, FieldColumnWidth.MEDIUM);
        ensureMediaField(ctxt, existingMediaFields, CustomFieldFieldType.MEDIA_ENCODING, CustomFieldValueType.TEXT, "media_encoding", orderIndex, FieldColumnWidth.MEDIUM);
        ensureMediaField(ctxt, existingMediaFields, CustomFieldFieldType.OWNER, CustomFieldValueType.TEXT, "media_owner", orderIndex, FieldColumnWidth.NARROW);
        ensureMediaField(ctxt, existingMediaFields, CustomFieldFieldType.MEDIA_SIGNATURE, CustomFieldValueType.TEXT, "media_signature", orderIndex, FieldColumnWidth.MEDIUM);
        ensureMediaField(ctxt, existingMediaFields, CustomFieldFieldType.MEDIA_TYPE, CustomFieldValueType.TEXT, "media_type", orderIndex, FieldColumnWidth.NARROW);
        ensureMediaField(ctxt, existingMediaFields, CustomFieldFieldType.MEDIA_STATUS, CustomFieldValueType.TEXT, "media_status", orderIndex, FieldColumnWidth.NARROW);
        ensureMediaField(ctxt, existingMediaFields, CustomFieldFieldType.MEDIA_VERIFICATION, CustomFieldValueType.TEXT, "media_verification", orderIndex, FieldColumnWidth.NARROW);
        ensureMediaField(ctxt, existingMediaFields, CustomFieldFieldType.MEDIA_SCHEDULED_DELETION, CustomFieldValueType.TEXT, "media_scheduled_deletion", orderIndex, FieldColumnWidth.NARROW);
        ensureMediaField(ctxt, existingMediaFields, CustomFieldFieldType.MEDIA_TRUSTED_TIMESTAMP, CustomFieldValueType.TEXT, "media_trusted_timestamp", orderIndex, FieldColumnWidth.NARROW);
    }

    /**
     * Returns -2 when no field has an order index of 0 or more for any size, which also covers an
     * empty list, and -1 otherwise. For example, a single field with orderIndexWide 3 gives -1.
     */
    protected static int whichOrderIndex(List<CustomField> fields) {
        // for pre-field layout we required all are pristine otw we start using layout stuff
        boolean preFieldLayout = fields.stream()
                .noneMatch(cf ->    cf.getOrderIndexSmall() > -1 ||
                                    cf.getOrderIndexMedium() > -1 ||
                                    cf.getOrderIndexWide() > -1);
        return preFieldLayout ? -2 : -1;
    }

    /**
     * If every field is still shown in the summary, reset the details summary to the default layout.
     * Non-default settings are preserved.
     */
    protected static void resetDetailsSummaryToDefault(List<CustomField> fields) {
        // The reset happens only when every field is still shown in the summary; an empty list
        // matches too but has nothing to change. If any field was already hidden, the summary
        // counts as customised and is left alone.
        boolean summaryNotModified = fields.stream().allMatch(CustomField::getShowInSummary);
        if (summaryNotModified) {
            // set the default defaults: show only these fields.
            fields.stream()
                    .filter(cf -> !DEFAULT_DETAILED_SUMMARY_LAYOUT.contains(cf.getName()))
                    .forEach(cf -> cf.setShowInSummary(false));
        }
    }

    /**
     * Only set the table summary fields if the summary fields layout has not yet been
     * modified.  If unmodified, provide user with table views.
     */
    protected static void resetTableSummaryToDefault(List<CustomField> fields) {
        // When no field has a table position of 0 or more for any size, every index is normalised
        // to -2 and the method stops. Otherwise each size is checked on its own, so the
        // unspecified iteration order of Map.ofEntries does not matter.
        boolean canSkipChecks = fields.stream().allMatch(f -> f.getOrderIndexSmall() < 0 && f.getOrderIndexMedium() < 0 && f.getOrderIndexWide() < 0);
        if (canSkipChecks) {
            fields.forEach(f -> {
                f.setOrderIndexSmall(-2);
                f.setOrderIndexMedium(-2);
                f.setOrderIndexWide(-2);
            });
            return; // no table layout is set, so there is nothing more to check
        }
        // so for each default table summary layout we need to check whether it has been modified
        for (Entry<String, List<String>> entry : DEFAULT_TABLE_SUMMARY_LAYOUT.entrySet()) {
            String colSize = entry.getKey();
            List<String> fieldOrder = entry.getValue();
            List<String> matchWith = null;
            if (StringUtil.areEqual(colSize, "NARROW")) {
                // Builds the current NARROW column order: names of fields with orderIndexSmall of
                // 0 or more, sorted by that index. The MEDIUM and WIDE branches do the same with
                // their own indices.
                matchWith = fields.stream()
                        .filter(f -> f.getOrderIndexSmall() > -1)
                        .sorted(Comparator.comparingInt(CustomField::getOrderIndexSmall))
                        .map(CustomField::getName)
                        .collect(Collectors.toList());
            } else if (StringUtil.areEqual(colSize, "MEDIUM")) {
                matchWith = fields.stream()
                        .filter(f -> f.getOrderIndexMedium() > -1)
                        .sorted(Comparator.comparingInt(CustomField::getOrderIndexMedium))
                        .map(CustomField::getName)
                        .collect(Collectors.toList());
            } else if (StringUtil.areEqual(colSize, "WIDE")) {
                matchWith = fields.stream()
                        .filter(f -> f.getOrderIndexWide() > -1)
                        .sorted(Comparator.comparingInt(CustomField::getOrderIndexWide))
                        .map(CustomField::getName)
                        .collect(Collectors.toList());
            }
            // The two orders are compared through StringUtil.cList. For example, media_status 0,
            // media_start_time 1 and media_duration 2 for the small index equals the NARROW
            // default, so every field's small index is then reset to -2. A layout that differs is
            // kept as it is.
            if (StringUtil.areEqual(StringUtil.cList(fieldOrder), StringUtil.cList(matchWith)) ) {
                if (StringUtil.areEqual(colSize, "NARROW")) {
                    fields.forEach(f -> f.setOrderIndexSmall(-2));
                }
                if (StringUtil.areEqual(colSize, "MEDIUM")) {
                    fields.forEach(f -> f.setOrderIndexMedium(-2));
                }
                if (StringUtil.areEqual(colSize, "WIDE")) {
                    fields.forEach(f -> f.setOrderIndexWide(-2));
                }
            }
        }
    }

    /**
     * Sets the display name of built-in media fields to blank if the field name
     * equals the default display name for its field type.
     */
    protected static void clearBuiltInFieldDisplayName(List<CustomField> fields) {
        // Only derived fields are considered. The comparison uses the field's name, not its
        // display name, against a fixed label for its type, and a match sets the display name to
        // an empty string. Types without a case are never changed.
        for (CustomField field : fields) {
            if (field.isDerived()) {
                boolean setToBlank = false;
                switch (field.getFieldType()) {
                case MEDIA_START_TIME: setToBlank = StringUtil.areEqual(field.getName(), "Start Time"); break;
                case MEDIA_DURATION: setToBlank = StringUtil.areEqual(field.getName(), "Duration"); break;
                case MEDIA_OPERATOR: setToBlank = StringUtil.areEqual(field.getName(), "Operator"); break;
                case MEDIA_ORIGIN: setToBlank = StringUtil.areEqual(field.getName(), "Origin"); break;
                case MEDIA_NAME: setToBlank = StringUtil.areEqual(field.getName(), "Name"); break;
                case MEDIA_VIDEO_ID: setToBlank = StringUtil.areEqual(field.getName(), "Video ID"); break;
                case MEDIA_RECORDING_ID: setToBlank = StringUtil.areEqual(field.getName(), "Recording ID"); break;
                case MEDIA_TIME_ADDED: setToBlank = StringUtil.areEqual(field.getName(), "Time Added"); break;
                case MEDIA_ENCODING: setToBlank = StringUtil.areEqual(field.getName(), "Encoding Information"); break;
                case OWNER: setToBlank = StringUtil.areEqual(field.getName(), "Owner"); break;
                case MEDIA_SIGNATURE: setToBlank = StringUtil.areEqual(field.getName(), "Signature"); break;
                case MEDIA_TYPE: setToBlank = StringUtil.areEqual(field.getName(), "Media Type"); break;
                case MEDIA_STATUS: setToBlank = StringUtil.areEqual(field.getName(), "Status"); break;
                case MEDIA_VERIFICATION: setToBlank = StringUtil.areEqual(field.getName(), "Verification"); break;
                case MEDIA_SCHEDULED_DELETION: setToBlank = StringUtil.areEqual(field.getName(), "Scheduled deletion"); break;
                case MEDIA_TRUSTED_TIMESTAMP: setToBlank = StringUtil.areEqual(field.getName(), "Trusted Timestamp"); break;
                default: break;
                }
                if (setToBlank) {
                    field.setDisplayName("");
                }
            }
        }
    }

    /**
     * Media built-ins use MEDIA purpose, no display name and one line, and the same order index
     * for all three table sizes.
     */
    private static void ensureMediaField(PssHibernateThreadContext ctxt,
                                         List<CustomField> fields,
                                         CustomFieldFieldType fieldType,
                                         CustomFieldValueType valueType,
                                         String name,
                                         int orderIndex,
                                         FieldColumnWidth columnWidth)
    {
        ensureSingletonField(ctxt, fields, fieldType, CustomFieldPurpose.MEDIA, valueType, name, null,
                1, orderIndex, orderIndex, orderIndex, columnWidth);
    }

    /**
     * Ensures exactly one live field of the given type. The first field of that type is restored
     * and any others of the type are marked deleted. If none exists, a new field is created, saved
     * and appended to the list, so later calls in the same pass see it.
     */
    private static void ensureSingletonField(PssHibernateThreadContext ctxt,
            List<CustomField> fields,
            CustomFieldFieldType fieldType,
            CustomField.CustomFieldPurpose purpose,
            CustomField.CustomFieldValueType valueType,
            String name,
            String displayName,
            int numLines,
            int orderIndexSmall,
            int orderIndexMedium,
            int orderIndexWide,
            FieldColumnWidth columnWidth)
    {
        boolean addToList = false;
        CustomField field = fields.stream()
                .filter(f -> f.getFieldType() == fieldType)
                .findFirst()
                .orElse(null);
        if (field == null) {
            // The new field takes the largest existing index, or 1 when the list is empty. For
            // example, indexes 3 and 5 give 5.
            int index = fields.stream().mapToInt(CustomField::getIndex).max().orElse(1);
            field = CustomFields.createField(
                    fieldType, purpose, valueType, name, displayName, index, false,
                    null, null,
                    orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth,
                    false, false, numLines,
                    null
                    );
            addToList = true;
        } else {
            // An existing field is undeleted and its width and display name are overwritten each
            // time this runs. Media built-ins pass null, so any display name they had is replaced
            // by null.
            field.setDeleted(false);
            field.setColumnWidth(columnWidth);
            field.setDisplayName(displayName);
            CustomField finalField = field;
            fields.stream().filter(f -> (f.getFieldType() == fieldType) && (f != finalField)).forEach(f -> f.setDeleted(true));
        }
        // Only a field that has never been persisted is saved explicitly here.
        if (field.isTransient()) {
            ctxt.db.customFields.save(field);
        }
        if (addToList) {
            fields.add(field);
        }
    }

    /**
     * Coerce a String-Variant Map into a CustomField-Variant map coercing
     * variant as it goes.
     *
     * Any elements that don't have a cognate custom field are dropped.
     */
    public Map<CustomField, Variant> coerceMediaTagMapToCustomFieldVariantMap(Map<String, Variant> mediaTagMap) {
        // Unknown property names are logged and dropped instead of failing the whole map. Each
        // known value is coerced against its field using the server locale, with missing values
        // kept as the options request.
        CFLocale locale = CFLocale.fromServerLocale(logic.getSettings().getServerLocale());
        Map<String, CustomField> fieldsByIdentifier = getFieldsByIdentifierPreferNonDeleted(CustomFieldFamily.MEDIA);
        HashMap<CustomField, Variant> customFieldVariantMap = new HashMap<>();
        CustomFieldCoercerOptions options = new CustomFieldCoercerOptions().setKeepMissingValues(true);
        CustomFieldCoercer cfCoercer = new CustomFieldCoercer(options);

        for(Entry<String, Variant> entry : mediaTagMap.entrySet()) {
            String propName = entry.getKey();
            CustomField cf = fieldsByIdentifier.get(propName);
            if (cf != null) {
                customFieldVariantMap.put(cf, cfCoercer.coerceFromVariant(entry.getValue(), cf, locale));
            } else {
                LOG.warn("No media custom field matching identifier: %s", propName);
            }
        }
        return customFieldVariantMap;
    }

    /**
     * Keyed by field name. A later field replaces an earlier one only when the earlier one is
     * deleted, so the first non-deleted field with a name wins. If every field with that name is
     * deleted, the last one seen is kept. For example, deleted A1 followed by live A2 maps to A2,
     * but live A1 followed by live A2 keeps A1.
     */
    public Map<String, CustomField>  getFieldsByIdentifierPreferNonDeleted(CustomFieldFamily family) {

        List<CustomField> customFields = getFieldSet(family).getFieldsIncludingDeleted();
        HashMap<String, CustomField> customFieldDefinitions = new HashMap<>();
        customFields.forEach(cf -> {
            CustomField existing = customFieldDefinitions.get(cf.getName());
            if (existing == null || existing.isDeleted()) {
                customFieldDefinitions.put(cf.getName(), cf);
            }
        });
        return customFieldDefinitions;
    }

    /**
     * Return true if the field can be displayed in the summary
     * @param fieldType The field type code
     */
    public static final boolean isFieldAllowedInSummary(CustomFieldFieldType fieldType) {
        // Allowed unless the type is one of the three listed in FIELD_TYPES_EXCLUDED_FROM_SUMMARY.
        return !FIELD_TYPES_EXCLUDED_FROM_SUMMARY.contains(fieldType);
    }

    /**
     * Build a human readable representation of the 'reason' data.
     *
     * @return a human readable string.  null if no reason data is present.
     */
    public String buildReasonString(ReasonAdto data, CustomFieldFamily family, CFLocale locale, PssVisit visit) {
        // Null only when data or its fieldValues is null. Parsed values are ordered by field index
        // and rendered as label:value pairs joined by ", ", for example "A:1, B:2". If nothing
        // parses, the result is an empty string, not null.
        String reasonStr = null;
        if (data != null && data.fieldValues != null) {
            CustomFieldSet fields = getFieldSet(family);
            Map<CustomField, Variant> reasonValues = CustomFieldResourceUtil.parseUpdatedCustomFieldsFromDto(fields, null, data.fieldValues, visit, false);
            reasonStr = reasonValues.entrySet().stream()
                    .sorted(Comparator.comparingInt(a -> a.getKey().getIndex()))
                    .map(e -> e.getKey().getLabel(locale) + ":" + CustomFields.toString(e.getKey(), e.getValue(), locale))
                    .collect(Collectors.joining(", "));
        }
        return reasonStr;
    }
}
