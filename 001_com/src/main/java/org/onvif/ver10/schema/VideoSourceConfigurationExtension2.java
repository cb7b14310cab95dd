package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for VideoSourceConfigurationExtension2 complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VideoSourceConfigurationExtension2">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="LensDescription" type="{http://www.onvif.org/ver10/schema}LensDescription" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="SceneOrientation" type="{http://www.onvif.org/ver10/schema}SceneOrientation" minOccurs="0"/>
 *         &lt;any processContents='lax' maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoSourceConfigurationExtension2", propOrder = {
    "lensDescription",
    "sceneOrientation",
    "any"
})
public class VideoSourceConfigurationExtension2 {

    // Repeats once for each LensDescription element, in document order. The field stays null until
    // the getter is called, and propOrder keeps these elements before SceneOrientation.
    @XmlElement(name = "LensDescription")
    protected List<LensDescription> lensDescription;
    // This element is optional, so null means it was absent. On marshal, propOrder places it after
    // every LensDescription and before any extension elements.
    @XmlElement(name = "SceneOrientation")
    protected SceneOrientation sceneOrientation;
    // Takes the elements that follow the typed ones. Lax handling means that elements of known
    // types unmarshal into bound objects, while the others stay as DOM elements.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Gets the value of the lensDescription property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the lensDescription property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getLensDescription().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link LensDescription }
     * 
     * 
     */
    public List<LensDescription> getLensDescription() {
        // Creating the list lazily keeps a read from returning null. Items added to the returned
        // list are marshalled as LensDescription elements.
        if (lensDescription == null) {
            lensDescription = new ArrayList<LensDescription>();
        }
        return this.lensDescription;
    }

    /**
     * Gets the value of the sceneOrientation property.
     * 
     * @return
     *     possible object is
     *     {@link SceneOrientation }
     *     
     */
    public SceneOrientation getSceneOrientation() {
        return sceneOrientation;
    }

    /**
     * Sets the value of the sceneOrientation property.
     * 
     * @param value
     *     allowed object is
     *     {@link SceneOrientation }
     *     
     */
    public void setSceneOrientation(SceneOrientation value) {
        this.sceneOrientation = value;
    }

    /**
     * Gets the value of the any property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the any property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getAny().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getAny() {
        // Lazy creation means a read always gets a live, non-null list. Items added to it are
        // written after SceneOrientation.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

}
