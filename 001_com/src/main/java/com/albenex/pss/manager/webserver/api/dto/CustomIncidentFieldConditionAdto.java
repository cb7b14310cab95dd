/*
 * Carries one custom incident field condition to API clients: the field's id, name and localised
 * label, three flags telling which kind of field it is, and the condition's value. One constructor
 * reads these from a model condition and its field. The other assembles them from an already built
 * field DTO plus a value. equals and toString work on the public fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldCondition;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CustomIncidentFieldConditionAdto")
public class CustomIncidentFieldConditionAdto {
    @Schema(description = "Unique identifier")
    public Long fieldId;
    @Schema(description = "Condition name")
    public String fieldName;
    @Schema(description = "Condition display name")
    public String fieldDisplayName;
    @Schema(description = "Is condition a checkbox")
    public boolean isBool;
    @Schema(description = "Is condition a dropdown")
    public boolean isEnum;
    @Schema(description = "Is condition a tag list")
    public boolean isTagList;
    @Schema(implementation = VariantAdto.class, description = "Condition value")
    public VariantAdto value;

    /**
     * Kept for frameworks such as JAXB that create instances reflectively before filling the
     * public fields.
     */
    @SuppressWarnings("unused")
    protected CustomIncidentFieldConditionAdto() {
    }

    /**
     * The label is resolved for the given locale, so the same condition yields a different display
     * name per locale.
     */
    public CustomIncidentFieldConditionAdto(CustomFieldCondition condition, CFLocale locale) {
        this.fieldId = condition.getField().getId();
        this.fieldName = condition.getField().getName();
        this.fieldDisplayName = condition.getField().getLabel(locale);
        // Each flag is set from the field's runtime subclass; a field of none of the three types
        // leaves all flags false.
        this.isBool = condition.getField() instanceof CustomBoolField;
        this.isEnum = condition.getField() instanceof CustomEnumerationField;
        this.isTagList = condition.getField() instanceof CustomTagListField;
        // A condition without a value gives a null value here rather than a wrapped null.
        this.value = condition.getValue() == null ? null : new VariantAdto(condition.getValue());
    }

    public CustomIncidentFieldConditionAdto(CustomFieldAdto fieldAdto, VariantAdto value) {
        this.fieldId = fieldAdto.id;
        this.fieldName = fieldAdto.name;
        this.fieldDisplayName = fieldAdto.displayName;
        // The flags come from the field DTO's own settings instead of a type check, and the value
        // is stored as passed.
        this.isBool = ObjectUtil.isTrue(fieldAdto.isBool);
        this.isEnum = ObjectUtil.isTrue(fieldAdto.isEnumeration);
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Uses a pattern variable, so a null argument or another type fails this test and returns
        // false.
        if (!(o instanceof CustomIncidentFieldConditionAdto obj)) {
            return false;
        }
        return ObjectUtil.areEqual(this.fieldId, obj.fieldId)
                && ObjectUtil.areEqual(this.fieldName, obj.fieldName)
                && ObjectUtil.areEqual(this.fieldDisplayName, obj.fieldDisplayName)
                && ObjectUtil.areEqual(this.isBool, obj.isBool)
                && ObjectUtil.areEqual(this.isEnum, obj.isEnum)
                && ObjectUtil.areEqual(this.value, obj.value);
    }

    @Override
    public String toString() {
        return String.format("CustomIncidentFieldConditionAdto{ %s/%s/%s, b=%s, e=%s, v=%s }",
                this.fieldId, this.fieldName, this.fieldDisplayName,
                this.isBool, this.isEnum, this.value);
    }
}
