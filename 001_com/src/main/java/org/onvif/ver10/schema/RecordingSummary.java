/*
 * Summarises stored recordings as a DataFrom to DataUntil span and a recording count, marshalled
 * in that order.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordingSummary", propOrder = {"dataFrom", "dataUntil", "numberRecordings"})
public class RecordingSummary {
    @XmlElement(name = "DataFrom")
    protected XMLGregorianCalendar dataFrom;

    @XmlElement(name = "DataUntil")
    protected XMLGregorianCalendar dataUntil;

    // An int, so NumberRecordings is always written, as 0 if never set.
    @XmlElement(name = "NumberRecordings")
    protected int numberRecordings;

    // Nothing checks that DataFrom precedes DataUntil, and each setter stores its value as given.
    public void setDataFrom(XMLGregorianCalendar value) {
        this.dataFrom = value;
    }

    public void setDataUntil(XMLGregorianCalendar value) {
        this.dataUntil = value;
    }

    public void setNumberRecordings(int value) {
        this.numberRecordings = value;
    }
}
