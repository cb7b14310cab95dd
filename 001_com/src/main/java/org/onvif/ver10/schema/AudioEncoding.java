/*
 * Maps the XML strings AAC, G711 and G726 to constants. value() returns the exact XML string,
 * which differs from the constant name for G_711 and G_726.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "AudioEncoding")
@XmlEnum
public enum AudioEncoding {
    @XmlEnumValue("AAC")
    AAC("AAC"),
    @XmlEnumValue("G711")
    G_711("G711"),
    @XmlEnumValue("G726")
    G_726("G726");

    private final String value;

    AudioEncoding(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
