/*
 * Holds a device clock setting made of the set type, a daylight-saving flag, a time zone, and UTC
 * and local date-times. Only the UTC value can be read back in Java.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * propOrder, not field declaration order, fixes the XML sequence, so LocalDateTime is written last
 * even though its field is declared third.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SystemDateTime", propOrder = {"dateTimeType", "daylightSavings", "timeZone", "utcDateTime", "localDateTime"})
public class SystemDateTime {
    @XmlElement(name = "DateTimeType")
    protected SetDateTimeType dateTimeType;

    // A primitive flag, so it is false when missing and always written on marshal.
    @XmlElement(name = "DaylightSavings")
    protected boolean daylightSavings;

    // Declared before timeZone, but marshalled after UTCDateTime because of propOrder.
    @XmlElement(name = "LocalDateTime")
    protected DateTime localDateTime;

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

    public void setLocalDateTime(DateTime value) {
        this.localDateTime = value;
    }

    public void setTimeZone(TimeZone value) {
        this.timeZone = value;
    }

    // Returns null when the parsed XML had no UTCDateTime element.
    public DateTime getUTCDateTime() {
        return utcDateTime;
    }

    public void setUTCDateTime(DateTime value) {
        this.utcDateTime = value;
    }
}
