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
 * This operation delete one or more geographic location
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
@XmlRootElement(name = "DeleteGeoLocation")
public class DeleteGeoLocation {

	// Required with maxOccurs unbounded, so a valid request holds at least one Location; an empty
	// list marshals with none and breaks that rule.
	@XmlElement(name = "Location", required = true)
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
		// The field stays null until first read, so an unmarshalled request with no Location
		// elements still yields an empty list and not null.
		if (location == null) {
			// Created once and kept, so later calls return this same instance.
			location = new ArrayList<LocationEntity>();
		}
		// This is the live list; changes through it are marshalled, and there is no setter to
		// replace it.
		return this.location;
	}

}
