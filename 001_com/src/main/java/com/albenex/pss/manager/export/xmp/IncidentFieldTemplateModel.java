/*
 * Flattens a custom field definition and one value into plain properties for export templates. The
 * constructor copies the field's identity, label, flags and ordering indices, and wraps the
 * default and current values in VariantTemplateModel. That class offers the value as an object,
 * text, date or boolean, each with its own fallback order. A type flag is set from the field's
 * value type so a template can choose how to render the value.
 */
package com.albenex.pss.manager.export.xmp;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.util.DateUtil;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import org.eclipse.jetty.util.StringUtil;

public class IncidentFieldTemplateModel {
    private long id;
    private boolean isText;
    private boolean isDate;
    private boolean isTimestamp;
    private boolean isBool;
    private String name;
    private String displayName;
    private boolean mandatory;
    private int timeout;

    private CustomField.CustomFieldFieldType fieldType;
    private CustomField.CustomFieldPurpose purpose;
    private boolean isDerived;
    private boolean filterByRange;
    private VariantTemplateModel defaultValue;
    private boolean deleted;
    private int numTextLines;
    private int permissionGroup;  // ordinal of the field's permission group
    private VariantTemplateModel value;
    private int orderIndexSmall;
    private int orderIndexMedium;
    private int orderIndexWide;

    /**
     * Read-only view of a Variant that keeps text, date, timestamp and boolean side by side. The
     * date is converted from its server-local date form into a Date.
     */
    public static class VariantTemplateModel {
        private String text;
        private Date date;
        private Date timestamp;
        private Boolean bool;

        public VariantTemplateModel(Variant variant) {
            this.text = variant.getText();
            this.date = DateUtil.fromServerLocalDate(variant.getDate());
            this.timestamp = variant.getTimestamp();
            this.bool = variant.getBool();
        }

        /**
         * Returns the first non-null of text, date, timestamp and boolean, in that order, or null
         * when all are unset.
         */
        public Object getValue() {
            if (text != null) {
                return text;
            }
            if (date != null) {
                return date;
            }
            if (timestamp != null) {
                return timestamp;
            }
            if (bool != null) {
                return bool;
            }
            return null;
        }

        /**
         * Uses a different order from getValue: text, then boolean, then date, then timestamp.
         */
        public String getText() {
            if (text != null) {
                return text;
            }
            if (bool != null) {
                return bool ? "true" : "false";
            }
            if (date != null) {
                // Dates are formatted as year-month-day in the JVM's default zone.
                return DateTimeFormatter.ofPattern("yyyy-MM-dd").withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault()).format(date.toInstant());
            }
            if (timestamp != null) {
                // Timestamps keep milliseconds and carry a numeric offset from the default zone,
                // such as +0100 for a zone one hour ahead of UTC.
                return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault()).format(timestamp.toInstant());
            }
            return null;
        }

        /**
         * Falls back to the timestamp when no date is set, so templates can format either one
         * through a single property.
         */
        public Date getDate() {
            if (date != null) {
                return date;
            }
            if (timestamp != null) {
                return timestamp;
            }
            return null;
        }

        public Boolean getBool() {
            // An unset boolean reads as false, never null.
            return bool != null ? bool : false;
        }
    }

    public IncidentFieldTemplateModel(CustomField field, Variant value, CFLocale locale) {
        this.id = field.getId();
        this.name = field.getName();
        // The label is resolved for the given locale, which may be null.
        this.displayName = field.getLabel(locale);

        this.mandatory = field.isMandatory();

        this.timeout = field.getTimeoutSafe();

        this.fieldType = field.getFieldType();
        this.purpose = field.getPurpose();
        this.isDerived = field.isDerived();
        // A field without a default keeps a null defaultValue rather than an empty wrapper. The
        // same holds for a null value.
        this.defaultValue = field.getDefaultValue() == null ? null : new VariantTemplateModel(field.getDefaultValue());
        this.deleted = field.isDeleted();
        this.value = value == null ? null : new VariantTemplateModel(value);
        this.permissionGroup = field.getPermissionGroup().ordinal();
        this.orderIndexSmall = field.getOrderIndexSmall();
        this.orderIndexMedium = field.getOrderIndexMedium();
        this.orderIndexWide = field.getOrderIndexWide();
        // At most one type flag is set. COMPUTED and any other value type without a case here
        // leave all four flags false.
        switch (field.getValueType()) {
            case BOOL:
                this.isBool = true;
                break;
            case DATE:
                this.isDate = true;
                break;
            case ENUMERATION:
            case TEXT:
            case TAG_LIST:
            case URL:
                this.isText = true;
                break;
            case TIMESTAMP:
                this.isTimestamp = true;
                break;
        }
    }

    public long getId() {
        return id;
    }

    /**
     * The getIsX getters expose the flags to templates under the property names isText, isDate,
     * isTimestamp and isBool.
     */
    public boolean getIsText() {
        return isText;
    }

    public boolean getIsDate() {
        return isDate;
    }

    public boolean getIsTimestamp() {
        return isTimestamp;
    }

    public boolean getIsBool() {
        return isBool;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public CustomField.CustomFieldFieldType getFieldType() {
        return fieldType;
    }

    public CustomField.CustomFieldPurpose getPurpose() {
        return purpose;
    }

    public boolean isDerived() {
        return isDerived;
    }

    public boolean isFilterByRange() {
        return filterByRange;
    }

    public VariantTemplateModel getDefaultValue() {
        return defaultValue;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public int getNumTextLines() {
        return numTextLines;
    }

    public int getPermissionGroup() {
        return permissionGroup;
    }

    public VariantTemplateModel getValue() {
        return value;
    }

    /**
     * Returns only the text part. A value that is a date, timestamp or boolean yields an empty
     * string, as does a missing value.
     */
    public String getStringValue() {
        if (value != null && value.text != null) {
            return value.text;
        }
        return "";
    }

    public String getStringValueIfAny() {
        // Blank text, including whitespace-only text, yields null: "  " gives null, while " a " is
        // returned unchanged.
        if (value != null && !StringUtil.isBlank(value.text)) {
            return value.text;
        }
        return null;
    }

    public int getOrderIndexSmall() {
        return orderIndexSmall;
    }

    public int getOrderIndexMedium() {
        return orderIndexMedium;
    }

    public int getOrderIndexWide() {
        return orderIndexWide;
    }

    public int getTimeout() {
        return timeout;
    }
}
