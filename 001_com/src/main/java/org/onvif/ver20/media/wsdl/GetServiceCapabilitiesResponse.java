/*
 * Binds the GetServiceCapabilitiesResponse root element, whose single child holds a Capabilities2
 * object, through JAXB field access and plain accessors.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"capabilities"})
@XmlRootElement(name = "GetServiceCapabilitiesResponse")
public class GetServiceCapabilitiesResponse {

    // The required flag marks Capabilities as mandatory in the binding, but the setter below does
    // not reject null.
    @XmlElement(name = "Capabilities", required = true)
    protected Capabilities2 capabilities;

    // Returns the stored object itself, or null if nothing was set or unmarshalled.
    public Capabilities2 getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(Capabilities2 value) {
        this.capabilities = value;
    }
}
