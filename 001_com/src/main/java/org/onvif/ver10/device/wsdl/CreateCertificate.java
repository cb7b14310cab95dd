/*
 * Request wrapper of Device.createCertificate; propOrder writes the four fields in the same order
 * as that method's parameters.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"certificateID", "subject", "validNotBefore", "validNotAfter"})
@XmlRootElement(name = "CreateCertificate")
public class CreateCertificate {
    @XmlElement(name = "CertificateID")
    protected String certificateID;

    @XmlElement(name = "Subject")
    protected String subject;

    // Kept as XMLGregorianCalendar, so the date-time fields and any timezone read from the message
    // are kept as they were given.
    @XmlElement(name = "ValidNotBefore")
    protected XMLGregorianCalendar validNotBefore;

    @XmlElement(name = "ValidNotAfter")
    protected XMLGregorianCalendar validNotAfter;

    // Only Subject has accessors; JAXB reaches the other fields directly through FIELD access.
    public String getSubject() {
        return subject;
    }

    public void setSubject(String value) {
        this.subject = value;
    }
}
