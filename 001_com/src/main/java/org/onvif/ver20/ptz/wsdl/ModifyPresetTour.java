/*
 * Request wrapper for modifyPresetTour, writing ProfileToken and then a whole PresetTour object
 * under the ModifyPresetTour root element, in propOrder sequence.
 */
package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.PresetTour;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"profileToken", "presetTour"})
@XmlRootElement(name = "ModifyPresetTour")
public class ModifyPresetTour {
    @XmlElement(name = "ProfileToken")
    protected String profileToken;

    @XmlElement(name = "PresetTour")
    protected PresetTour presetTour;
}
