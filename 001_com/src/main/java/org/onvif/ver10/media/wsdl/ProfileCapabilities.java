/*
 * Binds the ProfileCapabilities type, whose single value is carried as the MaximumNumberOfProfiles
 * XML attribute rather than as a child element.
 */
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileCapabilities")
public class ProfileCapabilities {
    /**
     * A primitive int, so it reads as 0 when the attribute is absent.
     */
    @XmlAttribute(name = "MaximumNumberOfProfiles")
    protected int maximumNumberOfProfiles;

    public void setMaximumNumberOfProfiles(int value) {
        this.maximumNumberOfProfiles = value;
    }
}
