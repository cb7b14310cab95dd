/*
 * Defines the named complex type GetConfiguration without XmlRootElement, so it is not marshalled
 * as a root element on its own. Its propOrder writes ConfigurationToken before ProfileToken.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetConfiguration", propOrder = {"configurationToken", "profileToken"})
public class GetConfiguration {
    // Neither element is marked required, so a null token is simply omitted when marshalled.
    @XmlElement(name = "ConfigurationToken")
    protected String configurationToken;

    @XmlElement(name = "ProfileToken")
    protected String profileToken;
}
