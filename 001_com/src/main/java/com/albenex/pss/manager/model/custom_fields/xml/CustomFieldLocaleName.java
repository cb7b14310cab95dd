/*
 * Pairs a locale key with the name shown for that locale, bound to locale and value child elements
 * in either order.
 */
package com.albenex.pss.manager.model.custom_fields.xml;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {})
public class CustomFieldLocaleName {
    
    @XmlElement(name = "locale")
    public String localeKey;
    @XmlElement(name = "value")
    public String localeValue;
    
    // JAXB needs this public no-argument constructor to create instances when it reads XML.
    public CustomFieldLocaleName() {
        
    }
    
    public CustomFieldLocaleName(String key, String val){
        this.localeKey = key;
        this.localeValue= val;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public String getLocaleKey() {
        return localeKey;
    }
    
    
}
