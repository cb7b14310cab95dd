/*
 * Binds the SetOSD root element, a request carrying a single OSDConfiguration, using JAXB field
 * access.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.OSDConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"osd"})
@XmlRootElement(name = "SetOSD")
public class SetOSD {
    // Bound from the OSD child element, and omitted on marshalling while null.
    @XmlElement(name = "OSD")
    protected OSDConfiguration osd;
}
