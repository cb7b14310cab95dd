/*
 * Binds a named configuration to XML: Name and UseCount become child elements written in that
 * order, and token becomes an attribute, each with a plain getter and setter.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationEntity", propOrder = {"name", "useCount"})
public class ConfigurationEntity {
    @XmlElement(name = "Name", required = true)
    protected String name;

    // A primitive int, so it is always written and an absent UseCount element leaves 0.
    @XmlElement(name = "UseCount")
    protected int useCount;

    // Declared required for the binding, yet setToken stores any value given, null included.
    @XmlAttribute(name = "token", required = true)
    protected String token;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public int getUseCount() {
        return useCount;
    }

    public void setUseCount(int value) {
        this.useCount = value;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }
}
