/*
 * JAXB binding for the RelativeMove request body: a profile token, a translation vector and a
 * speed. JAXB reads and writes the fields directly, in the order propOrder fixes, and leaves out
 * any field that is null.
 */
package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.PTZSpeed;
import org.onvif.ver10.schema.PTZVector;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"profileToken", "translation", "speed"})
@XmlRootElement(name = "RelativeMove")
public class RelativeMove {
    @XmlElement(name = "ProfileToken")
    protected String profileToken;

    @XmlElement(name = "Translation")
    protected PTZVector translation;

    @XmlElement(name = "Speed")
    protected PTZSpeed speed;
}
