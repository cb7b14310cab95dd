/*
 * JAXB request body for a seek: a required UTC instant, then an optional direction flag, written
 * in that order.
 */
package org.onvif.ver10.events.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"utcTime", "reverse"})
@XmlRootElement(name = "Seek")
public class Seek {
    @XmlElement(name = "UtcTime", required = true)
    protected XMLGregorianCalendar utcTime;

    // Boxed so it can be null; when null, the Reverse element is left out entirely.
    @XmlElement(name = "Reverse")
    protected Boolean reverse;

    public void setUtcTime(XMLGregorianCalendar value) {
        this.utcTime = value;
    }
}
