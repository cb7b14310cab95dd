/*
 * Converts a custom-field value from the shape one field definition uses into the shape another
 * field definition expects, returning null when no usable value results. coerce rejects empty
 * sources, then dispatches on the target field through an anonymous visitor whose callbacks call
 * the protected coerceTo* helpers. Most helpers go through coerceToTextArray, which flattens any
 * source into text parts. coerceFromVariant handles values with no known source definition by
 * choosing one from whichever Variant slot is set, then calls coerce. A CustomFieldCoercerOptions
 * held by the coercer supplies the boolean parsing mode, whether unmatched values are kept, and
 * the zone for timestamp text.
 */
package com.albenex.pss.manager.logic.customFields;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedField;
import com.albenex.pss.manager.model.custom_fields.CustomDateField;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldVisitor;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.model.custom_fields.CustomTimestampField;
import com.albenex.pss.manager.model.custom_fields.CustomUrlField;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.stream.Stream;

public class CustomFieldCoercer {

    /**
     * Used only in coerceFromVariant, to test whether text parses as a JSON string array.
     */
    private static final Gson GSON = MetadataGsonBuilder.createSimpleGson();

    /**
     * Only the reference is held, so calling setters on the same options object later changes how
     * later coercions behave.
     */
    private CustomFieldCoercerOptions options;

    /**
     * Defaults: boolean text goes through Variant.asBool, unmatched enum and tag values are
     * dropped, and timestamps are formatted in the system default zone.
     */
    public CustomFieldCoercer() {
        this(new CustomFieldCoercerOptions());
    }

    public CustomFieldCoercer(CustomFieldCoercerOptions options) {
        this.options = options;
    }

    /**
     * @param srcFieldDef Source field definition
     * @param srcValue Source value
     * @param targetFieldDef Target field definition
     * @param locale Locale in which value should be represented (mostly for enumeration field types).
     * @return Coerced value, null if there is no match.
     */
    public Variant coerce(CustomField srcFieldDef, Variant srcValue, CustomField targetFieldDef, CFLocale locale) {
        // Empty sources stop here, so no target helper is reached for them.
        if (srcFieldDef.isEmpty(srcValue)) {
            return null;
        }

        // Each callback stores its result in targetValue, which coerce reads once access returns;
        // any callback that stores nothing leaves it null.
        var targetVisitor = new CustomFieldVisitor() {

            private Variant targetValue;

            @Override
            public void visitCustomTextField(CustomTextField target) {
                this.targetValue = coerceToTextVariant(srcFieldDef, srcValue, locale);
            }

            @Override
            public void visitCustomTextListField(CustomTextListField target) {
                this.targetValue = coerceToTextListVariant(srcFieldDef, srcValue, locale);
            }

            @Override
            public void visitCustomUrlField(CustomUrlField target) {
                // URL targets get exactly the text a text target would get; no URL check happens
                // here.
                this.targetValue = coerceToTextVariant(srcFieldDef, srcValue, locale);
            }

            @Override
            public void visitCustomBoolField(CustomBoolField target) {
                this.targetValue = coerceToBoolVariant(srcFieldDef, srcValue);
            }

            @Override
            public void visitCustomDateField(CustomDateField target) {
                this.targetValue = coerceToDateVariant(srcFieldDef, srcValue, locale);
            }

            @Override
            public void visitCustomTimestampField(CustomTimestampField target) {
                this.targetValue = coerceToTimestampVariant(srcFieldDef, srcValue, locale);
            }

            @Override
            public void visitCustomEnumerationField(CustomEnumerationField target) {
                this.targetValue = coerceToEnumVariant(srcFieldDef, srcValue, target, locale);
            }

            @Override
            public void visitCustomTagListField(CustomTagListField target) {
                this.targetValue = coerceToTagListVariant(srcFieldDef, srcValue, target, locale);
            }

            // Computed targets store nothing, so coerce returns null for them.
            @Override
            public void visitCustomComputedField(CustomComputedField customComputedField) {
            }

            @Override
            public void visitCustomComputedAutoDeleteField(CustomComputedAutoDeleteField field) {
            }
        };
        targetFieldDef.access(targetVisitor);

        return targetVisitor.targetValue;
    }

    protected Variant coerceToTextVariant(CustomField srcFieldDef, Variant srcValue, CFLocale locale) {
        String text = coerceToText(srcFieldDef, srcValue, locale);
        return text == null ? null : Variant.text(text);
    }

    protected Variant coerceToDateVariant(CustomField srcFieldDef, Variant srcValue, CFLocale locale) {
        LocalDate date = null;

        // The date slot wins, then the timestamp slot, then text.
        if (srcValue != null) {
            if (srcValue.getDate() != null) {
                date = srcValue.getDate();
            } else if (srcValue.getTimestamp() != null) {
                // Uses the server zone id to derive the local date.
                date = DateUtil.toServerLocalDate(srcValue.getTimestamp());
            } else {
                // split is false, so comma-separated text stays one part; a tag-list source with
                // two labels gives two parts and therefore no date.
                String texts[] = coerceToTextArray(srcFieldDef, srcValue, false, locale);
                if (texts != null && texts.length == 1) {
                    date = DateUtil.parseDate(texts[0], false);
                }
            }
        }
        return date == null ? null : Variant.date(date);
    }

    protected Variant coerceToTimestampVariant(CustomField srcFieldDef, Variant srcValue, CFLocale locale) {
        Date timestamp = null;
        if (srcValue != null) {
            if (srcValue.getTimestamp() != null) {
                timestamp = srcValue.getTimestamp();
            } else if (srcValue.getDate() != null) {
                // Mirrors the timestamp-to-date step above, going from a server local date back to
                // an instant.
                timestamp = DateUtil.fromServerLocalDate(srcValue.getDate());
            } else {
                String texts[] = coerceToTextArray(srcFieldDef, srcValue, false, locale);
                if (texts != null && texts.length == 1) {
                    // Text is parsed in the system default zone, not in the zone from options.
                    timestamp = DateUtil.toDate(DateUtil.parseDateTime(texts[0], ZoneId.systemDefault()));
                }
            }
        }
        return timestamp == null ? null : Variant.timestamp(timestamp);
    }

    protected Variant coerceToBoolVariant(CustomField srcFieldDef, Variant srcValue) {
        if (srcValue.getBool() != null) {
            return Variant.bool(srcValue.getBool());
        }
        String str = StringUtil.trimToNull(srcValue.getText());

        // In vault format, any non-blank text except "no" or "false" in any case is true, and
        // missing or blank text is false; "Yes" and "0" both give true, "FALSE" gives false.
        if (options.isVaultValueFormat()) {
            boolean value = str != null && !"no".equalsIgnoreCase(str) && !"false".equalsIgnoreCase(str);
            return Variant.bool(value);
        }

        return Variant.asBool(str);
    }

    protected Variant coerceToEnumVariant(CustomField srcFieldDef, Variant srcValue, CustomField targetFieldDef, CFLocale locale) {
        // An enum target takes exactly one text part; zero or several parts give null.
        String[] texts = coerceToTextArray(srcFieldDef, srcValue, false, locale);
        if (texts == null || texts.length != 1) {
            return null;
        }

        String text = texts[0];
        // Without keepMissingValues, the text is replaced by the case-insensitive match from the
        // target's list, so "high" becomes "High" if the list holds "High", and a value not in the
        // list gives null; with it, the text passes through unchanged.
        if (!options.keepMissingValues()) {
            // Copied because the lambda needs an effectively final variable.
            String finalText = text;
            text = targetFieldDef.getListValues().stream().filter(finalText::equalsIgnoreCase).findFirst().orElse(null);
        }

        return text == null ? null : Variant.text(text);
    }

    protected Variant coerceToTagListVariant(CustomField srcFieldDef, Variant srcValue, CustomTagListField targetFieldDef,
                                             CFLocale locale) {
        // Target tags keyed by label, so source text is looked up by label and stored as the tag
        // id.
        Map<String, String> targetTagMap = targetFieldDef.toLabelIdMap();
        String tags[] = null;
        // A boolean source becomes the first synonym, in the listed order, that exists as a target
        // label; if none exists, tags stays null and the result is null.
        if (srcFieldDef.getValueType() == CustomField.CustomFieldValueType.BOOL) {
            Boolean bool = CustomBoolField.value(srcValue);
            String[] tagValues = bool != null && bool ? new String[] {"1", "yes", "true", "on"}
                    : new String[] {"0", "no", "false", "off"};
            for (String value : tagValues) {
                String id = targetTagMap.get(value);
                if (id != null) {
                    tags = new String[] {id};
                    break;
                }
            }
        } else {
            // split is true, so "red, blue" becomes two parts.
            String[] texts = coerceToTextArray(srcFieldDef, srcValue, true, locale);
            if (texts == null || texts.length == 0) {
                return null;
            }
            tags = Stream.of(texts)
                    .map(t -> {
                        // Each part is lowercased and trimmed before lookup; unmatched parts
                        // survive in lowercase only with keepMissingValues, and distinct then
                        // merges repeats, so "Red, red" yields one tag.
                        String tag = t.toLowerCase().trim();
                        String validTag = targetTagMap.get(tag);
                        return validTag == null && options.keepMissingValues() ? tag : validTag;
                    })
                    .filter(t -> t != null)
                    .distinct()
                    .toArray(String[]::new);
        }
        // An empty tag list comes back as null, not as an empty variant.
        return tags == null || tags.length == 0 ? null : CustomTagListField.getVariant(tags);
    }

    protected Variant coerceToTextListVariant(CustomField srcFieldDef, Variant srcValue, CFLocale locale) {
        String tags[] = coerceToTextArray(srcFieldDef, srcValue, true, locale);
        return tags == null || tags.length == 0 ? null : CustomTagListField.getVariant(tags);
    }

    public String coerceToText(CustomField fieldDef, Variant srcValue, CFLocale locale) {
        String[] texts = coerceToTextArray(fieldDef, srcValue, false, locale);
        // Parts are joined with a bare comma, so labels "A" and "B" give "A,B".
        return texts == null || texts.length == 0 ? null : String.join(",", texts);
    }

    /**
     * Converts the source value to its text parts. Tag-list values are returned as their labels rather than
     * the raw tag ids.
     */
    public String[] coerceToTextArray(CustomField srcFieldDef, Variant srcValue, boolean split, CFLocale locale) {
        // A null value gives null; otherwise the source's value type picks how the value is read.
        if (srcValue == null) {
            return null;
        }
        String coerced = null;

        switch (srcFieldDef.getValueType()) {
            case TEXT_LIST:
                // Text-list values come back as they are, whatever split says.
                return CustomTextListField.getTextListValues(srcValue);
            case TAG_LIST:
                // The cast relies on TAG_LIST definitions being CustomTagListField. Ids are turned
                // into labels for the locale; unknown ids stay raw with keepMissingValues and are
                // dropped otherwise, and if every id is dropped the result is null.
                Map<String, String> idsToLabels = ((CustomTagListField) srcFieldDef).toIdLabelMap(locale);
                String[] result = Stream.of(CustomTagListField.getTagValues(srcValue))
                        .map(v -> {
                            String validLabel = idsToLabels.get(v);
                            return validLabel == null && options.keepMissingValues() ? v : validLabel;
                        })
                        .filter(label -> label != null)
                         .toArray(String[]::new);

                return result.length == 0 ? null : result;
            case TIMESTAMP:
                Date date = srcValue.getTimestamp();
                if (date != null) {
                    // The timestamp becomes ISO offset date-time text in the options zone.
                    coerced = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(date.toInstant().atZone(options.getZoneId()));
                }
                break;
            default:
                // Text is tried first and trimmed. With split, " a, ,b " gives ["a","b"]; text
                // holding only commas gives an empty array rather than null.
                if (StringUtil.isNotEmptyIncludingWhitespace(srcValue.getText())) {
                    coerced = srcValue.getText().trim();
                    if (split) {
                        return Arrays.stream(coerced.split(",")).map(StringUtil::trimToNull).filter(s -> s != null).toArray(String[]::new);
                    }
                } else if (srcValue.getBool() != null) {
                    // Without text, a boolean gives "true" or "false", and a date gives ISO
                    // local-date text.
                    coerced = srcValue.getBool().toString();
                } else if (srcValue.getDate() != null) {
                    coerced = srcValue.getDate().format(DateTimeFormatter.ISO_LOCAL_DATE);
                }
                break;
        }

        return coerced == null ? null : new String[] {coerced};
    }

    public Variant coerceFromVariant(Variant srcValue, CustomField targetFieldDef, CFLocale locale) {
        if (srcValue == null) {
            return null;
        }
        CustomField guessedFieldDef;
        // The source definition is chosen from the first set slot, in the order timestamp, date,
        // boolean, then text.
        if (srcValue.getTimestamp() != null) {
            guessedFieldDef = new CustomTimestampField();
        } else if (srcValue.getDate() != null) {
            guessedFieldDef = new CustomDateField();
        } else if (srcValue.getBool() != null) {
            guessedFieldDef = new CustomBoolField();
        } else {
            guessedFieldDef = new CustomTextField();
            // custom value is a Variant marked Text but we need to check if it is actually a JSON array.
            if (srcValue.getText() != null && srcValue.getText().startsWith("[")) {
                try {
                    // The parsed array is discarded; only whether parsing succeeds matters.
                    GSON.fromJson(srcValue.getText(), String[].class);
                    if (targetFieldDef.getValueType() == CustomField.CustomFieldValueType.TAG_LIST) {
                        guessedFieldDef = targetFieldDef;
                    } else {
                        guessedFieldDef = new CustomTextListField();
                    }
                } catch (JsonSyntaxException ignore) {
                    // text is just a string after all
                }
            }
        }
        return coerce(guessedFieldDef, srcValue, targetFieldDef, locale);
    }
}
