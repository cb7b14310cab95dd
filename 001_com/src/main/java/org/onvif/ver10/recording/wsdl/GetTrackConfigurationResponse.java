/*
 * Binds the GetTrackConfigurationResponse element, which wraps one TrackConfiguration.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.TrackConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"trackConfiguration"})
@XmlRootElement(name = "GetTrackConfigurationResponse")
public class GetTrackConfigurationResponse {
    // CreateTrack and SetTrackConfiguration use the same TrackConfiguration type, so package code
    // can place an object read here into those requests.
    @XmlElement(name = "TrackConfiguration")
    protected TrackConfiguration trackConfiguration;
}
