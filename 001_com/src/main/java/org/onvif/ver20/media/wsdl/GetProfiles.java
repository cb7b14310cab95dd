/*
 * Binds the GetProfiles root element through JAXB field access. The request holds an optional
 * Token and a repeatable Type element, and propOrder puts Token first.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"token", "type"})
@XmlRootElement(name = "GetProfiles")
public class GetProfiles {
    // Stays null when no Token element is present, and it is omitted on marshalling while null.
    @XmlElement(name = "Token")
    protected String token;

    // Each repeated Type child element becomes one string in this list, in document order.
    @XmlElement(name = "Type")
    protected List<String> type;

    // Returns the field as stored, so it may be null.
    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }
}
