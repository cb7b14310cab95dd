/*
 * Carries the 802.11 status reply as a JAXB root element that holds one Dot11Status under the
 * element name Status.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.Dot11Status;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"status"})
@XmlRootElement(name = "GetDot11StatusResponse")
public class GetDot11StatusResponse {
    // The field name differs from the element name, and the @XmlElement name is the one that
    // appears in the XML.
    @XmlElement(name = "Status")
    protected Dot11Status status;
}
