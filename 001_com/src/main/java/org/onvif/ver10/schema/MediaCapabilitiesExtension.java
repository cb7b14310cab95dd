/*
 * Extends the media capabilities with one ProfileCapabilities element, followed by any number of
 * unknown elements.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MediaCapabilitiesExtension", propOrder = {"profileCapabilities", "any"})
public class MediaCapabilitiesExtension {
    @XmlElement(name = "ProfileCapabilities")
    protected ProfileCapabilities profileCapabilities;

    // Collects every trailing element that is not ProfileCapabilities; propOrder places these
    // after it, and getAny creates the list lazily, so the getter never returns null.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    public void setProfileCapabilities(ProfileCapabilities value) {
        this.profileCapabilities = value;
    }

    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<>();
        }
        return any;
    }
}
