/*
 * Request wrapper for operatePresetTour, writing ProfileToken, PresetTourToken and Operation in
 * that order under the OperatePresetTour root element.
 */
package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.PTZPresetTourOperation;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"profileToken", "presetTourToken", "operation"})
@XmlRootElement(name = "OperatePresetTour")
public class OperatePresetTour {
    @XmlElement(name = "ProfileToken")
    protected String profileToken;

    @XmlElement(name = "PresetTourToken")
    protected String presetTourToken;

    // The operation is held as the PTZPresetTourOperation schema type, so its wire form is set by
    // that type's binding and not by this class.
    @XmlElement(name = "Operation")
    protected PTZPresetTourOperation operation;
}
