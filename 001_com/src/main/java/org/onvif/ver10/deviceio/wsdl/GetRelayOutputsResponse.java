/*
 * Maps the GetRelayOutputsResponse root element, whose RelayOutputs children JAXB fills directly
 * into a list field.
 */
package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.onvif.ver10.schema.RelayOutput;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"relayOutputs"})
@XmlRootElement(name = "GetRelayOutputsResponse")
public class GetRelayOutputsResponse {
    // Each RelayOutput in the list marshals as a separate RelayOutputs element, keeping list
    // order.
    @XmlElement(name = "RelayOutputs")
    protected List<RelayOutput> relayOutputs;
}
