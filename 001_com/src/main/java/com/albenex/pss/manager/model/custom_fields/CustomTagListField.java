/*
 * JPA entity subtype, stored under discriminator value 9, whose value is a Variant holding a JSON
 * array of tag strings. getTagValues and the getVariant overloads convert between that text and
 * String arrays through a shared Gson, and several instance methods parse values through
 * getTagValues. Labels for tag ids come from the field's CustomFieldConfig, which toString and the
 * two map builders read when it is set.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

@Entity
@DiscriminatorValue("9")
public class CustomTagListField extends CustomField
{
    private static final long serialVersionUID = -6339898856415605101L;

    private static final CustomFieldValueType VALUE_TYPE = CustomFieldValueType.TAG_LIST;

    private static final Log LOG = Log.makeLog();

    private static final Gson GSON = MetadataGsonBuilder.createSimpleGson();

    /**
     * No-argument constructor for JPA, which instantiates entities reflectively.
     */
    @SuppressWarnings("unused")
    public CustomTagListField()
    {
    }

    public CustomTagListField(CustomField.CustomFieldFieldType fieldType, CustomFieldPurpose purpose, String name, int index, Integer timeout,
            int orderIndexSmall, int orderIndexMedium, int orderIndexWide, FieldColumnWidth columnWidth, CustomFieldConfig config)
    {
        super(fieldType, purpose, name, index, false, timeout, null, orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth, config);
    }

    /**
     * Order-insensitive: both parsed arrays are sorted before comparing, so ["b","a"] equals
     * ["a","b"]. Duplicates still count, so ["a","a"] differs from ["a"] by length. Two nulls are
     * equal and exactly one null is not.
     */
    @Override
    public boolean areEqual(Variant v1, Variant v2)
    {
        if (v1 == null && v2 == null)
        {
            return true;
        }
        else if ((v1 == null) != (v2 == null))
        {
            return false;
        }

        String[] tags1 = getTagValues(v1);
        String[] tags2 = getTagValues(v2);

        if (tags1.length != tags2.length)
        {
            return false;
        }

        // Sorting does not touch the variants, because getTagValues returns freshly parsed arrays;
        // text that cannot be parsed compares like an empty array.
        Arrays.sort(tags1);
        Arrays.sort(tags2);
        return Arrays.compare(tags1, tags2) == 0;
    }

    @Override
    public boolean isEmpty(Variant value)
    {
        // Besides the inherited test, missing or empty text and an empty JSON array (after
        // trimming) count as empty.
        return super.isEmpty(value) || StringUtil.isEmpty(value.getText()) || value.getText().trim().equals("[]");
    }

    /**
     * First tag of the stored default value, or null when the default holds no tags or cannot be
     * parsed.
     */
    @Transient
    public String getDefaultTagValue()
    {
        String[] tags = getTagValues(getDefaultValue());
        return tags == null || tags.length == 0 ? null : tags[0];
    }

    /**
     * Wraps that first tag as plain text, not as a JSON array.
     */
    @Transient
    public Variant getDefaultTagValueVariant()
    {
        String def = getDefaultTagValue();
        return def == null ? null : Variant.text(def);
    }

    /**
     * Parses the variant's text as a JSON string array. Unparseable text is logged and gives an
     * empty array, and so does a JSON null literal.
     */
    public static String[] getTagValues(Variant value)
    {
        if (value != null && StringUtil.isNotEmpty(value.getText()))
        {
            try
            {
                String[] tags = GSON.fromJson(value.getText(), String[].class);
                if (tags != null)
                {
                    return tags;
                }
            }
            catch (Throwable t)
            {
                LOG.error("Error parsing tagValues from '%s'", value.getText());
            }
        }

        return new String[0];
    }

    /**
     * Serialises the array to JSON text; on failure it logs and returns a text variant with null
     * text rather than null.
     */
    public static Variant getVariant(String[] tagValues)
    {
        try
        {
            return Variant.text(GSON.toJson(tagValues));
        }
        catch (Throwable t)
        {
            LOG.error("Error generating tagValues from '%s'", "" + tagValues);
            return Variant.text(null);
        }
    }

    /**
     * Returns the tag as a single JSON string literal, quoted and escaped, or null if encoding
     * fails.
     */
    public static String getEncodedTag(String tag)
    {
        try
        {
            return GSON.toJson(tag);
        }
        catch (Throwable t)
        {
            LOG.error("Error generating JSON-encoded tag from '%s'", "" + tag);
            return null;
        }
    }

    /**
     * Trims the tag first; null or blank gives null, otherwise a one-element array, so " red "
     * becomes ["red"].
     */
    public static Variant getVariant(String tagValue)
    {
        tagValue = StringUtil.trimToNull(tagValue);
        return tagValue == null ? null : getVariant(new String[] { tagValue });
    }

    /**
     * Plain text passthrough in both directions, with no JSON parsing or encoding; null stays
     * null.
     */
    public static Variant value(String v)
    {
        return v == null ? null : Variant.text(v);
    }

    public static String value(Variant v)
    {
        return v == null ? null : v.getText();
    }

    @Override
    @Transient
    public String getValueTypeDescription()
    {
        return "Tag list";
    }

    @Override
    @Transient
    public String getDetailDescription(CFLocale locale)
    {
        return StringUtil.cList(getListValueLabels(locale));
    }

    /**
     * No tags gives null. With a config, each tag id is replaced by its label for the locale and
     * the labels are joined with bare commas, so ids t1 and t2 might give Red,Blue. Without a
     * config the result is an empty string, not null.
     */
    @Override
    public String toString(Variant v, CFLocale locale)
    {
        String[] tags = getTagValues(v);
        if (tags.length == 0)
        {
            return null;
        }

        CustomFieldConfig config = getConfig();
        if (config != null)
        {
            return Arrays.stream(tags).map(t -> config.getValueLabel(t, locale)).collect(Collectors.joining(","));
        }

        return "";
    }

    /**
     * Double dispatch to the visitor's tag-list method.
     */
    @Override
    protected void doAccess(CustomFieldVisitor visitor)
    {
        visitor.visitCustomTagListField(this);
    }

    @Override
    @Transient
    public CustomField.CustomFieldValueType getValueType()
    {
        return VALUE_TYPE;
    }

    /**
     * Maps every label in every locale, trimmed and lower-cased, to its value id for
     * case-insensitive lookup by label; when two values share a label, putIfAbsent keeps the id
     * met first in config.values.
     */
    public Map<String, String> toLabelIdMap()
    {
        Map<String, String> map = new HashMap<>();
        CustomFieldConfig config = getConfig();
        if (config != null)
        {
            config.values.forEach(vc -> vc.labels.values().forEach(label -> map.putIfAbsent(label.trim().toLowerCase(), vc.id)));
        }
        return map;
    }

    /**
     * Maps each value id to its label in the given locale; a repeated id keeps its first entry.
     */
    public Map<String, String> toIdLabelMap(CFLocale locale)
    {
        Map<String, String> map = new HashMap<>();
        if (getConfig() != null)
        {
            getConfig().values.forEach(config -> map.putIfAbsent(config.id, config.getValueLabel(locale)));
        }
        return map;
    }
}
