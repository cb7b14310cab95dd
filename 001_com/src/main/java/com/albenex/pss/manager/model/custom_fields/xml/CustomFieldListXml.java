/*
 * Root of the exported document, a custom-fields element. Validators and fields appear as repeated
 * elements with no wrapper around either list.
 */
package com.albenex.pss.manager.model.custom_fields.xml;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "custom-fields")
public class CustomFieldListXml {
    @XmlElement(name = "custom-field-validator")
    public List<CustomFieldValidatorXml> customFieldValidators;

    @XmlElement(name = "custom-field")
    public List<CustomFieldXml> customFields;
}
