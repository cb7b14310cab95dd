/*
 * Builds the request for a PKCS#10 certificate request as a JAXB root element made of a
 * certificate ID, a subject string and binary attributes.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.BinaryData;

/**
 * The propOrder fixes the element order as CertificateID, Subject, Attributes; JAXB writes them in
 * that sequence whatever the field order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"certificateID", "subject", "attributes"})
@XmlRootElement(name = "GetPkcs10Request")
public class GetPkcs10Request {
    @XmlElement(name = "CertificateID")
    protected String certificateID;

    @XmlElement(name = "Subject")
    protected String subject;

    // The attributes are carried as BinaryData and passed through as they are.
    @XmlElement(name = "Attributes")
    protected BinaryData attributes;

    // A plain field read that JAXB does not use under field access, so it serves only Java
    // callers.
    public String getSubject() {
        return subject;
    }

    // A direct assignment with no checks; passing null drops the Subject element from the
    // marshalled request.
    public void setSubject(String value) {
        this.subject = value;
    }
}
