/*
 * Binds the GetProfilesResponse root element to a list of MediaProfile objects through JAXB field
 * access. Callers fill or read the profiles through the lazily created list returned by
 * getProfiles.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"profiles"})
@XmlRootElement(name = "GetProfilesResponse")
public class GetProfilesResponse {
    // Filled by JAXB with one MediaProfile per repeated Profiles child element, in document order.
    @XmlElement(name = "Profiles")
    protected List<MediaProfile> profiles;

    // Returns the live list rather than a copy, so a caller builds the response by adding profiles
    // to the returned list.
    public List<MediaProfile> getProfiles() {
        // Creating the list on first access means the method never returns null, even when no
        // Profiles elements were unmarshalled.
        if (profiles == null) {
            profiles = new ArrayList<>();
        }
        return profiles;
    }
}
