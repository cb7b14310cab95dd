/*
 * Defines the named complex type MediaProfile, with Name as a child element and fixed and token as
 * attributes. Only name appears in propOrder because attributes carry no element order.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MediaProfile", propOrder = {"name"})
public class MediaProfile {
    // Marked required in the binding, but setName still accepts null.
    @XmlElement(name = "Name", required = true)
    protected String name;

    // A Boolean wrapper rather than a primitive, so a null value omits the fixed attribute.
    @XmlAttribute(name = "fixed")
    protected Boolean fixed;

    // The token is written as an XML attribute, not a child element, and is marked required in the
    // binding.
    @XmlAttribute(name = "token", required = true)
    protected String token;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setFixed(Boolean value) {
        this.fixed = value;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }
}
