/*
 * Binds the NetworkInterface XML type, adding an enabled flag, an Info block and an IPv4 block to
 * DeviceEntity, written in that element order.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkInterface", propOrder = {"enabled", "info", "iPv4"})
public class NetworkInterface extends DeviceEntity {
    // Primitive, so an unset flag marshals as false instead of being left out.
    @XmlElement(name = "Enabled")
    protected boolean enabled;

    @XmlElement(name = "Info")
    protected NetworkInterfaceInfo info;

    @XmlElement(name = "IPv4")
    protected IPv4NetworkInterface iPv4;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    // Info and IPv4 can be set but not read back here; a null value omits its element on
    // marshalling.
    public void setInfo(NetworkInterfaceInfo value) {
        this.info = value;
    }

    public void setIPv4(IPv4NetworkInterface value) {
        this.iPv4 = value;
    }
}
