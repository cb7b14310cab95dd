package org.pellatec.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"videoSourceToken", "videoSourceModeToken"})
@XmlRootElement(name = "SetVideoSourceMode")
public class SetVideoSourceMode {
    @XmlElement(name = "VideoSourceToken")
    protected String videoSourceToken;

    @XmlElement(name = "VideoSourceModeToken")
    protected String videoSourceModeToken;

    public String getVideoSourceToken() {
        return videoSourceToken;
    }

    public void setVideoSourceToken(String value) {
        this.videoSourceToken = value;
    }

    public String getVideoSourceModeToken() {
        return videoSourceModeToken;
    }

    public void setVideoSourceModeToken(String value) {
        this.videoSourceModeToken = value;
    }
}
