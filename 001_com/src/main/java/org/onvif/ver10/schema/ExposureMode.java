/*
 * Lists the two exposure modes, each constant bound to its uppercase XML string; value() returns
 * "AUTO" or "MANUAL".
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "ExposureMode")
@XmlEnum
public enum ExposureMode {
    @XmlEnumValue("AUTO")
    AUTO("AUTO"),
    @XmlEnumValue("MANUAL")
    MANUAL("MANUAL");

    private final String value;

    ExposureMode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
