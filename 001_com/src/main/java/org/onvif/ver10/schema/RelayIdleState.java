/*
 * Maps the two relay idle states to lower-case XML strings.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "RelayIdleState")
@XmlEnum
public enum RelayIdleState {
    @XmlEnumValue("closed")
    CLOSED("closed"),
    @XmlEnumValue("open")
    OPEN("open");

    private final String value;

    RelayIdleState(String v) {
        value = v;
    }

    /**
     * Returns the lower-case form: for example CLOSED gives "closed", while name() gives "CLOSED".
     */
    public String value() {
        return value;
    }
}
