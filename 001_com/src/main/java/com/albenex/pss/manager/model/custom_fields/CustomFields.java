/*
 * Static helpers for custom field definitions. They decide which fields are shown for the current
 * values, guard condition edits against duplicates and cycles, and work out and repair the effects
 * of deleting a field. They also seed built-in fields and validators once per installation. A
 * conditional field is shown when any one of its conditions matches, and findDeleteTree drops a
 * dependent only once every field its conditions name is gone. Each populate method opens its own
 * context from Logic, checks and sets an InstallationFlags flag in that same transaction, then
 * commits; the create methods all end in createField, which picks the concrete subclass by value
 * type.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.db.dao.CustomFieldDao;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.customFields.CustomFieldCoercer;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class CustomFields
{
    public static final Log LOG = Log.makeLog();

    /**
     * Names of the built-in user-defined fields; isIncidentTimeField recognises the incident time
     * field by DEFAULT_FIELD_INCIDENT_TIME together with its field type, purpose and value type.
     */
    public static final String DEFAULT_FIELD_REFERENCE_CODE = "reference-code";

    public static final String DEFAULT_FIELD_TITLE = "title";

    public static final String DEFAULT_FIELD_INCIDENT_TIME = "incident-time";

    public static final String DEFAULT_FIELD_NOTES = "notes";

    /**
     * Name of the URL pattern validator saved by populateCustomFieldUrlValidator.
     */
    public static final String DEFAULT_URL_REGEX_NAME = "Website URL";

    public static final int OFFLOAD_DEFAULTS_MAX_ITEMS = 20;

    /**
     * Name given to the media text-list field built by createMediaOffloadDefaultsField.
     */
    public static final String MEDIA_DOCK_TAGS = "media_dock_tags";

    /**
     * Reports whether the list already holds a condition, other than existingCondition itself, on
     * the same field with a value that the field's areEqual treats as equal. existingCondition is
     * skipped by identity, so a condition being edited does not match itself; passing null checks
     * against every entry.
     */
    public static boolean hasMatchingCondition(List<CustomFieldCondition> conditions, CustomFieldCondition existingCondition,
            CustomField newConditionField, Variant newConditionValue)
    {
        for (CustomFieldCondition cond : conditions)
        {
            if (cond == existingCondition)
                continue;

            if (cond.getField().equals(newConditionField))
            {
                if (cond.getField().areEqual(cond.getValue(), newConditionValue))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works to a fixed point. Each pass over the still-undecided candidates settles a deleted
     * field by whether values has a key for it, and settles a field without conditions as visible.
     * A conditional field becomes visible once any condition names an already visible field whose
     * value matches. A conditional field with no match stays undecided, since a later pass may
     * make its condition field visible. The loop stops after a pass that settles nothing, and
     * fields still undecided are left out. Example: B is shown when A equals x; if B is visited
     * before A, pass one adds only A, and pass two adds B when values maps A to x.
     */
    public static List<CustomField> calculateVisibleCustomFields(Collection<CustomField> candidateList, Map<CustomField, Variant> values)
    {
        Set<CustomField> visible = new HashSet<>();
        // Copied so settled candidates can be removed as the loop goes without touching the
        // caller's collection.
        Set<CustomField> candidates = new HashSet<>(candidateList);
        boolean madeChanges = true;
        while (madeChanges)
        {
            madeChanges = false;

            Iterator<CustomField> it = candidates.iterator();
            while (it.hasNext())
            {
                CustomField candidate = it.next();
                boolean include = false;
                boolean decided = false;

                if (candidate.isDeleted())
                {
                    // Deleted fields ignore their conditions and stay visible only while a value
                    // is still recorded for them; a key mapped to null still counts.
                    include = values.containsKey(candidate);
                    decided = true;
                }
                else
                {
                    if (candidate.getConditionCount() == 0)
                    {
                        include = true;
                    }
                    else
                    {
                        for (CustomFieldCondition condition : candidate.getConditions())
                        {
                            CustomField conditionField = condition.getField();
                            // Only a visible controlling field can satisfy a condition, so a field
                            // behind a hidden parent stays hidden.
                            if (visible.contains(conditionField))
                            {
                                Variant value = values.get(conditionField);
                                if (conditionField.areEqual(condition.getValue(), value))
                                {
                                    include = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (include)
                {
                    visible.add(candidate);
                    decided = true;
                }

                // A deleted field that is left out is still settled here, so it is never tested
                // again.
                if (decided)
                {
                    it.remove();
                    madeChanges = true;
                }
            }
        }

        return new ArrayList<>(visible);
    }

    /**
     * Depth-first walk from conditionField through the fields its conditions name, returning true
     * as soon as one of them is parentField, which means making parentField depend on
     * conditionField would close a loop. There is no visited set, so a field reachable along
     * several paths is expanded each time. The counter stops the walk with an Error after a
     * million pops, which happens if the existing conditions already loop without passing through
     * parentField.
     */
    public static boolean hasCyclicalDependency(CustomField parentField, CustomFieldCondition condition, CustomField conditionField)
    {
        assert conditionField != null;

        Stack<CustomField> stack = new Stack<>();
        stack.push(conditionField);
        int nAttempts = 0;
        while (!stack.isEmpty())
        {
            CustomField field = stack.pop();
            for (CustomFieldCondition fieldCondition : field.getConditions())
            {
                CustomField fieldConditionField = fieldCondition.getField();
                if (fieldConditionField.equals(parentField))
                    return true;
                stack.push(fieldConditionField);
            }
            if (++nAttempts == 1000000)
                throw new Error("Infinite loop when checking for cyclical dependencies");
        }

        return false;
    }

    /**
     * Returns the fields that must go with fieldToDelete, not including it. Sweep by sweep, a live
     * conditional field is removed once every field named by its conditions has been removed, so
     * removals cascade. Fields without conditions, or already deleted, are never returned.
     * Example: C depends on A, D on A and B, E on C; deleting A returns C in the first sweep and E
     * in the second, while D keeps B and survives.
     */
    public static List<CustomField> findDeleteTree(CustomField fieldToDelete, List<CustomField> allFields)
    {
        // Maps each candidate dependent to the set of fields its conditions still rely on; these
        // sets are emptied in place as the sweeps go on.
        Map<CustomField, Set<CustomField>> remainingFields = new HashMap<>();
        for (CustomField field : allFields)
        {
            if (field != fieldToDelete)
            {
                if (!field.isDeleted() && field.getConditionCount() != 0)
                {
                    Set<CustomField> dependencies = new HashSet<>();
                    for (CustomFieldCondition condition : field.getConditions())
                    {
                        dependencies.add(condition.getField());
                    }
                    remainingFields.put(field, dependencies);
                }
            }
        }

        List<CustomField> allRemoved = new ArrayList<>();
        List<CustomField> removedLastSweep = new ArrayList<>();
        // The first sweep strikes out the field being deleted.
        removedLastSweep.add(fieldToDelete);
        while (!removedLastSweep.isEmpty())
        {
            Set<CustomField> removeThisSweep = new HashSet<>();
            for (Map.Entry<CustomField, Set<CustomField>> fieldEntry : remainingFields.entrySet())
            {
                Set<CustomField> dependencies = fieldEntry.getValue();
                dependencies.removeAll(removedLastSweep);
                if (dependencies.isEmpty())
                {
                    removeThisSweep.add(fieldEntry.getKey());
                }
            }

            removedLastSweep.clear();
            if (!removeThisSweep.isEmpty())
            {
                allRemoved.addAll(removeThisSweep);
                // Entries are dropped only after the walk over entrySet, so the map is not changed
                // while it is being iterated.
                remainingFields.keySet().removeAll(removeThisSweep);
                removedLastSweep.addAll(removeThisSweep);
            }
        }
        return allRemoved;
    }

    /**
     * Closes the gap in index order left by the deleted field and strips every condition that
     * points at it, changing the fields in place. Example: deleting the field at index 3 moves the
     * fields at 4 and 5 to 3 and 4, while lower indexes stay put. The deleted field's own
     * conditions are cleared too, so it no longer depends on anything.
     */
    public static void repairFieldListAfterDelete(CustomField deletedField, List<CustomField> remainingFields)
    {
        deletedField.getConditions().clear();
        for (CustomField otherField : remainingFields)
        {
            if (otherField.getIndex() > deletedField.getIndex())
            {
                otherField.setIndex(otherField.getIndex() - 1);
            }
            otherField.getConditions().removeIf(cond -> cond.getField().equals(deletedField));
        }
    }

    /**
     * Saves the built-in postcode pattern validator once per installation. The flag is set in the
     * same transaction as the save, so after the commit a later call does nothing.
     */
    public static void populateDefaultCustomFieldValidators(Logic logic)
    {
        try (PssHibernateThreadContext ctxt = logic.getContext())
        {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            if (!installationFlags.getPopulatedCustomFieldValidators())
            {
                CustomFieldValidator cvPostcodes = new CustomFieldValidator(CustomFieldValidatorType.PATTERN, "UK Postcode",
                        "[A-Za-z]{1,2}[0-9Rr][0-9A-Za-z]? ?[0-9][ABD-HJLNP-UW-Zabd-hjlnp-uw-z]{2}",
                        "Please enter a valid UK postcode");
                ctxt.db.customFieldValidators.save(cvPostcodes);

                installationFlags.setPopulatedCustomFieldValidators(true);
            }
            // Commit runs on both paths; when the flag was already set there is nothing new to
            // write.
            ctxt.commit();
        }
    }

    /**
     * Seeds nine built-in incident fields once per installation, guarded by its own flag in the
     * same way as the validators. Their index values run from 0 to 8 in the order saved here:
     * title, creation time, update time, incident time, reference code, notes, clip count, owner,
     * signature.
     */
    public static void populateCustomFieldDefaultsAndBuiltins(Logic logic)
    {
        try (PssHibernateThreadContext ctxt = logic.getContext())
        {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            if (!installationFlags.getPopulatedCustomFieldDefaults())
            {
                CustomFieldDao dao = ctxt.db.customFields;

                dao.save(createTitleField());

                // Derived fields go through createDerivedField, so they are built non-mandatory,
                // with no timeout and no default value.
                dao.save(createDerivedField(CustomField.CustomFieldFieldType.CREATION_TIME, CustomField.CustomFieldPurpose.INCIDENT,
                        CustomField.CustomFieldValueType.TIMESTAMP, "creation-time", "Creation time", 1, -1, -1, -1,
                        CustomField.FieldColumnWidth.MEDIUM, false, false, null, true));

                dao.save(createDerivedField(CustomField.CustomFieldFieldType.UPDATE_TIME, CustomField.CustomFieldPurpose.INCIDENT,
                        CustomField.CustomFieldValueType.TIMESTAMP, "update-time", "Update time", 2, -1, -1, -1,
                        CustomField.FieldColumnWidth.MEDIUM, false, false, null, true));

                dao.save(createIncidentTimeField());

                dao.save(createReferenceCodeField());

                dao.save(createNotesField());

                dao.save(createDerivedField(CustomField.CustomFieldFieldType.CLIP_COUNT, CustomField.CustomFieldPurpose.INCIDENT,
                        CustomField.CustomFieldValueType.TEXT, "clip-count", "Clip count", 6, -1, -1, -1, CustomField.FieldColumnWidth.NARROW, false,
                        false, 1, null));

                dao.save(createDerivedField(CustomField.CustomFieldFieldType.OWNER, CustomField.CustomFieldPurpose.INCIDENT,
                        CustomField.CustomFieldValueType.TEXT, "owner", "Owner", 7, -1, -1, -1,
                        CustomField.FieldColumnWidth.MEDIUM, false, false, 1, null));

                dao.save(createDerivedField(CustomField.CustomFieldFieldType.SIGNATURE, CustomField.CustomFieldPurpose.INCIDENT,
                        CustomField.CustomFieldValueType.TEXT, "signature", "Signature", 8, -1, 3, 3,
                        CustomField.FieldColumnWidth.NARROW, true, false, 1, null));

                installationFlags.setPopulatedCustomFieldDefaults(true);
            }
            ctxt.commit();
        }
    }

    public static void populateCustomFieldUrlValidator(Logic logic)
    {
        try (PssHibernateThreadContext ctxt = logic.getContext())
        {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            if (!installationFlags.getAddCustomFieldUrlValidator())
            {
                CustomFieldValidator cvUrls = new CustomFieldValidator(CustomFieldValidatorType.PATTERN, DEFAULT_URL_REGEX_NAME,
                        "^(http(s)?:\\/\\/).*$", "Please enter a valid URL");
                ctxt.db.customFieldValidators.save(cvUrls);

                installationFlags.setAddCustomFieldUrlValidator(true);
            }
            ctxt.commit();
        }
    }

    /**
     * Title is the only field seeded here that is created mandatory; it has index 0 and a single
     * line.
     */
    public static CustomField createTitleField()
    {
        return createField(CustomField.CustomFieldFieldType.USER_DEFINED, CustomField.CustomFieldPurpose.INCIDENT,
                CustomField.CustomFieldValueType.TEXT, DEFAULT_FIELD_TITLE, "Title", 0, true, null, null, 1, 1, 1,
                CustomField.FieldColumnWidth.WIDE, true, true, 1, null);
    }

    /**
     * Incident time is a timestamp field; isIncidentTimeField recognises a field built here by its
     * name, field type, purpose and value type.
     */
    public static CustomField createIncidentTimeField()
    {
        return createField(CustomField.CustomFieldFieldType.USER_DEFINED, CustomField.CustomFieldPurpose.INCIDENT,
                CustomField.CustomFieldValueType.TIMESTAMP, DEFAULT_FIELD_INCIDENT_TIME, "Incident time", 3, false, null, null, 2, 2, 2,
                CustomField.FieldColumnWidth.MEDIUM, true, true, null, true);
    }

    public static CustomField createReferenceCodeField()
    {
        return createField(CustomField.CustomFieldFieldType.USER_DEFINED, CustomField.CustomFieldPurpose.INCIDENT,
                CustomField.CustomFieldValueType.TEXT, DEFAULT_FIELD_REFERENCE_CODE, "Reference code", 4, false, null, null, 0, 0, 0,
                CustomField.FieldColumnWidth.NARROW, true, true, 1, null);
    }

    /**
     * Notes allows six lines, unlike the single-line title and reference code.
     */
    public static CustomField createNotesField()
    {
        return createField(CustomField.CustomFieldFieldType.USER_DEFINED, CustomField.CustomFieldPurpose.INCIDENT,
                CustomField.CustomFieldValueType.TEXT, DEFAULT_FIELD_NOTES, "Notes", 5, false, null, null, -1, -1, -1,
                CustomField.FieldColumnWidth.WIDE, true, true, 6, null);
    }

    /**
     * Not among the fields seeded by populateCustomFieldDefaultsAndBuiltins; it is a MEDIA-purpose
     * text list under the MEDIA_DOCK_TAGS name.
     */
    public static CustomField createMediaOffloadDefaultsField()
    {
        return createField(CustomField.CustomFieldFieldType.USER_DEFINED, CustomField.CustomFieldPurpose.MEDIA,
                CustomField.CustomFieldValueType.TEXT_LIST, MEDIA_DOCK_TAGS, "Dock tags", 5, false, null, null, -1, -1, -1,
                CustomField.FieldColumnWidth.MEDIUM, true, true, 6, null);
    }

    /**
     * Null-safe; a field counts only if its name, field type, purpose and value type all match the
     * built-in incident time field.
     */
    public static boolean isIncidentTimeField(CustomField cf)
    {
        return cf != null && cf.getFieldType() == CustomField.CustomFieldFieldType.USER_DEFINED &&
                cf.getPurpose() == CustomField.CustomFieldPurpose.INCIDENT && cf.getValueType() == CustomField.CustomFieldValueType.TIMESTAMP
                && StringUtil.areEqual(cf.getName(), CustomFields.DEFAULT_FIELD_INCIDENT_TIME);
    }

    /**
     * Return null if valid
     */
    public static String validate(CustomField field, Variant v, CustomFieldValidator validator)
    {
        // Blank or missing text is trimmed to null and passes; v itself must be non-null.
        String text = StringUtil.trimToNull(v.getText());

        try
        {
            // String.matches needs the whole trimmed text to match the pattern, not just a part of
            // it.
            if (text == null || text.matches(validator.getPattern()))
            {
                return null;
            }
        }
        catch (Throwable t)
        {
            // A pattern that cannot be compiled or run is logged, and the value is then reported
            // invalid rather than passing.
            LOG.error(t, "Error validating custom field value");
        }

        // Example result: Invalid value for Postcode: "Please enter a valid UK postcode", built
        // from the field label for a null locale and the validator's description.
        StringBuilder res = new StringBuilder();
        res.append("Invalid value for ").append(field.getLabel(null)).append(": \"").append(validator.getDescription()).append("\"");
        return res.toString();
    }

    /**
     * Builds the subclass for valueType and takes the default from the matching getter of value,
     * such as getBool for BOOL. Only TEXT uses numLines and only DATE uses searchedByRange. Value
     * types with no case here, such as COMPUTED or TAG_LIST, leave field null and throw
     * UnsupportedOperationException.
     */
    public static CustomField createField(CustomField.CustomFieldFieldType fieldType, CustomField.CustomFieldPurpose purpose,
            CustomField.CustomFieldValueType valueType, String name, String displayName, int index, boolean mandatory, Integer timeout,
            Variant value, int orderIndexSmall, int orderIndexMedium, int orderIndexWide, CustomField.FieldColumnWidth columnWidth,
            boolean genericSearchable, boolean showSearchField, Integer numLines, Boolean searchedByRange)
    {
        if (value == null)
        {
            // An all-null Variant lets every case read its default without null checks, giving a
            // field with no default value.
            value = new Variant(null, null, null, null);
        }

        CustomField field = null;
        switch (valueType)
        {
        case TEXT:
            field = new CustomTextField(fieldType, purpose, name, index, mandatory, timeout, numLines, null, value.getText(), orderIndexSmall,
                    orderIndexMedium, orderIndexWide, columnWidth);
            break;
        case BOOL:
            field = new CustomBoolField(fieldType, purpose, name, index, mandatory, timeout, value.getBool(), orderIndexSmall,
                    orderIndexMedium, orderIndexWide, columnWidth);
            break;
        case DATE:
            field = new CustomDateField(fieldType, purpose, name, index, mandatory, timeout, searchedByRange, value.getDate(), orderIndexSmall,
                    orderIndexMedium, orderIndexWide, columnWidth);
            break;
        case ENUMERATION:
            field = new CustomEnumerationField(fieldType, purpose, name, index, mandatory, timeout, value.getText(), orderIndexSmall,
                    orderIndexMedium, orderIndexWide, columnWidth, null);
            break;
        case TIMESTAMP:
            field = new CustomTimestampField(fieldType, purpose, name, index, mandatory, timeout, value.getTimestamp(), orderIndexSmall,
                    orderIndexMedium, orderIndexWide, columnWidth);
            break;
        case URL:
            field = new CustomUrlField(fieldType, purpose, name, index, mandatory, timeout, value.getText(), orderIndexSmall, orderIndexMedium,
                    orderIndexWide, columnWidth);
            break;
        case TEXT_LIST:
            field = new CustomTextListField(fieldType, purpose, name, null, null, index, mandatory, timeout,
                    CustomTextListField.getTextListValues(value), orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth);
            break;
        }

        if (field == null)
        {
            throw new UnsupportedOperationException("Unsupported value type " + valueType);
        }
        // Display name and search flags are set after construction because the constructors here
        // are not passed them.
        field.setDisplayName(displayName);
        field.setGenericSearchable(genericSearchable);
        field.setShowSearchField(showSearchField);
        return field;
    }

    /**
     * Shortcut for createField with mandatory false, no timeout and no default value.
     */
    private static CustomField createDerivedField(CustomField.CustomFieldFieldType fieldType, CustomField.CustomFieldPurpose purpose,
            CustomField.CustomFieldValueType valueType, String name, String displayName, int index, int orderIndexSmall, int orderIndexMedium,
            int orderIndexWide, CustomField.FieldColumnWidth columnWidth, boolean genericSearchable, boolean showSearchField, Integer numLines,
            Boolean searchedByRange)
    {
        return createField(fieldType, purpose, valueType, name, displayName, index, false, null, null, orderIndexSmall, orderIndexMedium,
                orderIndexWide, columnWidth, genericSearchable, showSearchField, numLines, searchedByRange);
    }

    /**
     * A single shared coercer serves every toString call.
     */
    private static CustomFieldCoercer DEFAULT_COERCER = new CustomFieldCoercer();

    public static String toString(CustomField fieldDef, Variant srcValue)
    {
        return toString(fieldDef, srcValue, null);
    }

    /**
     * The two-argument form passes a null locale; an empty coerced result comes back as "" through
     * StringUtil.defaultIfEmpty.
     */
    public static String toString(CustomField fieldDef, Variant srcValue, CFLocale locale)
    {
        return StringUtil.defaultIfEmpty(DEFAULT_COERCER.coerceToText(fieldDef, srcValue, locale), "");
    }

    /**
     * No permission provider means no access. A permission group with no view permission is
     * readable by any caller that has a provider; otherwise the provider must hold that
     * permission.
     */
    public static boolean canRead(CustomField field, UserPermissionProvider permissionProvider)
    {
        if (permissionProvider == null)
            return false;
        PssPermission readPerm = field.getPermissionGroup().viewPermission;
        return readPerm == null || PssPermissions.has(permissionProvider, readPerm);
    }

    /**
     * MEDIA rules out COMPUTED_AUTO_DELETE; PLAYBACK_REASON rules out COMPUTED,
     * COMPUTED_AUTO_DELETE and URL; every other family accepts every value type.
     */
    public static boolean isValueTypeAllowed(CustomField.CustomFieldValueType valueType, CustomFieldFamily family)
    {
        switch (family)
        {
        case MEDIA:
            return valueType != CustomField.CustomFieldValueType.COMPUTED_AUTO_DELETE;
        case PLAYBACK_REASON:
            return valueType != CustomField.CustomFieldValueType.COMPUTED && valueType != CustomField.CustomFieldValueType.COMPUTED_AUTO_DELETE
                    && valueType != CustomField.CustomFieldValueType.URL;
        default:
            return true;
        }
    }

    /**
     * Accepts a live, public, unconditional incident field of text kind that is user-defined or a
     * signature. A CustomTextField must also be single-line, while other text kinds skip that
     * check; notes, built with six lines, fails it.
     */
    public static boolean isSuitableIncidentLabelField(CustomField cf)
    {
        boolean ok = cf.getPurpose() == CustomField.CustomFieldPurpose.INCIDENT && cf.isText()
                && (cf.getFieldType() == CustomField.CustomFieldFieldType.USER_DEFINED
                        || cf.getFieldType() == CustomField.CustomFieldFieldType.SIGNATURE)
                && cf.getPermissionGroup() == CustomField.FieldPermGroup.PUBLIC && cf.getConditionCount() == 0 && !cf.isDeleted();
        if (ok && cf instanceof CustomTextField ctf)
        {
            ok = ctf.getNumLines() == 1;
        }
        return ok;
    }

    /**
     * The same shape of test for media fields: a live, public, unconditional, user-defined text
     * list.
     */
    public static boolean isSuitableOffloadDefaultsField(CustomField cf)
    {
        return cf.getPurpose() == CustomField.CustomFieldPurpose.MEDIA && cf.isTextList()
                && cf.getFieldType() == CustomField.CustomFieldFieldType.USER_DEFINED && cf.getPermissionGroup() == CustomField.FieldPermGroup.PUBLIC
                && cf.getConditionCount() == 0 && !cf.isDeleted();
    }
}
