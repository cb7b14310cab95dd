/*
 * Lists the two SceneOrientationMode values and the exact XML text JAXB uses for each.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "SceneOrientationMode")
@XmlEnum
public enum SceneOrientationMode {
    @XmlEnumValue("MANUAL")
    MANUAL("MANUAL"),
    @XmlEnumValue("AUTO")
    AUTO("AUTO");

    private final String value;

    /**
     * Keeps the XML literal, so value() returns the text written to XML, for example "MANUAL" for
     * MANUAL.
     */
    SceneOrientationMode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
