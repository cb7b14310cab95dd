/*
 * Response wrapper for getConfigurations. Each PTZConfiguration child is added to the list in
 * document order, and the list goes back to the caller.
 */
package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.onvif.ver10.schema.PTZConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"ptzConfiguration"})
@XmlRootElement(name = "GetConfigurationsResponse")
public class GetConfigurationsResponse {
    @XmlElement(name = "PTZConfiguration")
    protected List<PTZConfiguration> ptzConfiguration;
}
