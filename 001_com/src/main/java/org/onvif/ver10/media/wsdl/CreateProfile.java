/*
 * JAXB request body with a profile name and token, written Name then Token. Both are accessed
 * through plain getters and setters, and neither is marked required.
 */
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"name", "token"})
@XmlRootElement(name = "CreateProfile")
public class CreateProfile {
    @XmlElement(name = "Name")
    protected String name;

    @XmlElement(name = "Token")
    protected String token;

    public String getName() {
        return name;
    }

    // Stores the value without checks; a null name or token is left out of the marshalled XML.
    public void setName(String value) {
        this.name = value;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }
}
