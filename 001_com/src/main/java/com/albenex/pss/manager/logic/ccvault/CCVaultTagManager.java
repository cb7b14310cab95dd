/*
 * Turns tag definitions from a remote tag service into the custom fields of one custom field
 * family and saves the result. updateCustomFieldsFromTags drives the work: it indexes the visible
 * fields by name, merges or creates a field for each tag, purges fields no tag still names, copies
 * stored layout indexes, renumbers the field order, then saves through customFieldsLogic. The two
 * static mapToTagData overloads convert either an agency configuration or a tag category
 * collection into the TagData that this process reads. Each merge or create step records tags with
 * no usable values in a shared list, and those tags' fields are then purged rather than kept.
 */
package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.logic.ccvault.tag.Tag;
import com.albenex.pss.manager.logic.ccvault.tag.TagAttributes;
import com.albenex.pss.manager.logic.ccvault.tag.TagData;
import com.albenex.pss.manager.logic.ccvault.tag.TagType;
import com.albenex.pss.manager.logic.ccvault.tag.TagValue;
import com.albenex.pss.manager.logic.ccvault2.tag.AgencyConfiguration;
import com.albenex.pss.manager.logic.ccvault2.tag.MetadataConfig;
import com.albenex.pss.manager.logic.ccvault2.tag.MetadataConfigValue;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.model.evidence.tag.TagCategoryResponseAdto;
import com.albenex.pss.manager.model.evidence.tag.TagCategoryResponseCollectionAdto;
import com.albenex.pss.manager.model.evidence.tag.TranslationAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class CCVaultTagManager
{
    private static final Log LOG = Log.makeLog();
    /**
     * A tag with this id gets no field of its own: it is merged into the configured event category
     * field and is left out of the tag ids that protect fields from purging.
     */
    public static final String CCE_INCIDENT_TYPE_ID = "incident-type";

    private final Logic logic;

    public CCVaultTagManager(final Logic logic)
    {
        this.logic = logic;
    }

    /**
     * Does nothing when tagData.data is null. The visible fields are keyed by name with
     * Collectors.toMap, which throws IllegalStateException if two of them share a name. The map is
     * then edited in place by the steps below before its values are saved in one call.
     */
    void updateCustomFieldsFromTags(final TagData tagData, final CCVaultHelper helper)
    {
        if (tagData.data != null)
        {
            LOG.info("Updating custom %s fields from tags...", helper.getCustomFieldFamilyForTags());

            // existing visible fields, keyed by name
            final Map<String, CustomField> customFields = logic.customFieldsLogic().getFieldSet(helper.getCustomFieldFamilyForTags()).getVisibleFields().stream().collect(Collectors.toMap(CustomField::getName, Function.identity()));

            // A new field gets -2 for a layout when every existing field has -2 there, otherwise
            // -1. For example, small indexes of -2 and -2 give -2, while -2 and 4 give -1. With no
            // existing fields, allMatch is true, so all three values are -2.
            final int newIndexSmallValue = customFields.values().stream().allMatch(c -> c.getOrderIndexSmall() == -2) ? -2 : -1;
            final int newIndexMediumValue = customFields.values().stream().allMatch(c -> c.getOrderIndexMedium() == -2) ? -2 : -1;
            final int newIndexWideValue = customFields.values().stream().allMatch(c -> c.getOrderIndexWide() == -2) ? -2 : -1;

            // add the case number field if not already created
            final String mappedCaseNumberField = logic.getInitSettings().getCCVaultMappedCaseNumberField();
            // The case number field is created only when the setting names one and no visible
            // field already has that name. Its name is later passed to purgeOldCustomFields as a
            // saved name, so it survives even though no tag carries it.
            if (mappedCaseNumberField != null && !customFields.containsKey(mappedCaseNumberField))
            {
                final CustomField field = new CustomTextListField(CustomField.CustomFieldFieldType.USER_DEFINED, helper.getCustomFieldPurposeForTags(), mappedCaseNumberField, 1024, 20, -1, false, null, null, -2, -2, -2, CustomField.FieldColumnWidth.MEDIUM);
                field.setDisplayName(logic.getInitSettings().getCCVaultMappedCaseNumberFieldDisplayName());

                customFields.put(mappedCaseNumberField, field);
            }

            // add or update each tag
            final List<String> unusedTagIds = new ArrayList<>();
            final List<CustomField> customFieldsWithOutIndex = new ArrayList<>();
            for (final Tag tag : tagData.data)
            {
                // Returns null when the tag cannot produce a field: the incident-type tag with no
                // event category field, a tag with no values, or an unsupported type. Such a tag
                // adds nothing to the map.
                final CustomField field = mergeOrCreateFieldForTag(helper, unusedTagIds, tag, customFields, newIndexSmallValue, newIndexMediumValue, newIndexWideValue);

                if (field != null)
                {
                    // A field whose index is -1 is taken out of the map and kept separately, so
                    // preserveIndexes numbers it after every indexed field instead of sorting it
                    // in among them.
                    if (field.getIndex() != -1)
                    {
                        customFields.put(field.getName(), field);
                    }
                    else
                    {
                        // fields without an index are appended after the indexed ones
                        customFields.remove(field.getName());
                        customFieldsWithOutIndex.add(field);
                    }
                }
            }

            // These ids decide which fields survive the purge. Tags recorded as unused are dropped
            // so any stale field under their name is removed, and incident-type is dropped because
            // its field is named after the event category field.
            final List<Tag> remainingTags = tagData.data.stream().filter(t -> !unusedTagIds.contains(t.id) && !StringUtil.areEqual(t.id, CCE_INCIDENT_TYPE_ID)).collect(Collectors.toList());

            // remove unneeded fields
            purgeOldCustomFields(customFields, remainingTags, mappedCaseNumberField);

            if (!unusedTagIds.isEmpty())
            {
                LOG.info("Ignoring tags with no values : %s", String.join(", ", unusedTagIds));
            }
            // The field-order renumbering runs on this list, not on the map. Fields without an
            // index are not in the map, so they are absent from the list until preserveIndexes
            // appends them.
            final List<CustomField> updatedCustomFields = new ArrayList<>(customFields.values());

            // Layout indexes are copied before renumbering. preserveIndexes rewrites only the
            // general index and leaves the small, medium, wide and companion app indexes set here
            // unchanged.
            preserveLayoutIndexes(updatedCustomFields, helper.getCustomFieldFamilyForTags());

            preserveIndexes(updatedCustomFields, customFieldsWithOutIndex);

            // Every field the family should keep is passed in one list, which has already been
            // checked by the custom field validators.
            logic.customFieldsLogic().updateCustomFields(helper.getCustomFieldFamilyForTags(), updatedCustomFields, logic.customFieldsLogic().getCustomFieldValidators());

            LOG.info("Custom %s fields updated from tags.", helper.getCustomFieldFamilyForTags());
        }
    }

    /**
     * Removes each field that is not protected, is not a saved name and has no tag with the same
     * id. A null saved array and null entries both count as no saved names. For example, a null
     * case number field setting arrives as a one-element array holding null, which is filtered
     * out.
     */
    void purgeOldCustomFields(final Map<String, CustomField> customFields, final List<Tag> tags, final String... saved)
    {
        final Set<String> savedId = (saved == null) ? Set.of() : Arrays.stream(saved).filter(Objects::nonNull).collect(Collectors.toSet());
        final Set<String> tagIds = tags.stream().map(t -> t.id).collect(Collectors.toSet());

        final List<String> toPurge = new ArrayList<>();
        customFields.values().forEach(f -> {
            if (!f.isProtected() && !savedId.contains(f.getName()) && !tagIds.contains(f.getName()))
            {
                toPurge.add(f.getName());
            }
        });
        // Names are gathered first and removed afterwards because removing from the map while
        // iterating its values view would throw ConcurrentModificationException.
        toPurge.forEach(customFields::remove);
    }

    private void preserveIndexes(final List<CustomField> customFieldsWithIndex, final List<CustomField> customFieldsWithOutIndex)
    {
        // List.sort is stable, so fields with equal indexes keep their map order. For example,
        // indexes 3, 7 and 5 plus one field without an index end up as 3, 5, 7, new, and are
        // renumbered 0, 1, 2, 3.
        customFieldsWithIndex.sort(Comparator.comparing(CustomField::getIndex));
        customFieldsWithIndex.addAll(customFieldsWithOutIndex);
        int index = 0;
        for (final CustomField customField : customFieldsWithIndex)
        {
            // Renumbering closes gaps left by purged fields and gives the appended fields indexes
            // after the last indexed one.
            customField.setIndex(index++);
        }
    }

    /**
     * Stored layout positions win over the -1 or -2 defaults given to new fields. Names are
     * matched ignoring case, so a stored "Priority" field passes its layout to an updated
     * "priority" field.
     */
    private void preserveLayoutIndexes(final List<CustomField> customFields, final CustomFieldFamily customFieldFamily)
    {
        final List<CustomField> customFieldsWithIndexOrder = getCustomFieldsWithIndexOrder(customFieldFamily);
        if (!customFieldsWithIndexOrder.isEmpty())
        {
            customFields.forEach(cf -> customFieldsWithIndexOrder.stream()
                    .filter(pcf -> StringUtil.areEqualIgnoringCase(pcf.getName(), cf.getName()))
                    .forEach(pcf -> updatePreservedIndexOrder(cf, pcf)));
        }
    }

    private List<CustomField> getCustomFieldsWithIndexOrder(final CustomFieldFamily customFieldFamily)
    {
        // Reads the stored field set again, and keeps only fields that have at least one layout
        // index of 0 or more.
        return logic.customFieldsLogic().getFieldSet(customFieldFamily).getVisibleFields()
                .stream()
                .filter(c -> c.getOrderIndexCompanionApp() > -1 || c.getOrderIndexSmall() > -1 || c.getOrderIndexMedium() > -1 || c.getOrderIndexWide() > -1)
                .collect(Collectors.toList());
    }

    /**
     * Each of the four layout indexes is copied only when the stored value is 0 or more. A stored
     * -1 or -2 never overwrites the updated field's value.
     */
    private void updatePreservedIndexOrder(final CustomField customField, final CustomField preservedCustomField)
    {
        if (preservedCustomField.getOrderIndexCompanionApp() > -1)
        {
            customField.setOrderIndexCompanionApp(preservedCustomField.getOrderIndexCompanionApp());
        }

        if (preservedCustomField.getOrderIndexSmall() > -1)
        {
            customField.setOrderIndexSmall(preservedCustomField.getOrderIndexSmall());
        }

        if (preservedCustomField.getOrderIndexMedium() > -1)
        {
            customField.setOrderIndexMedium(preservedCustomField.getOrderIndexMedium());
        }

        if (preservedCustomField.getOrderIndexWide() > -1)
        {
            customField.setOrderIndexWide(preservedCustomField.getOrderIndexWide());
        }
    }

    /**
     * Builds the field config from the tag, keeps an existing field only when its type matches the
     * tag type, and otherwise creates a new field. It also clears an invalid default value and
     * applies the tag's display name.
     */
    CustomField mergeOrCreateFieldForTag(final CCVaultHelper helper, final List<String> unusedTagIds, final Tag tag, final Map<String, CustomField> customFields, final int newIndexSmallValue, final int newIndexMediumValue,
                                         final int newIndexWideValue)
    {
        String displayName = tag.getName();
        String tagId = tag.id;
        boolean skipLabels = false;
        // For incident-type, the lookup uses the event category field's name. Labels and display
        // name are not taken from the tag, so the values are refreshed but the field keeps its
        // existing labels and name.
        if (StringUtil.areEqual(CCE_INCIDENT_TYPE_ID, tagId))
        {
            final CustomField eventCategoryField = logic.customFieldsLogic().getEventCategory();
            if (eventCategoryField == null)
            {
                LOG.info("There is no EventCategory field configured for '%s'.", CCE_INCIDENT_TYPE_ID);
                // The tag is not added to unusedTagIds here. updateCustomFieldsFromTags excludes
                // incident-type from the kept tag ids by its id.
                return null;
            }
            tagId = eventCategoryField.getName();
            skipLabels = true;
            displayName = null;
        }
        CustomField field = customFields.get(tagId);

        // An existing field's config is passed to populateConfigWithTag so that critical flags set
        // locally on values can be carried onto the values rebuilt from the tag.
        final CustomFieldConfig config = (field == null) ? new CustomFieldConfig() : field.getConfig();
        populateConfigWithTag(tag, config, skipLabels);

        // check that existing field is the right type. if its uses wrong type or new, create new
        field = validateFieldType(tag, field);
        // Null here means either that no field had this name or that validateFieldType rejected
        // the existing field's type. In both cases a new field is built from the config already
        // populated from the tag.
        if (field == null)
        {
            // doesn't already exist
            field = newCustomField(helper, unusedTagIds, tag, newIndexSmallValue, newIndexMediumValue, newIndexWideValue, config);
        }

        // check that default value still exists
        validateDefaultValue(field);
        // The field can still be null when newCustomField declined the tag. validateDefaultValue
        // above accepts null because instanceof is false for it.
        if (field != null && displayName != null)
        {
            field.setDisplayName(displayName);
        }

        return field;
    }

    /**
     * Applies only to tag list and enumeration fields. A default whose text matches no configured
     * value id is cleared. For example, a default of "red" with value ids ["blue"] is set to null,
     * and so is any default when the config has no values.
     */
    void validateDefaultValue(final CustomField field)
    {
        if (field instanceof CustomTagListField || field instanceof CustomEnumerationField)
        {
            final Variant defaultValue = field.getDefaultValue();
            if (defaultValue != null)
            {
                final String value = defaultValue.getText();
                final CustomFieldConfig config = field.getConfig();
                if (config == null || config.values == null || config.values.stream().noneMatch(v -> StringUtil.areEqual(value, v.id)))
                {
                    // remove the default value to prevent field from being invalid
                    field.setDefaultValue(null);
                }
            }
        }
    }

    /**
     * Returns the field unchanged when it is null or when its class matches the tag type, and null
     * when they differ. A tag type outside the three cases leaves the field as it is.
     */
    CustomField validateFieldType(final Tag tag, final CustomField field)
    {
        CustomField result = field;
        if (field != null)
        {
            // tag.attributes and its type must be non-null: a switch on a null enum throws
            // NullPointerException.
            switch(tag.attributes.type)
            {
            case MULTI_SELECT:
                if (!(field instanceof CustomTagListField))
                {
                    result = null;
                }
                break;
            case FREE_TEXT:
                if (!(field instanceof CustomTextField))
                {
                    result = null;
                }
                break;
            case ENUMERATED:
                if (!(field instanceof CustomEnumerationField))
                {
                    result = null;
                }
                break;
            }
        }
        return result;
    }

    /**
     * Multi-select and enumerated tags need at least one configured value. Without one, the tag id
     * is recorded as unused and null is returned. New fields take the layout indexes computed by
     * the caller, with -1 for the companion app.
     */
    CustomField newCustomField(final CCVaultHelper helper, final List<String> unusedTagIds, final Tag tag, final int newIndexSmallValue, final int newIndexMediumValue, //NOSONAR - complexity
                               final int newIndexWideValue, final CustomFieldConfig config)
    {
        CustomField field = null;
        switch(tag.attributes.type)
        {
        case MULTI_SELECT:
            if (config.values != null && !config.values.isEmpty())
            {
                field = new CustomTagListField(CustomField.CustomFieldFieldType.USER_DEFINED, helper.getCustomFieldPurposeForTags(), tag.id, -1, null, newIndexSmallValue, newIndexMediumValue, newIndexWideValue, CustomField.FieldColumnWidth.MEDIUM, config);
                field.setOrderIndexCompanionApp(-1);
            }
            else
            {
                // Recording the id here keeps the tag out of the kept tag ids, so an old field
                // under this name is purged.
                unusedTagIds.add(tag.id);
            }
            break;
        case FREE_TEXT:
            // Free-text fields need no value list, so a free-text tag always yields a field.
            field = new CustomTextField(CustomField.CustomFieldFieldType.USER_DEFINED, helper.getCustomFieldPurposeForTags(), tag.id, -1, false, null, 1, null, "", newIndexSmallValue, newIndexMediumValue, newIndexWideValue, CustomField.FieldColumnWidth.MEDIUM, config);
            field.setOrderIndexCompanionApp(-1);
            break;
        case ENUMERATED:
            if (config.values != null && !config.values.isEmpty())
            {
                field = new CustomEnumerationField(CustomField.CustomFieldFieldType.USER_DEFINED, helper.getCustomFieldPurposeForTags(), tag.id, -1, false, null, null, newIndexSmallValue, newIndexMediumValue, newIndexWideValue, CustomField.FieldColumnWidth.MEDIUM, config);
                field.setOrderIndexCompanionApp(-1);
            }
            else
            {
                unusedTagIds.add(tag.id);
            }
            break;
        // An unsupported type returns null without being recorded as unused.
        default:
            LOG.error("Unsupported tag type : " + tag.type);
            break;
        }

        return field;
    }

    /**
     * Labels are replaced with a copy of the tag's labels, or with an empty map when the tag has
     * none, unless skipLabels is set. Values are always rebuilt from the tag.
     */
    void populateConfigWithTag(final Tag tag, final CustomFieldConfig config, final boolean skipLabels)
    {
        if (!skipLabels)
        {
            // replace them from the tags
            config.labels = (tag.attributes.labels != null) ? new HashMap<>(tag.attributes.labels) : new HashMap<>();
        }

        // remove any values no longer present in the tags
        if (tag.attributes.values != null)
        {
            // replace them from the tags
            final Map<String, CustomFieldConfig.CustomFieldValueConfig> configMap = tag.attributes.values.stream().collect(Collectors.toMap(tv -> tv.id, tv -> new CustomFieldConfig.CustomFieldValueConfig(tv.id, tv.displayName, tv.labels, false), (existing, replacement) -> existing, LinkedHashMap::new));

            // now import any critical values set locally
            if (config.values != null)
            {
                // Only the critical flag survives from the old values. For example, old values [a
                // (critical), b] and tag values [a, c] become [a (critical), c], and b is dropped.
                config.values.forEach(cvc -> {
                    final CustomFieldConfig.CustomFieldValueConfig tagCvc = configMap.get(cvc.id);
                    if (tagCvc != null)
                    {
                        tagCvc.critical = cvc.critical;
                    }
                });
            }

            // The LinkedHashMap keeps the tag's value order. When ids repeat, the merge function
            // keeps the first occurrence.
            config.values = new ArrayList<>(configMap.values());
        }
        else
        {
            // remove all values as not present in the tags
            config.values = new ArrayList<>();
        }
    }

    /**
     * Returns an empty TagData for a null configuration or null items. Each item becomes a
     * free-text tag when isTextValues is set and a multi-select tag otherwise, with English as the
     * default language and its labels in English.
     */
    public static TagData mapToTagData(final AgencyConfiguration agencyConfiguration)
    {
        final TagData tagData = new TagData();
        if (agencyConfiguration != null && agencyConfiguration.items != null)
        {
            for (final MetadataConfig metadataConfig : agencyConfiguration.items)
            {
                final Tag tag = new Tag();
                tag.id = metadataConfig.id;
                final TagAttributes attributes = new TagAttributes();
                if (metadataConfig.isTextValues)
                {
                    attributes.type = TagType.FREE_TEXT;
                }
                else
                {
                    attributes.type = TagType.MULTI_SELECT;
                }
                attributes.default_lang = "en";
                attributes.addLabel("en", metadataConfig.displayName);
                if (metadataConfig.values != null)
                {
                    for (final MetadataConfigValue value : metadataConfig.values)
                    {
                        final TagValue tagValue = new TagValue();
                        tagValue.id = value.id;
                        tagValue.addLabel("en", value.displayName);
                        attributes.addValue(tagValue);
                    }
                }
                // A free-text item is always added. A multi-select item is added only when its
                // attributes hold a non-null values collection.
                if (attributes.type != TagType.MULTI_SELECT || attributes.values != null)
                {
                    tag.attributes = attributes;
                    tagData.addTag(tag);
                }
            }
        }
        return tagData;
    }

    /**
     * Only enabled categories are mapped. A category of unknown type is skipped.
     */
    public static TagData mapToTagData(final TagCategoryResponseCollectionAdto tagCategoryCollection)
    {
        // Returns an empty TagData when the collection or its category list is null. Only the text
        // and enumerated category types produce tags.
        final TagData tagData = new TagData();
        if (tagCategoryCollection != null && tagCategoryCollection.tagCategories != null)
        {
            for (final TagCategoryResponseAdto category : tagCategoryCollection.tagCategories)
            {
                if (category.isEnabled && category.tagCategoryType != null)
                {
                    final Tag tag = new Tag();
                    tag.id = category.tagCategoryId;
                    final TagAttributes attributes = new TagAttributes();
                    switch (category.tagCategoryType)
                    {
                    case text:
                        attributes.type = TagType.FREE_TEXT;
                        break;
                    case enumerated:
                        attributes.type = TagType.ENUMERATED;
                        break;
                    default:
                        // Inside a switch, continue applies to the enclosing for loop, so a
                        // category of any other type is skipped before a tag is created for it.
                        continue;
                    }

                    mapDisplayName(category, attributes);
                    mapTagValueIds(category, attributes);
                    tag.attributes = attributes;
                    tagData.addTag(tag);

                }
            }
        }
        return tagData;
    }

    /**
     * With i18n present, the default language comes from the default locale and labels come only
     * from the translations, so a null translation list leaves no labels. Without i18n, a single
     * English label of the display name is added.
     */
    static void mapDisplayName(TagCategoryResponseAdto category, TagAttributes attributes)
    {
        attributes.displayName = category.displayName;
        if (category.i18n != null)
        {
            attributes.default_lang = category.i18n.defaultLocale;
            if (category.i18n.translations != null)
            {
                for (final TranslationAdto i18n : category.i18n.translations)
                {
                    // Locale codes are converted to underscore form. For example, "en-US" becomes
                    // the label key "en_US".
                    attributes.addLabel(i18n.isoCode.replace("-", "_"), i18n.displayName);
                }
            }
        }
        else
        {
            attributes.default_lang = "en";
            attributes.addLabel("en", category.displayName);
        }
    }

    /**
     * Values flagged as deleted are skipped. Each remaining value keeps its tag id as the value id
     * and its display name.
     */
    static void mapTagValueIds(TagCategoryResponseAdto category, TagAttributes attributes)
    {
        if (category.tagValueIds != null)
        {
            category.tagValueIds.stream().filter(t -> !t.isDeleted).forEach(value -> {
                final TagValue tagValue = new TagValue();
                tagValue.id = value.tagId;
                tagValue.displayName = value.displayName;
                // A value with no translations gets one English label of its display name, so
                // every mapped value has at least one label.
                if (value.translations == null || value.translations.isEmpty())
                {
                    tagValue.addLabel("en", value.displayName);
                }
                else
                {
                    for (final TranslationAdto translation : value.translations)
                    {
                        tagValue.addLabel(translation.isoCode.replace("-", "_"), translation.displayName);
                    }
                }
                attributes.addValue(tagValue);
            });
        }
    }
}
