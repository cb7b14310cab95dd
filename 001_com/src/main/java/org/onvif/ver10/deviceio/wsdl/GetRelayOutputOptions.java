package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type. The following schema fragment specifies the expected content contained
 * within this class. <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="RelayOutputToken" type="{http://www.onvif.org/ver10/schema}ReferenceToken" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "relayOutputToken"
})
@XmlRootElement(name = "GetRelayOutputOptions")
public class GetRelayOutputOptions {

    // Optional (minOccurs 0). When null, the RelayOutputToken element is not written at all.
    @XmlElement(name = "RelayOutputToken")
    protected String relayOutputToken;

    /**
     * Gets the value of the relayOutputToken property.
     *
     * @return possible object is {@link String }
     */
    public String getRelayOutputToken() {
        // Null when the request carried no RelayOutputToken.
        return relayOutputToken;
    }

    /**
     * Sets the value of the relayOutputToken property.
     *
     * @param value allowed object is {@link String }
     */
    public void setRelayOutputToken(String value) {
        // Passing null removes the RelayOutputToken element from the marshalled request.
        this.relayOutputToken = value;
    }
}
