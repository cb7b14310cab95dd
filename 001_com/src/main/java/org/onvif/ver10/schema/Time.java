/*
 * Stores a clock time as separate hour, minute and second integers, written in that order.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Time", propOrder = {"hour", "minute", "second"})
public class Time {
    // A primitive int defaults to 0, so an absent Hour element reads as midnight's hour.
    @XmlElement(name = "Hour")
    protected int hour;

    @XmlElement(name = "Minute")
    protected int minute;

    @XmlElement(name = "Second")
    protected int second;

    public int getHour() {
        return hour;
    }

    // Stores the value as given with no range check, so setHour(25) keeps 25 and marshals it
    // unchanged.
    public void setHour(int value) {
        this.hour = value;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int value) {
        this.minute = value;
    }

    // The getters return the raw stored ints, including 0 for any element that was never set or
    // parsed.
    public int getSecond() {
        return second;
    }

    public void setSecond(int value) {
        this.second = value;
    }
}
