/*
 * Request body for setting the clock: JAXB writes the children in propOrder sequence,
 * DateTimeType, DaylightSavings, TimeZone and then UTCDateTime, whatever the field order. Callers
 * use the three setters, and the UTC value is reached only through JAXB field access.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.DateTime;
import org.onvif.ver10.schema.SetDateTimeType;
import org.onvif.ver10.schema.TimeZone;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"dateTimeType", "daylightSavings", "timeZone", "utcDateTime"})
@XmlRootElement(name = "SetSystemDateAndTime")
public class SetSystemDateAndTime {
    @XmlElement(name = "DateTimeType")
    protected SetDateTimeType dateTimeType;

    // Because this is a primitive, it is always marshalled, and a request without a
    // DaylightSavings element unmarshals as false.
    @XmlElement(name = "DaylightSavings")
    protected boolean daylightSavings;

    @XmlElement(name = "TimeZone")
    protected TimeZone timeZone;

    @XmlElement(name = "UTCDateTime")
    protected DateTime utcDateTime;

    public void setDateTimeType(SetDateTimeType value) {
        this.dateTimeType = value;
    }

    public void setDaylightSavings(boolean value) {
        this.daylightSavings = value;
    }

    public void setTimeZone(TimeZone value) {
        this.timeZone = value;
    }
}
