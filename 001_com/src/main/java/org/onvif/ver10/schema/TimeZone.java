/*
 * Wraps one time zone string written as the TZ element.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TimeZone", propOrder = {"tz"})
public class TimeZone {
    // Stored verbatim; nothing here parses or validates the zone text.
    @XmlElement(name = "TZ")
    protected String tz;

    // Assigns the field that JAXB marshals directly, and a null value leaves the TZ element out.
    public void setTZ(String value) {
        this.tz = value;
    }
}
