/*
 * Maps the four SearchState values to their XML text, with each constant upper case and each
 * literal mixed case.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "SearchState")
@XmlEnum
public enum SearchState {
    /**
     * Unmarshalling compares this literal exactly, so "QUEUED" in XML would not match QUEUED.
     */
    @XmlEnumValue("Queued")
    QUEUED("Queued"),
    @XmlEnumValue("Searching")
    SEARCHING("Searching"),
    @XmlEnumValue("Completed")
    COMPLETED("Completed"),
    /**
     * UNKNOWN is an ordinary value here with its own literal, not a fallback for unrecognised
     * text.
     */
    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown");

    private final String value;

    SearchState(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
