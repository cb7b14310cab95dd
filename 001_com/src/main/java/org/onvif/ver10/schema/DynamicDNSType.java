/*
 * Lists the three dynamic DNS update modes, each constant bound to its XML string; value() returns
 * it, for example "ClientUpdates" for CLIENT_UPDATES and "NoUpdate" for NO_UPDATE.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "DynamicDNSType")
@XmlEnum
public enum DynamicDNSType {
    @XmlEnumValue("NoUpdate")
    NO_UPDATE("NoUpdate"),
    @XmlEnumValue("ClientUpdates")
    CLIENT_UPDATES("ClientUpdates"),
    @XmlEnumValue("ServerUpdates")
    SERVER_UPDATES("ServerUpdates");

    private final String value;

    DynamicDNSType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
