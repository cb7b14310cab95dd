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
 * <p/>
 * <p>
 * Java class for anonymous complex type.
 * <p/>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p/>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Location" type="{http://www.onvif.org/ver10/schema}LocationEntity" maxOccurs="unbounded" minOccurs="0"/>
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
@XmlRootElement(name = "GetGeoLocationResponse")
public class GetGeoLocationResponse {

	// Optional and unbounded here, unlike the request type, so an empty list is a valid response
	// with no locations.
	@XmlElement(name = "Location")
	protected List<LocationEntity> location;

	/**
	 * Gets the value of the location property.
	 * <p/>
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the location property.
	 * <p/>
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getLocation().add(newItem);
	 * </pre>
	 * <p/>
	 * <p/>
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link LocationEntity }
	 */
	public List<LocationEntity> getLocation() {
		// Null until first read; an unmarshalled response with no Location elements gives an empty
		// list here.
		if (location == null) {
			location = new ArrayList<LocationEntity>();
		}
		// Returns the live list; callers fill the response by adding to it.
		return this.location;
	}

}
