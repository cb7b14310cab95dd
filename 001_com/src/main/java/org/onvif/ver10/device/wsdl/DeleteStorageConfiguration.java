package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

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
 *         &lt;element name="Token" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
		"token"
})
@XmlRootElement(name = "DeleteStorageConfiguration")
public class DeleteStorageConfiguration {

	// Required, so a request without a Token is invalid against the schema; the setter does not
	// guard against null.
	@XmlElement(name = "Token", required = true)
	protected String token;

	/**
	 * Gets the value of the token property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getToken() {
		// Null when the token was never set.
		return token;
	}

	/**
	 * Sets the value of the token property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setToken(String value) {
		// Stores the value as given, including null or an empty string.
		this.token = value;
	}

}
