/*
 * Enumerates how the date and time are set, NTP or Manual, each with its XML literal.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "SetDateTimeType")
@XmlEnum
public enum SetDateTimeType {
    @XmlEnumValue("NTP")
    NTP("NTP"),
    /**
     * MANUAL is written as "Manual", so the XML text and the constant differ in case.
     */
    @XmlEnumValue("Manual")
    MANUAL("Manual");

    private final String value;

    SetDateTimeType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
