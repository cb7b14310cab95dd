/*
 * Response wrapper for getPresetTourOptions. Its Options child is returned as the
 * PTZPresetTourOptions result, and the element name matches the @WebResult.
 */
package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.PTZPresetTourOptions;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"options"})
@XmlRootElement(name = "GetPresetTourOptionsResponse")
public class GetPresetTourOptionsResponse {
    @XmlElement(name = "Options")
    protected PTZPresetTourOptions options;
}
