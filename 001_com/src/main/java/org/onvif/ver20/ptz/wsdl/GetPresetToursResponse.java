/*
 * Response wrapper for getPresetTours. Each PresetTour child is appended to the list in document
 * order, and the list is the method's return value.
 */
package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.onvif.ver10.schema.PresetTour;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"presetTour"})
@XmlRootElement(name = "GetPresetToursResponse")
public class GetPresetToursResponse {
    @XmlElement(name = "PresetTour")
    protected List<PresetTour> presetTour;
}
