/*
 * Binds the SetRelayOutputSettings request element. It holds a RelayOutputToken string followed by
 * a Properties child bound to RelayOutputSettings, always marshalled in that order.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.RelayOutputSettings;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"relayOutputToken", "properties"})
@XmlRootElement(name = "SetRelayOutputSettings")
public class SetRelayOutputSettings {
    @XmlElement(name = "RelayOutputToken")
    protected String relayOutputToken;

    @XmlElement(name = "Properties")
    protected RelayOutputSettings properties;
}
