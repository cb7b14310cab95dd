/*
 * Pairs a TrackToken string with its TrackConfiguration, written in that order. Java code can only
 * set them, and a null field is omitted on marshal.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetTracksResponseItem", propOrder = {"trackToken", "configuration"})
public class GetTracksResponseItem {
    @XmlElement(name = "TrackToken")
    protected String trackToken;

    @XmlElement(name = "Configuration")
    protected TrackConfiguration configuration;

    // The token is kept as a plain string; no format is enforced here.
    public void setTrackToken(String value) {
        this.trackToken = value;
    }

    public void setConfiguration(TrackConfiguration value) {
        this.configuration = value;
    }
}
