/*
 * Binds one NetworkProtocol entry: a protocol name from NetworkProtocolType, an enabled flag and
 * its ports, written as Name, Enabled, then Port.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkProtocol", propOrder = {"name", "enabled", "port"})
public class NetworkProtocol {
    @XmlElement(name = "Enabled")
    protected boolean enabled;

    @XmlElement(name = "Name")
    protected NetworkProtocolType name;

    // Each list item is written as its own Port element, so a protocol can list several ports or
    // none.
    @XmlElement(name = "Port")
    protected List<Integer> port;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public void setName(NetworkProtocolType value) {
        this.name = value;
    }

    // Lazily creates and returns the live list; ports are added through it, as no setter exists.
    public List<Integer> getPort() {
        if (port == null) {
            port = new ArrayList<>();
        }
        return port;
    }
}
