/*
 * Enumerates the capability categories a request can name, each constant holding the exact XML
 * string that JAXB reads and writes for it.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "CapabilityCategory")
@XmlEnum
public enum CapabilityCategory {
    @XmlEnumValue("Device")
    DEVICE("Device"),
    @XmlEnumValue("Events")
    EVENTS("Events"),
    @XmlEnumValue("Media")
    MEDIA("Media"),
    @XmlEnumValue("All")
    ALL("All"),
    @XmlEnumValue("Imaging")
    IMAGING("Imaging"),
    @XmlEnumValue("PTZ")
    PTZ("PTZ"),
    @XmlEnumValue("Analytics")
    ANALYTICS("Analytics");

    /**
     * Holds the same string as the constant's XmlEnumValue; value() returns it, for example "PTZ"
     * for PTZ and "All" for ALL.
     */
    private final String value;

    CapabilityCategory(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
