/*
 * Binds the GetStreamUri root element through JAXB field access. Its propOrder writes Protocol
 * before ProfileToken.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"protocol", "profileToken"})
@XmlRootElement(name = "GetStreamUri")
public class GetStreamUri {
    // The protocol stays a free-form string. The binding does not restrict it to any fixed set of
    // values.
    @XmlElement(name = "Protocol")
    protected String protocol;

    // Optional in the binding, so a null value means the ProfileToken element is omitted.
    @XmlElement(name = "ProfileToken")
    protected String profileToken;

    // Returns the protocol exactly as unmarshalled, or null if the element was absent.
    public String getProtocol() {
        return protocol;
    }
}
