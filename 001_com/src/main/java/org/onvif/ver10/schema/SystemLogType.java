/*
 * Enumerates the two log kinds, System and Access, with their mixed-case XML literals.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "SystemLogType")
@XmlEnum
public enum SystemLogType {
    /**
     * Only the exact text "System" unmarshals to SYSTEM, because the comparison is case-sensitive.
     */
    @XmlEnumValue("System")
    SYSTEM("System"),
    @XmlEnumValue("Access")
    ACCESS("Access");

    private final String value;

    SystemLogType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
