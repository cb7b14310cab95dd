/*
 * Binds the CreateTrackResponse element, which holds the TrackToken string set through
 * setTrackToken.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"trackToken"})
@XmlRootElement(name = "CreateTrackResponse")
public class CreateTrackResponse {
    // This is null until setTrackToken is called, and while it is null JAXB writes no TrackToken
    // element.
    @XmlElement(name = "TrackToken")
    protected String trackToken;

    public void setTrackToken(String value) {
        this.trackToken = value;
    }
}
