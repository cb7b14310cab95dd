/*
 * Request element CreateMask that wraps one Mask child. The class declares no accessors, so JAXB
 * reads and writes the field directly.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"mask"})
@XmlRootElement(name = "CreateMask")
public class CreateMask {
    @XmlElement(name = "Mask")
    protected Mask mask;
}
