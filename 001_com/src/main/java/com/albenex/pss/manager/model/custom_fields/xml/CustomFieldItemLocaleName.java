/*
 * Wraps the per-locale names of one custom-field item, so that JAXB writes a single locale-names
 * element holding one locale-name child for each entry.
 */
package com.albenex.pss.manager.model.custom_fields.xml;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlRootElement
@XmlType(propOrder = {})
public class CustomFieldItemLocaleName {
    
    @XmlElementWrapper(name = "locale-names")
    @XmlElement(name = "locale-name")
    public List<CustomFieldLocaleName> customFieldLocaleNames;
    
    public CustomFieldItemLocaleName() {
        
    }
    
    // The given list is stored by reference, so later changes to it show up in this object.
    public CustomFieldItemLocaleName(List<CustomFieldLocaleName> itemDisplayNames){
        this.customFieldLocaleNames = itemDisplayNames;
    }

    public List<CustomFieldLocaleName> getCustomFieldLocaleNames() {
        return customFieldLocaleNames;
    }
    
    
}
