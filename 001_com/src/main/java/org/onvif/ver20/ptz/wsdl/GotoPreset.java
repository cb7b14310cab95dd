/*
 * Request wrapper for gotoPreset, writing ProfileToken, PresetToken and Speed in that order under
 * the GotoPreset root element. A null speed leaves the Speed element out.
 */
package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.PTZSpeed;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"profileToken", "presetToken", "speed"})
@XmlRootElement(name = "GotoPreset")
public class GotoPreset {
    @XmlElement(name = "ProfileToken")
    protected String profileToken;

    @XmlElement(name = "PresetToken")
    protected String presetToken;

    @XmlElement(name = "Speed")
    protected PTZSpeed speed;
}
