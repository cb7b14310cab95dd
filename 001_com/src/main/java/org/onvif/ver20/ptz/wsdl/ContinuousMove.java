/*
 * Request wrapper for continuousMove, written as a ContinuousMove root element with ProfileToken,
 * Velocity and Timeout children, in that order.
 */
package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.Duration;

import org.onvif.ver10.schema.PTZSpeed;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"profileToken", "velocity", "timeout"})
@XmlRootElement(name = "ContinuousMove")
public class ContinuousMove {
    @XmlElement(name = "ProfileToken")
    protected String profileToken;

    @XmlElement(name = "Velocity")
    protected PTZSpeed velocity;

    // Holds an xs:duration value through javax.xml.datatype; when it is null, no Timeout element
    // is written.
    @XmlElement(name = "Timeout")
    protected Duration timeout;

    // The accessors read and write the same field that JAXB binds, so a value set here is
    // marshalled as is.
    public Duration getTimeout() {
        return timeout;
    }

    public void setTimeout(Duration value) {
        this.timeout = value;
    }
}
