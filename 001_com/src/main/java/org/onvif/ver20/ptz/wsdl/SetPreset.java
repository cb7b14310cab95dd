/*
 * Binds the SetPreset request: a profile token, a preset name and a preset token, written in that
 * order as propOrder lists them. A null name or token is left out when marshalled.
 */
package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"profileToken", "presetName", "presetToken"})
@XmlRootElement(name = "SetPreset")
public class SetPreset {
    @XmlElement(name = "ProfileToken")
    protected String profileToken;

    @XmlElement(name = "PresetName")
    protected String presetName;

    @XmlElement(name = "PresetToken")
    protected String presetToken;
}
