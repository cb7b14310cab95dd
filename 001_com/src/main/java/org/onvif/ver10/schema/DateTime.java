/*
 * Pairs a Time and a Date as child elements, marshalled with Time first because propOrder sets
 * that, not the field order.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DateTime", propOrder = {"time", "date"})
public class DateTime {
    // Either part may be null, in which case JAXB leaves that element out.
    @XmlElement(name = "Date")
    protected Date date;

    @XmlElement(name = "Time")
    protected Time time;

    public void setDate(Date value) {
        this.date = value;
    }

    public void setTime(Time value) {
        this.time = value;
    }
}
