/*
 * Wraps the dynamic DNS reply as a JAXB root element that holds one DynamicDNSInformation value.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.DynamicDNSInformation;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"dynamicDNSInformation"})
@XmlRootElement(name = "GetDynamicDNSResponse")
public class GetDynamicDNSResponse {
    // JAXB fills this by field access, and it remains null if the element is missing.
    @XmlElement(name = "DynamicDNSInformation")
    protected DynamicDNSInformation dynamicDNSInformation;
}
