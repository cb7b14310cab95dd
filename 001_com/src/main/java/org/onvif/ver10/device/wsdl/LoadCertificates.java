/*
 * Binds the LoadCertificates request element. The nvtCertificate field holds each NVTCertificate
 * child as a Certificate, and the one-entry propOrder makes that list the type's only content.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.onvif.ver10.schema.Certificate;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"nvtCertificate"})
@XmlRootElement(name = "LoadCertificates")
public class LoadCertificates {
    @XmlElement(name = "NVTCertificate")
    protected List<Certificate> nvtCertificate;
}
