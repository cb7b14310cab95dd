/*
 * Lists three property operation values, each bound by @XmlEnumValue to its XML spelling.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "PropertyOperation")
@XmlEnum
public enum PropertyOperation {
    @XmlEnumValue("Initialized")
    INITIALIZED("Initialized"),
    @XmlEnumValue("Changed")
    CHANGED("Changed"),
    @XmlEnumValue("Deleted")
    DELETED("Deleted");

    private final String value;

    PropertyOperation(String v) {
        value = v;
    }

    /**
     * Returns that spelling, for example DELETED gives "Deleted", matching the annotation.
     */
    public String value() {
        return value;
    }
}
