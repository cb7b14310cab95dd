/*
 * Binds an Enabled flag and an IPv4Configuration, in that order. Enabled is primitive, so it
 * defaults to false and is always marshalled. A null Config leaves that element out.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IPv4NetworkInterface", propOrder = {"enabled", "config"})
public class IPv4NetworkInterface {
    @XmlElement(name = "Enabled")
    protected boolean enabled;

    @XmlElement(name = "Config")
    protected IPv4Configuration config;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public void setConfig(IPv4Configuration value) {
        this.config = value;
    }
}
