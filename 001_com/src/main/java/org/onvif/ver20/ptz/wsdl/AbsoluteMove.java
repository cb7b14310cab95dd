/*
 * Request wrapper for absoluteMove, marshalled as the AbsoluteMove root element with ProfileToken,
 * Position and Speed children.
 */
package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.PTZSpeed;
import org.onvif.ver10.schema.PTZVector;

/**
 * The propOrder fixes the child sequence on the wire; reordering it changes the XML that is sent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"profileToken", "position", "speed"})
@XmlRootElement(name = "AbsoluteMove")
public class AbsoluteMove {
    @XmlElement(name = "ProfileToken")
    protected String profileToken;

    @XmlElement(name = "Position")
    protected PTZVector position;

    @XmlElement(name = "Speed")
    protected PTZSpeed speed;
}
