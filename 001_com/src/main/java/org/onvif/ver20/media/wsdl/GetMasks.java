/*
 * Request root element GetMasks with two optional string elements, Token and ConfigurationToken,
 * written in that order as propOrder sets.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "",
    propOrder = {"token", "configurationToken"})
@XmlRootElement(name = "GetMasks")
public class GetMasks {

    // Neither element is required; a null field is left out of the XML, so with both null the
    // request is an empty GetMasks element.
    @XmlElement(name = "Token")
    protected String token;

    @XmlElement(name = "ConfigurationToken")
    protected String configurationToken;

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

    public String getConfigurationToken() {
        return configurationToken;
    }

    public void setConfigurationToken(String value) {
        this.configurationToken = value;
    }
}
