package org.pellatec.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities", propOrder = {"streamingCapabilities", "profileCapabilities"})
public class Capabilities {
    @XmlElement(name = "StreamingCapabilities")
    protected StreamingCapabilities streamingCapabilities;

    @XmlElement(name = "ProfileCapabilities")
    protected ProfileCapabilities profileCapabilities;

    public StreamingCapabilities getStreamingCapabilities() {
        return streamingCapabilities;
    }

    public void setStreamingCapabilities(StreamingCapabilities value) {
        this.streamingCapabilities = value;
    }

    public ProfileCapabilities getProfileCapabilities() {
        return profileCapabilities;
    }

    public void setProfileCapabilities(ProfileCapabilities value) {
        this.profileCapabilities = value;
    }
}
