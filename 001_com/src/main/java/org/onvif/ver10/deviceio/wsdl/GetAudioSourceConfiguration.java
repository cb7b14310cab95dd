package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for anonymous complex type. The following schema fragment specifies the expected content contained
 * within this class. <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AudioSourceToken" type="{http://www.onvif.org/ver10/schema}ReferenceToken"/>
 *         &lt;any processContents='lax' maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "audioSourceToken",
        "any"
})
@XmlRootElement(name = "GetAudioSourceConfiguration")
public class GetAudioSourceConfiguration {

    // Required ReferenceToken, mapped to a plain String. No length or format check is made here.
    @XmlElement(name = "AudioSourceToken", required = true)
    protected String audioSourceToken;
    // Lax wildcard: elements with a known JAXB binding unmarshal to typed objects, and the others
    // are kept as DOM elements.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Gets the value of the audioSourceToken property.
     *
     * @return possible object is {@link String }
     */
    public String getAudioSourceToken() {
        // Null until set or unmarshalled.
        return audioSourceToken;
    }

    /**
     * Sets the value of the audioSourceToken property.
     *
     * @param value allowed object is {@link String }
     */
    public void setAudioSourceToken(String value) {
        this.audioSourceToken = value;
    }

    /**
     * Gets the value of the any property.
     *
     * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make
     * to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the any property.
     *
     * <p>For example, to add a new item, do as follows: <pre>
     *    any.add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list {@link Object }
     */
    public List<Object> getAny() {
        // Lazy creation means an empty wildcard section reads back as an empty list, not null.
        if ( any == null ) {
            any = new ArrayList<>();
        }
        // Returns the live list. Entries are marshalled after AudioSourceToken.
        return this.any;
    }
}
