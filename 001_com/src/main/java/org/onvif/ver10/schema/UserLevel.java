/*
 * Maps the five UserLevel values, from Administrator down to Anonymous plus Extended, to their XML
 * literals.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "UserLevel")
@XmlEnum
public enum UserLevel {
    /**
     * Case-sensitive matching means only "Administrator" unmarshals to ADMINISTRATOR.
     */
    @XmlEnumValue("Administrator")
    ADMINISTRATOR("Administrator"),
    @XmlEnumValue("Operator")
    OPERATOR("Operator"),
    @XmlEnumValue("User")
    USER("User"),
    @XmlEnumValue("Anonymous")
    ANONYMOUS("Anonymous"),
    /**
     * EXTENDED has its own literal "Extended"; text that matches no literal does not map to it.
     */
    @XmlEnumValue("Extended")
    EXTENDED("Extended");

    private final String value;

    UserLevel(String v) {
        value = v;
    }

    /**
     * Returns the XML literal, not name(), so USER gives "User" rather than "USER".
     */
    public String value() {
        return value;
    }
}
