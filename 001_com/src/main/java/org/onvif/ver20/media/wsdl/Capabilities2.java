/*
 * Holds media capabilities as ProfileCapabilities and StreamingCapabilities children, assigned
 * through the two setters.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities2", propOrder = {"profileCapabilities", "streamingCapabilities"})
public class Capabilities2 {
    // Declared before profileCapabilities, yet propOrder writes ProfileCapabilities first in the
    // XML. Field declaration order therefore does not decide element order here.
    @XmlElement(name = "StreamingCapabilities")
    protected StreamingCapabilities streamingCapabilities;

    @XmlElement(name = "ProfileCapabilities")
    protected ProfileCapabilities profileCapabilities;

    public void setStreamingCapabilities(StreamingCapabilities value) {
        this.streamingCapabilities = value;
    }

    public void setProfileCapabilities(ProfileCapabilities value) {
        this.profileCapabilities = value;
    }
}
