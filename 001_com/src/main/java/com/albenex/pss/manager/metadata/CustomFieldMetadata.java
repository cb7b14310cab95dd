/*
 * Copies one custom field definition into a flat object holding its own values, as a
 * ReferenceableMetadata. Common properties are read straight from the CustomField. The value type
 * and the type-specific limits are read through a CustomFieldVisitor, so each concrete field class
 * sets only what applies to it and leaves the rest at their defaults. Either kind of computed
 * field cannot be copied, because the visitor throws an Error for both. The getters return the
 * stored values, with defaults supplied for a missing column width or summary flag.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedField;
import com.albenex.pss.manager.model.custom_fields.CustomDateField;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig;
import com.albenex.pss.manager.model.custom_fields.CustomFieldVisitor;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.model.custom_fields.CustomTimestampField;
import com.albenex.pss.manager.model.custom_fields.CustomUrlField;

import java.util.List;

public class CustomFieldMetadata extends ReferenceableMetadata {
    /**
     * fieldType and purpose start as USER_DEFINED and INCIDENT, so an instance built by the
     * protected constructor has these values. The copying constructor overwrites them.
     */
    private CustomField.CustomFieldFieldType fieldType = CustomField.CustomFieldFieldType.USER_DEFINED;
    private CustomField.CustomFieldPurpose purpose = CustomField.CustomFieldPurpose.INCIDENT;
    /**
     * Set only inside the visitor. It stays null if no visit method runs.
     */
    private CustomField.CustomFieldValueType type;
    private String name;
    private String displayName;
    private int index;
    private boolean mandatory;
    private int timeout;
    private Variant defaultValue;
    private boolean deleted;
    private int orderIndexSmall;
    private int orderIndexMedium;
    private int orderIndexWide;
    private CustomField.FieldColumnWidth columnWidth;
    private boolean genericSearchable;
    private boolean showSearchField;
    /**
     * Boxed so that an absent value can be told apart from false. getShowInSummary turns null into
     * true.
     */
    private Boolean showInSummary;
    private boolean alwaysShow;
    private boolean showInIncidentEditor;
    private boolean showInTranscriptEditor;
    private CustomFieldConfig config;

    //Type specific stuff put here, just for convenience
    private boolean searchedByRange;
    /**
     * Filled only for matching field types: numLines for text fields, maxLength for text and text
     * list fields, and maxItems for text list fields only. Any other type keeps 0 or null here.
     */
    private int numLines;
    private Integer maxLength;
    private Integer maxItems;

    /**
     * Leaves every field at its initialiser or Java default, so type and config are null and
     * columnWidth reads back as MEDIUM.
     */
    protected CustomFieldMetadata() {
    }

    public CustomFieldMetadata(CustomField customField) {
        fieldType = customField.getFieldType();
        purpose = customField.getPurpose();
        name = customField.getName();
        displayName = customField.getDisplayName();
        index = customField.getIndex();
        mandatory = customField.isMandatory();
        timeout = customField.getTimeoutSafe();
        defaultValue = customField.getDefaultValue();
        deleted = customField.isDeleted();
        orderIndexSmall = customField.getOrderIndexSmall();
        orderIndexMedium = customField.getOrderIndexMedium();
        orderIndexWide = customField.getOrderIndexWide();
        columnWidth = customField.getColumnWidth();
        genericSearchable = customField.getGenericSearchable();
        showSearchField = customField.getShowSearchField();
        showInSummary = customField.getShowInSummary();
        alwaysShow = customField.getAlwaysShow();
        showInIncidentEditor = customField.getShowInIncidentEditor();
        showInTranscriptEditor = customField.getShowInTranscriptEditor();
        config = customField.getConfig();

        // Runs after all common properties are copied. The anonymous visitor writes into this
        // object through CustomFieldMetadata.this, and each visit method assigns only the fields
        // that apply to its type.
        customField.access(new CustomFieldVisitor() {
            @Override
            public void visitCustomTimestampField(CustomTimestampField customTimestampField) {
                CustomFieldMetadata.this.type = customTimestampField.getValueType();
            }

            @Override
            public void visitCustomTextField(CustomTextField customTextField) {
                CustomFieldMetadata.this.type = customTextField.getValueType();
                CustomFieldMetadata.this.numLines = customTextField.getNumLines();
                CustomFieldMetadata.this.maxLength = customTextField.getMaxLength();
            }

            @Override
            public void visitCustomTextListField(CustomTextListField customTextListField) {
                CustomFieldMetadata.this.type = customTextListField.getValueType();
                CustomFieldMetadata.this.maxLength = customTextListField.getMaxLength();
                CustomFieldMetadata.this.maxItems = customTextListField.getMaxItems();
            }

            @Override
            public void visitCustomEnumerationField(CustomEnumerationField customEnumerationField) {
                CustomFieldMetadata.this.type = customEnumerationField.getValueType();
            }

            @Override
            public void visitCustomDateField(CustomDateField customDateField) {
                CustomFieldMetadata.this.type = customDateField.getValueType();
                CustomFieldMetadata.this.searchedByRange = customDateField.isSearchedByRange();
            }

            @Override
            public void visitCustomBoolField(CustomBoolField customBoolField) {
                CustomFieldMetadata.this.type = customBoolField.getValueType();
            }

            @Override
            public void visitCustomUrlField(CustomUrlField customUrlField) {
                CustomFieldMetadata.this.type = customUrlField.getValueType();
            }

            // Error is not a subclass of Exception, so a catch of Exception around this
            // constructor will not stop it. Building metadata from a computed field aborts the
            // construction.
            @Override
            public void visitCustomComputedField(CustomComputedField customComputedField) {
                throw new Error("Cannot create metadata for computed field");
            }

            @Override
            public void visitCustomComputedAutoDeleteField(CustomComputedAutoDeleteField field) {
                throw new Error("Cannot create metadata for computed auto delete field");
            }

            @Override
            public void visitCustomTagListField(CustomTagListField field) {
                CustomFieldMetadata.this.type = field.getValueType();
            }
        });
    }

    public CustomField.CustomFieldFieldType getFieldType() {
        return fieldType;
    }

    public CustomField.CustomFieldPurpose getPurpose() {
        return purpose;
    }

    public CustomField.CustomFieldValueType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getIndex() {
        return index;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public int getTimeout() {
        return timeout;
    }

    public Variant getDefaultValue() {
        return defaultValue;
    }

    public boolean isDeleted() {
        return deleted;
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

    /**
     * A null width, for example on an object from the protected constructor, reads back as MEDIUM.
     */
    public CustomField.FieldColumnWidth getColumnWidth() {
        return this.columnWidth == null ? CustomField.FieldColumnWidth.MEDIUM : this.columnWidth;
    }

    public boolean getGenericSearchable() {
        return genericSearchable;
    }

    public boolean getShowSearchField() {
        return showSearchField;
    }

    public boolean isSearchedByRange() {
        return searchedByRange;
    }

    public int getNumLines() {
        return numLines;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    /**
     * Returns null when there is no config. Otherwise it returns the config's values list
     * reference directly, so changes through it reach the stored config.
     */
    public List<CustomFieldConfig.CustomFieldValueConfig> getListConfig() {
        return getConfig() == null ? null : getConfig().values;
    }

    public boolean getShowInSummary() {
        // Default to showing
        return showInSummary == null ? true : showInSummary;
    }

    public boolean getAlwaysShow() {
        return alwaysShow;
    }

    public boolean getShowInIncidentEditor() {
        return showInIncidentEditor;
    }

    public boolean getShowInTranscriptEditor() {
        return showInTranscriptEditor;
    }

    public CustomFieldConfig getConfig() {
        return config;
    }
}
