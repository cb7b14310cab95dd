package org.pellatec.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.RelayLogicalState;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"relayOutputToken", "logicalState"})
@XmlRootElement(name = "SetRelayOutputState")
public class SetRelayOutputState {
    @XmlElement(name = "RelayOutputToken")
    protected String relayOutputToken;

    @XmlElement(name = "LogicalState")
    protected RelayLogicalState logicalState;

    public String getRelayOutputToken() {
        return relayOutputToken;
    }

    public void setRelayOutputToken(String value) {
        this.relayOutputToken = value;
    }

    public RelayLogicalState getLogicalState() {
        return logicalState;
    }

    public void setLogicalState(RelayLogicalState value) {
        this.logicalState = value;
    }
}
