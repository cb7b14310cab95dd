/*
 * Enumerates the two ScopeDefinition values, mapping FIXED and CONFIGURABLE to their mixed-case
 * XML text.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "ScopeDefinition")
@XmlEnum
public enum ScopeDefinition {
    /**
     * The XML literal differs from the constant name in case, so only "Fixed" unmarshals to FIXED.
     */
    @XmlEnumValue("Fixed")
    FIXED("Fixed"),
    @XmlEnumValue("Configurable")
    CONFIGURABLE("Configurable");

    private final String value;

    ScopeDefinition(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
