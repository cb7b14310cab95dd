/*
 * Binds the SetClientCertificateMode request element. It holds a single Enabled boolean child,
 * which is read and written through the getter and setter.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"enabled"})
@XmlRootElement(name = "SetClientCertificateMode")
public class SetClientCertificateMode {
    // The primitive type means a missing Enabled element reads as false.
    @XmlElement(name = "Enabled")
    protected boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }
}
