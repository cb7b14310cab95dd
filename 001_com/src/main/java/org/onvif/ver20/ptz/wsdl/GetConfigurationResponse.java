/*
 * Response wrapper for getConfiguration. Its single PTZConfiguration child, named as in the
 * @WebResult, is the value the method returns.
 */
package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.PTZConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"ptzConfiguration"})
@XmlRootElement(name = "GetConfigurationResponse")
public class GetConfigurationResponse {
    @XmlElement(name = "PTZConfiguration")
    protected PTZConfiguration ptzConfiguration;

    // Writes the field that JAXB binds, so the value set here is what gets marshalled.
    public void setPTZConfiguration(PTZConfiguration value) {
        this.ptzConfiguration = value;
    }
}
