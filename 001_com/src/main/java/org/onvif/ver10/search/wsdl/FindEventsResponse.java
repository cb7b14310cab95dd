package org.onvif.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The response to FindEvents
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
@XmlRootElement(name = "FindEventsResponse")
public class FindEventsResponse {

	// This element is required by the schema. JAXB does not enforce required elements by default,
	// so a response without it unmarshals with this field set to null.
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
