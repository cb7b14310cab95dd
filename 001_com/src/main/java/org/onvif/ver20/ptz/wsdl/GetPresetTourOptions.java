/*
 * Request wrapper for getPresetTourOptions. It writes ProfileToken and then PresetTourToken under
 * the GetPresetTourOptions root element, following propOrder.
 */
package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"profileToken", "presetTourToken"})
@XmlRootElement(name = "GetPresetTourOptions")
public class GetPresetTourOptions {
    @XmlElement(name = "ProfileToken")
    protected String profileToken;

    @XmlElement(name = "PresetTourToken")
    protected String presetTourToken;
}
