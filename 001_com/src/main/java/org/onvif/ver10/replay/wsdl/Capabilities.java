package org.onvif.ver10.replay.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyAttribute;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Defines the capabilities of the Replay Service
 * 
 * 
 * <p>
 * Java class for Capabilities complex type
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="Capabilities">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;any processContents='lax' maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="ReversePlayback" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="SessionTimeoutRange">
 *         &lt;simpleType>
 *           &lt;list itemType="{http://www.w3.org/2001/XMLSchema}float" />
 *         &lt;/simpleType>
 *       &lt;/attribute>
 *       &lt;attribute name="RTP_RTSP_TCP" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="RTSPWebSocketUri" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *       &lt;anyAttribute processContents='lax' namespace='##other'/>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities", propOrder = { "any" })
public class Capabilities {

	// Receives any child element not bound to a typed field. Under lax handling, elements whose
	// type is known to the JAXBContext become objects and unknown ones stay as DOM elements. The
	// field stays null until getAny is first called.
	@XmlAnyElement(lax = true)
	protected List<Object> any;
	// A Boolean rather than a boolean, so null means the attribute was absent, which is not the
	// same as false. Callers must check for null before unboxing.
	@XmlAttribute(name = "ReversePlayback")
	protected Boolean reversePlayback;
	// Written as a single attribute whose floats are separated by whitespace, as the xs:list in
	// the schema requires. An empty or absent attribute leaves this list null until the getter
	// creates it.
	@XmlAttribute(name = "SessionTimeoutRange")
	protected List<Float> sessionTimeoutRange;
	// This is also a Boolean, so null means the device did not report the attribute. Unboxing it
	// without a check can throw a NullPointerException.
	@XmlAttribute(name = "RTP_RTSP_TCP")
	protected Boolean rtprtsptcp;
	// Kept as a plain String, so JAXB does not check that the text parses as a URI.
	@XmlAttribute(name = "RTSPWebSocketUri")
	@XmlSchemaType(name = "anyURI")
	protected String rtspWebSocketUri;
	// Holds any attribute from another namespace that is not mapped above, keyed by QName. The map
	// is created eagerly, so it is never null, and it is written back out on marshal.
	@XmlAnyAttribute
	private Map<QName, String> otherAttributes = new HashMap<QName, String>();

	/**
	 * Gets the value of the any property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the any property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getAny().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Object }
	 * 
	 * 
	 */
	public List<Object> getAny() {
		// Creates the list lazily, so an object with no extension elements does not carry an empty
		// list. Callers get a non-null list either way.
		if (this.any == null) {
			this.any = new ArrayList<Object>();
		}
		return this.any;
	}

	/**
	 * Gets the value of the reversePlayback property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isReversePlayback() {
		return reversePlayback;
	}

	/**
	 * Sets the value of the reversePlayback property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setReversePlayback(Boolean value) {
		this.reversePlayback = value;
	}

	/**
	 * Gets the value of the sessionTimeoutRange property.
	 * 
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the sessionTimeoutRange property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getSessionTimeoutRange().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Float }
	 * 
	 * 
	 */
	public List<Float> getSessionTimeoutRange() {
		// Lazy creation means a missing SessionTimeoutRange reads as an empty list, not null.
		// Because of this, callers cannot tell an absent attribute from an empty one.
		if (this.sessionTimeoutRange == null) {
			this.sessionTimeoutRange = new ArrayList<Float>();
		}
		return this.sessionTimeoutRange;
	}

	/**
	 * Gets the value of the rtprtsptcp property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isRTPRTSPTCP() {
		return rtprtsptcp;
	}

	/**
	 * Sets the value of the rtprtsptcp property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setRTPRTSPTCP(Boolean value) {
		this.rtprtsptcp = value;
	}

	/**
	 * Gets the value of the rtspWebSocketUri property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRTSPWebSocketUri() {
		return rtspWebSocketUri;
	}

	/**
	 * Sets the value of the rtspWebSocketUri property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRTSPWebSocketUri(String value) {
		this.rtspWebSocketUri = value;
	}

	/**
	 * Gets a map that contains attributes that aren't bound to any typed
	 * property on this class.
	 * 
	 * <p>
	 * the map is keyed by the name of the attribute and the value is the string
	 * value of the attribute.
	 * 
	 * the map returned by this method is live, and you can add new attribute by
	 * updating the map directly. Because of this design, there's no setter.
	 * 
	 * 
	 * @return always non-null
	 */
	public Map<QName, String> getOtherAttributes() {
		return otherAttributes;
	}
}
