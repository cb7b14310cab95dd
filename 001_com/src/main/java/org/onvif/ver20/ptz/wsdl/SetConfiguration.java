/*
 * Binds the SetConfiguration request, which carries a whole PTZ configuration and a persistence
 * flag, marshalled field by field in propOrder order.
 */
package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.PTZConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"ptzConfiguration", "forcePersistence"})
@XmlRootElement(name = "SetConfiguration")
public class SetConfiguration {
    @XmlElement(name = "PTZConfiguration")
    protected PTZConfiguration ptzConfiguration;

    // A primitive, so ForcePersistence is always written, as false unless set, and an absent
    // element reads back as false.
    @XmlElement(name = "ForcePersistence")
    protected boolean forcePersistence;
}
