/*
 * Describes one recorded track by its token, type, description and the DataFrom and DataTo bounds
 * of its data. Fields are marshalled in the order set by propOrder, not in declaration order.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Description is declared before TrackType, but propOrder writes TrackType first.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TrackInformation", propOrder = {"trackToken", "trackType", "description", "dataFrom", "dataTo"})
public class TrackInformation {
    @XmlElement(name = "TrackToken")
    protected String trackToken;

    @XmlElement(name = "Description")
    protected String description;

    @XmlElement(name = "TrackType")
    protected TrackType trackType;

    // XMLGregorianCalendar carries an xs:dateTime, including an optional time zone, into the XML
    // unchanged.
    @XmlElement(name = "DataFrom")
    protected XMLGregorianCalendar dataFrom;

    // Nothing in this class relates DataTo to DataFrom; each is stored independently.
    @XmlElement(name = "DataTo")
    protected XMLGregorianCalendar dataTo;

    public void setTrackToken(String value) {
        this.trackToken = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public void setTrackType(TrackType value) {
        this.trackType = value;
    }

    // The setter keeps the reference passed in, so a later change to that calendar object changes
    // what is marshalled.
    public void setDataFrom(XMLGregorianCalendar value) {
        this.dataFrom = value;
    }

    public void setDataTo(XMLGregorianCalendar value) {
        this.dataTo = value;
    }
}
