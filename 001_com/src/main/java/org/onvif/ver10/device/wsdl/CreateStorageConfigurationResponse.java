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
@XmlRootElement(name = "CreateStorageConfigurationResponse")
public class CreateStorageConfigurationResponse {

	// Required, so the schema rejects a response without a Token element; a null here marshals
	// with no Token and gives a document that fails validation.
	@XmlElement(name = "Token", required = true)
	protected String token;

	/**
	 * Gets the value of the token property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getToken() {
		// May be null when the response was built in code and the setter was never called.
		return token;
	}

	/**
	 * Sets the value of the token property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setToken(String value) {
		// Takes null without a check; nothing here enforces the required element.
		this.token = value;
	}

}
