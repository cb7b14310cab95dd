/*
 * Reply to the restore start, giving an upload URI string and an expected down time as an XML
 * schema duration such as PT2M, written in that order.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.Duration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"uploadUri", "expectedDownTime"})
@XmlRootElement(name = "StartSystemRestoreResponse")
public class StartSystemRestoreResponse {
    @XmlElement(name = "UploadUri")
    protected String uploadUri;

    @XmlElement(name = "ExpectedDownTime")
    protected Duration expectedDownTime;
}
