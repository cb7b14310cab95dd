/*
 * Response payload with the modes of a video source. Each VideoSourceMode in the list is written
 * as its own VideoSourceModes element.
 */
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"videoSourceModes"})
@XmlRootElement(name = "GetVideoSourceModesResponse")
public class GetVideoSourceModesResponse {
    // Null rather than an empty list when no modes are present in the input.
    @XmlElement(name = "VideoSourceModes")
    protected List<VideoSourceMode> videoSourceModes;
}
