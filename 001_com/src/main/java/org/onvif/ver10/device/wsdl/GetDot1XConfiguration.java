/*
 * Requests one 802.1X configuration by its token, which is the only content of this JAXB root
 * element.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"dot1XConfigurationToken"})
@XmlRootElement(name = "GetDot1XConfiguration")
public class GetDot1XConfiguration {
    // Element name Dot1XConfigurationToken is fixed here; the field name itself does not affect
    // the XML.
    @XmlElement(name = "Dot1XConfigurationToken")
    protected String dot1XConfigurationToken;
}
