package org.onvif.ver10.replay.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.ReplayConfiguration;

/**
 * The response contains the replay configuration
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
 *         &lt;element name="Configuration" type="{http://www.onvif.org/ver10/schema}ReplayConfiguration"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "configuration" })
@XmlRootElement(name = "GetReplayConfigurationResponse")
public class GetReplayConfigurationResponse {

	// The schema requires this element, but JAXB does not enforce that on its own. Unless schema
	// validation is enabled, a null value is marshalled with the element left out.
	@XmlElement(name = "Configuration", required = true)
	protected ReplayConfiguration configuration;

	/**
	 * Gets the value of the configuration property.
	 * 
	 * @return possible object is {@link ReplayConfiguration }
	 * 
	 */
	public ReplayConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * Sets the value of the configuration property.
	 * 
	 * @param value
	 *            allowed object is {@link ReplayConfiguration }
	 * 
	 */
	public void setConfiguration(ReplayConfiguration value) {
		this.configuration = value;
	}
}
