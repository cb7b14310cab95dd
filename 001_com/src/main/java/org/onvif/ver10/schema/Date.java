/*
 * Maps a calendar date to Year, Month and Day child elements, written in that order by propOrder
 * even though the fields are declared day first.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Date", propOrder = {"year", "month", "day"})
public class Date {
    // The three parts are primitive ints, so each is always written and an absent element reads as
    // 0.
    @XmlElement(name = "Day")
    protected int day;

    @XmlElement(name = "Month")
    protected int month;

    @XmlElement(name = "Year")
    protected int year;

    public void setDay(int value) {
        this.day = value;
    }

    public void setMonth(int value) {
        this.month = value;
    }

    // Only the year has a getter; day and month are set here and read back only through
    // marshalling.
    public int getYear() {
        return year;
    }

    public void setYear(int value) {
        this.year = value;
    }
}
