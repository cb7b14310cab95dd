package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * This operation lists details of a storage configuration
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
@XmlRootElement(name = "GetStorageConfiguration")
public class GetStorageConfiguration {

	// Required, so a request needs exactly one Token element, and nothing stops it from being null
	// in code.
	@XmlElement(name = "Token", required = true)
	protected String token;

	/**
	 * Gets the value of the token property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getToken() {
		// Null when unset; callers must check before using it as a key.
		return token;
	}

	/**
	 * Sets the value of the token property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setToken(String value) {
		// Overwrites any earlier token without any check.
		this.token = value;
	}

}
