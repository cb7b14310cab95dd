/*
 * Binds the SetRelayOutputState request element. It holds a RelayOutputToken string followed by a
 * LogicalState child bound to RelayLogicalState, always marshalled in that order.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.RelayLogicalState;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"relayOutputToken", "logicalState"})
@XmlRootElement(name = "SetRelayOutputState")
public class SetRelayOutputState {
    @XmlElement(name = "RelayOutputToken")
    protected String relayOutputToken;

    @XmlElement(name = "LogicalState")
    protected RelayLogicalState logicalState;
}
