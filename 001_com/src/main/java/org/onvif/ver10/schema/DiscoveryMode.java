/*
 * Lists whether a device is discoverable, each constant bound to its XML string; value() returns
 * it, for example "NonDiscoverable" for NON_DISCOVERABLE.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "DiscoveryMode")
@XmlEnum
public enum DiscoveryMode {
    @XmlEnumValue("Discoverable")
    DISCOVERABLE("Discoverable"),
    @XmlEnumValue("NonDiscoverable")
    NON_DISCOVERABLE("NonDiscoverable");

    private final String value;

    DiscoveryMode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
