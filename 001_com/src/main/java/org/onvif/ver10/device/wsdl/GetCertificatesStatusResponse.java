/*
 * JAXB root element GetCertificatesStatusResponse, which returns one status entry for each
 * certificate the device reports.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.onvif.ver10.schema.CertificateStatus;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"certificateStatus"})
@XmlRootElement(name = "GetCertificatesStatusResponse")
public class GetCertificatesStatusResponse {
    // Each repeated CertificateStatus element becomes one list entry, kept in the order it appears
    // in the XML.
    @XmlElement(name = "CertificateStatus")
    protected List<CertificateStatus> certificateStatus;
}
