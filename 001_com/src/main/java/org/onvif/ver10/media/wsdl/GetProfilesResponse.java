/*
 * Response message listing Profile entries, one per Profiles child element, read and written by
 * JAXB through the field.
 */
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import org.onvif.ver10.schema.Profile;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"profiles"})
@XmlRootElement(name = "GetProfilesResponse")
public class GetProfilesResponse {
    @XmlElement(name = "Profiles")
    protected List<Profile> profiles;

    // Never returns null: the first call with a null field stores a new empty ArrayList, and later
    // calls return that same live list, so callers can add profiles straight to it before
    // marshalling.
    public List<Profile> getProfiles() {
        if (profiles == null) {
            profiles = new ArrayList<>();
        }
        return profiles;
    }
}
