package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import org.onvif.ver10.schema.LocationEntity;

/**
 * <p>Java class for anonymous complex type. The following schema fragment specifies the expected content contained
 * within this class. <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Location" type="{http://www.onvif.org/ver10/schema}LocationEntity" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "location"
})
@XmlRootElement(name = "SetGeoLocation")
public class SetGeoLocation {

    // Marked required, so JAXB validation and the schema expect at least one Location element. An
    // empty list still marshals to no Location elements at all.
    @XmlElement(name = "Location", required = true)
    protected List<LocationEntity> location;

    /**
     * Gets the value of the location property. <p>This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This
     * is why there is not a <CODE>set</CODE> method for the location property.
     *
     * <p>For example, to add a new item, do as follows: <pre>
     *    location.add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list {@link LocationEntity }
     */
    public List<LocationEntity> getLocation() {
        // The list is created lazily, so a freshly built or unmarshalled object with no Location
        // elements reads back as empty, never null.
        if ( location == null ) {
            location = new ArrayList<>();
        }
        // Returns the live list, so entries added here are what gets marshalled.
        return this.location;
    }
}
