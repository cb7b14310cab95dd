package org.onvif.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The parameters required for the EndSearch method
 * 
 * 
 * <p>
 * Java class for anonymous complex type
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="SearchToken" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "searchToken" })
@XmlRootElement(name = "EndSearch")
public class EndSearch {

	// The schema marks this element as required, but the field can still be null. Without schema
	// validation, marshalling a null value simply leaves the element out.
	@XmlElement(name = "SearchToken", required = true)
	protected String searchToken;

	/**
	 * Gets the value of the searchToken property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSearchToken() {
		return searchToken;
	}

	/**
	 * Sets the value of the searchToken property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSearchToken(String value) {
		this.searchToken = value;
	}
}
