/*
 * Carries the InputConnectors and RelayOutputs counts as primitive ints, written in that order.
 * Both are always marshalled, as 0 when not set, and nothing here rejects negative values.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IOCapabilities", propOrder = {"inputConnectors", "relayOutputs"})
public class IOCapabilities {
    @XmlElement(name = "InputConnectors")
    protected int inputConnectors;

    @XmlElement(name = "RelayOutputs")
    protected int relayOutputs;

    public void setInputConnectors(int value) {
        this.inputConnectors = value;
    }

    public void setRelayOutputs(int value) {
        this.relayOutputs = value;
    }
}
