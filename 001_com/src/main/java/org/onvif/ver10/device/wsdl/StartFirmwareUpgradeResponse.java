/*
 * Reply to the firmware upgrade start, writing UploadUri, UploadDelay and ExpectedDownTime in that
 * order, all bound by direct field access.
 */
package org.onvif.ver10.device.wsdl;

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

    // Duration values travel in XML schema duration form, so thirty seconds reads as PT30S.
    @XmlElement(name = "UploadDelay")
    protected Duration uploadDelay;

    @XmlElement(name = "ExpectedDownTime")
    protected Duration expectedDownTime;
}
