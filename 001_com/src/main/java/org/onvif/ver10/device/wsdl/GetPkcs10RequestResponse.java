/*
 * Wraps the reply to a PKCS#10 request as a JAXB root element, carrying the generated request as
 * one BinaryData value.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.BinaryData;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"pkcs10Request"})
@XmlRootElement(name = "GetPkcs10RequestResponse")
public class GetPkcs10RequestResponse {
    // Holds null when the reply omits the Pkcs10Request element.
    @XmlElement(name = "Pkcs10Request")
    protected BinaryData pkcs10Request;
}
