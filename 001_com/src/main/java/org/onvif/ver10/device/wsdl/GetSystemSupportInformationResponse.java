/*
 * Wraps the support-information reply as a JAXB root element that holds one SupportInformation
 * value.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.SupportInformation;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"supportInformation"})
@XmlRootElement(name = "GetSystemSupportInformationResponse")
public class GetSystemSupportInformationResponse {
    // JAXB sets this field directly and leaves it null if the SupportInformation element is
    // absent.
    @XmlElement(name = "SupportInformation")
    protected SupportInformation supportInformation;
}
