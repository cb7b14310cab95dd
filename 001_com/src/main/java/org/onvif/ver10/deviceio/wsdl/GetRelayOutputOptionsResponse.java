/*
 * Maps the GetRelayOutputOptionsResponse root element, whose repeated RelayOutputOptions children
 * are bound directly into a list field.
 */
package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"relayOutputOptions"})
@XmlRootElement(name = "GetRelayOutputOptionsResponse")
public class GetRelayOutputOptionsResponse {
    // RelayOutputOptions is not imported, so it resolves from this same package; each item becomes
    // one repeated element.
    @XmlElement(name = "RelayOutputOptions")
    protected List<RelayOutputOptions> relayOutputOptions;
}
