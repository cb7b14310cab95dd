/*
 * Reports one capability, the profile limit, as the MaximumNumberOfProfiles element.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileCapabilities", propOrder = {"maximumNumberOfProfiles"})
public class ProfileCapabilities {
    // An int, so the element is always marshalled, as 0 when the setter was never called.
    @XmlElement(name = "MaximumNumberOfProfiles")
    protected int maximumNumberOfProfiles;

    public void setMaximumNumberOfProfiles(int value) {
        this.maximumNumberOfProfiles = value;
    }
}
