/*
 * Wraps the WSDL URL reply as a JAXB root element with one text value.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"wsdlUrl"})
@XmlRootElement(name = "GetWsdlUrlResponse")
public class GetWsdlUrlResponse {
    // A plain string, not validated as a URL, and null when the WsdlUrl element is absent.
    @XmlElement(name = "WsdlUrl")
    protected String wsdlUrl;
}
