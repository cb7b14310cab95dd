/*
 * Holds one custom-field validator's type, name, description and pattern for XML binding, copied
 * from a CustomFieldValidator. The empty propOrder leaves element order unconstrained.
 */
package com.albenex.pss.manager.model.custom_fields.xml;

import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {})
public class CustomFieldValidatorXml {
    // Unlike the other elements, type is not marked required, so it can be left null and omitted,
    // as the export does for clients below version 16.
    @XmlElement
    public String type;

    @XmlElement(required = true, nillable = false)
    public String name;

    @XmlElement(required = true, nillable = false)
    public String description;

    @XmlElement(required = true, nillable = false)
    public String pattern;

    protected CustomFieldValidatorXml() {
    }

    public CustomFieldValidatorXml(CustomFieldValidator src) {
        // Stores the enum constant's name, so src.getType() must not be null here.
        this.type = src.getType().name();
        this.name = src.getName();
        this.description = src.getDescription();
        this.pattern = src.getPattern();
    }

    @Override
    public String toString() {
        return name;
    }
}
