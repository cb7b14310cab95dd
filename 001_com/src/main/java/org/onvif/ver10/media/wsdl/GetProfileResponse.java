/*
 * Response message wrapping one Profile under a Profile element; the field stays null if the
 * element is absent on unmarshal and is skipped on output while null.
 */
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.Profile;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"profile"})
@XmlRootElement(name = "GetProfileResponse")
public class GetProfileResponse {
    @XmlElement(name = "Profile")
    protected Profile profile;
}
