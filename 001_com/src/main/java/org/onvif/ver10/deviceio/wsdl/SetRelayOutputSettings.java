/*
 * Root request element carrying one relay output's settings as a single RelayOutput child, which
 * JAXB reads and writes through the field.
 */
package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.RelayOutput;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"relayOutput"})
@XmlRootElement(name = "SetRelayOutputSettings")
public class SetRelayOutputSettings {
    // Null when the element is absent.
    @XmlElement(name = "RelayOutput")
    protected RelayOutput relayOutput;
}
