/*
 * Response wrapper for getConfigurationOptions. Its single PTZConfigurationOptions child is what
 * the interface method returns, found through the matching @WebResult name.
 */
package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.PTZConfigurationOptions;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"ptzConfigurationOptions"})
@XmlRootElement(name = "GetConfigurationOptionsResponse")
public class GetConfigurationOptionsResponse {
    @XmlElement(name = "PTZConfigurationOptions")
    protected PTZConfigurationOptions ptzConfigurationOptions;
}
