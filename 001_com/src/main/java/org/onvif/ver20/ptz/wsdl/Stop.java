/*
 * Binds the Stop request for a profile, with PanTilt and Zoom flags. Both flags are Boolean
 * wrappers, so a null leaves that element out rather than sending false.
 */
package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"profileToken", "panTilt", "zoom"})
@XmlRootElement(name = "Stop")
public class Stop {
    @XmlElement(name = "ProfileToken")
    protected String profileToken;

    @XmlElement(name = "PanTilt")
    protected Boolean panTilt;

    @XmlElement(name = "Zoom")
    protected Boolean zoom;
}
