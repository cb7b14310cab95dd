/*
 * Reply element for CreateOSD with a single OSDToken string child, the same element name and type
 * that DeleteOSD carries.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"osdToken"})
@XmlRootElement(name = "CreateOSDResponse")
public class CreateOSDResponse {
    @XmlElement(name = "OSDToken")
    protected String osdToken;
}
