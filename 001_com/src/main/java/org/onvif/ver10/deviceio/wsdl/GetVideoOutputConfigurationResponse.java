package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import org.onvif.ver10.schema.VideoOutputConfiguration;

/**
 * <p>Java class for anonymous complex type. The following schema fragment specifies the expected content contained
 * within this class. <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="VideoOutputConfiguration" type="{http://www.onvif.org/ver10/schema}VideoOutputConfiguration"/>
 *         &lt;any processContents='lax' maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "videoOutputConfiguration",
        "any"
})
@XmlRootElement(name = "GetVideoOutputConfigurationResponse")
public class GetVideoOutputConfigurationResponse {

    // Required in the schema. A null value is left out on marshalling.
    @XmlElement(name = "VideoOutputConfiguration", required = true)
    protected VideoOutputConfiguration videoOutputConfiguration;
    // Lax wildcard: elements with a known JAXB binding unmarshal to typed objects, and the rest
    // are kept as DOM elements.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Gets the value of the videoOutputConfiguration property.
     *
     * @return possible object is {@link VideoOutputConfiguration }
     */
    public VideoOutputConfiguration getVideoOutputConfiguration() {
        // Null until set or unmarshalled.
        return videoOutputConfiguration;
    }

    /**
     * Sets the value of the videoOutputConfiguration property.
     *
     * @param value allowed object is {@link VideoOutputConfiguration }
     */
    public void setVideoOutputConfiguration(VideoOutputConfiguration value) {
        // Stores the reference without copying.
        this.videoOutputConfiguration = value;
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
        // Created on first access, so a response without extension elements reads back as an empty
        // list.
        if ( any == null ) {
            any = new ArrayList<>();
        }
        // Returns the live list. Entries are marshalled after VideoOutputConfiguration.
        return this.any;
    }
}
