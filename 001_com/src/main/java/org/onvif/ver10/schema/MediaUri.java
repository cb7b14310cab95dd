/*
 * Describes a media URI for JAXB: the Uri string, two flags saying when the URI stops being valid,
 * and a timeout, marshalled in that order.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.Duration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MediaUri", propOrder = {"uri", "invalidAfterConnect", "invalidAfterReboot", "timeout"})
public class MediaUri {
    // Primitive booleans default to false and are always marshalled, so a flag that was never set
    // is written as false rather than left out.
    @XmlElement(name = "InvalidAfterConnect")
    protected boolean invalidAfterConnect;

    @XmlElement(name = "InvalidAfterReboot")
    protected boolean invalidAfterReboot;

    // javax.xml.datatype.Duration maps to an xs:duration value such as PT60S; a null timeout
    // leaves the element out.
    @XmlElement(name = "Timeout")
    protected Duration timeout;

    @XmlElement(name = "Uri")
    protected String uri;

    public void setInvalidAfterConnect(boolean value) {
        this.invalidAfterConnect = value;
    }

    public void setInvalidAfterReboot(boolean value) {
        this.invalidAfterReboot = value;
    }

    public Duration getTimeout() {
        return timeout;
    }

    public void setTimeout(Duration value) {
        this.timeout = value;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String value) {
        this.uri = value;
    }
}
