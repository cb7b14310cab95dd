/*
 * Response message where each Configurations child element becomes one VideoEncoderConfiguration
 * in the list, preserving document order.
 */
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.onvif.ver10.schema.VideoEncoderConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"configurations"})
@XmlRootElement(name = "GetCompatibleVideoEncoderConfigurationsResponse")
public class GetCompatibleVideoEncoderConfigurationsResponse {
    // Null until assigned or unmarshalled, because no accessor here initialises it.
    @XmlElement(name = "Configurations")
    protected List<VideoEncoderConfiguration> configurations;
}
