/*
 * Maps the XML string values Color, Pixelated and Blurred onto three enum constants. Each constant
 * keeps its XML text for value().
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "MaskType")
@XmlEnum
public enum MaskType {
    @XmlEnumValue("Color")
    COLOR("Color"),
    @XmlEnumValue("Pixelated")
    PIXELATED("Pixelated"),
    @XmlEnumValue("Blurred")
    BLURRED("Blurred");

    /**
     * Holds the same text given in the XmlEnumValue annotation. For example, PIXELATED stores
     * "Pixelated".
     */
    private final String value;

    MaskType(String v) {
        value = v;
    }

    /**
     * Returns the XML spelling, such as "Blurred", rather than the Java constant name BLURRED.
     */
    public String value() {
        return value;
    }
}
