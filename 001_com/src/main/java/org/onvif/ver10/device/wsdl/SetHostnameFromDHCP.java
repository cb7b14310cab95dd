/*
 * Binds the SetHostnameFromDHCP request element. Its single FromDHCP boolean child is primitive,
 * so it reads as false when the child is missing.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"fromDHCP"})
@XmlRootElement(name = "SetHostnameFromDHCP")
public class SetHostnameFromDHCP {
    @XmlElement(name = "FromDHCP")
    protected boolean fromDHCP;

    public void setFromDHCP(boolean value) {
        this.fromDHCP = value;
    }
}
