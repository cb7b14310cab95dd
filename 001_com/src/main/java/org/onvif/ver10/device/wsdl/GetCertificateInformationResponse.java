/*
 * JAXB root element GetCertificateInformationResponse, which returns the details of the
 * certificate named in the matching request.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.CertificateInformation;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"certificateInformation"})
@XmlRootElement(name = "GetCertificateInformationResponse")
public class GetCertificateInformationResponse {
    // Holds a single CertificateInformation child, filled through field access when the response
    // is unmarshalled.
    @XmlElement(name = "CertificateInformation")
    protected CertificateInformation certificateInformation;
}
