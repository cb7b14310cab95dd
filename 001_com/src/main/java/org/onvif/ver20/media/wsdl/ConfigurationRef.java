/*
 * Pairs a configuration Type string with a Token, written in that order. AddConfiguration and
 * CreateProfile hold lists of these.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationRef", propOrder = {"type", "token"})
public class ConfigurationRef {
    // Type is marked required in the schema mapping, while Token is not. Type has a getter but no
    // setter, so it is normally filled by JAXB.
    @XmlElement(name = "Type", required = true)
    protected String type;

    @XmlElement(name = "Token")
    protected String token;

    public String getType() {
        return type;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }
}
