package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import org.onvif.ver10.schema.AudioOutputConfigurationOptions;

/**
 * <p>Java class for anonymous complex type. The following schema fragment specifies the expected content contained
 * within this class. <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AudioOutputOptions" type="{http://www.onvif.org/ver10/schema}AudioOutputConfigurationOptions"/>
 *         &lt;any processContents='lax' maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "audioOutputOptions",
        "any"
})
@XmlRootElement(name = "GetAudioOutputConfigurationOptionsResponse")
public class GetAudioOutputConfigurationOptionsResponse {

    // Required in the schema. A null value here is simply omitted on marshalling.
    @XmlElement(name = "AudioOutputOptions", required = true)
    protected AudioOutputConfigurationOptions audioOutputOptions;
    // With lax handling, unknown extension elements are kept: ones with a known JAXB binding
    // become typed objects, and the rest are kept as DOM elements.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Gets the value of the audioOutputOptions property.
     *
     * @return possible object is {@link AudioOutputConfigurationOptions }
     */
    public AudioOutputConfigurationOptions getAudioOutputOptions() {
        // Null until set or unmarshalled.
        return audioOutputOptions;
    }

    /**
     * Sets the value of the audioOutputOptions property.
     *
     * @param value allowed object is {@link AudioOutputConfigurationOptions }
     */
    public void setAudioOutputOptions(AudioOutputConfigurationOptions value) {
        // Stores the reference without copying.
        this.audioOutputOptions = value;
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
        // Created on first access, so a message with no extension elements yields an empty list,
        // never null.
        if ( any == null ) {
            any = new ArrayList<>();
        }
        // Returns the live list. Additions are marshalled after AudioOutputOptions, following
        // propOrder.
        return this.any;
    }
}
