package org.pellatec.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.Duration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"uploadUri", "uploadDelay", "expectedDownTime"})
@XmlRootElement(name = "StartFirmwareUpgradeResponse")
public class StartFirmwareUpgradeResponse {
    @XmlElement(name = "UploadUri")
    protected String uploadUri;

    @XmlElement(name = "UploadDelay")
    protected Duration uploadDelay;

    @XmlElement(name = "ExpectedDownTime")
    protected Duration expectedDownTime;

    public String getUploadUri() {
        return uploadUri;
    }

    public void setUploadUri(String value) {
        this.uploadUri = value;
    }

    public Duration getUploadDelay() {
        return uploadDelay;
    }

    public void setUploadDelay(Duration value) {
        this.uploadDelay = value;
    }

    public Duration getExpectedDownTime() {
        return expectedDownTime;
    }

    public void setExpectedDownTime(Duration value) {
        this.expectedDownTime = value;
    }
}
