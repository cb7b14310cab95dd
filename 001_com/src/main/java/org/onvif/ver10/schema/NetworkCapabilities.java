/*
 * Records four yes-or-no network capabilities for JAXB: IP filtering, zero configuration, IPv6 and
 * dynamic DNS, written in that order through propOrder.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkCapabilities", propOrder = {"ipFilter", "zeroConfiguration", "ipVersion6", "dynDNS"})
public class NetworkCapabilities {
    // Every flag is a primitive boolean, so each is always marshalled and defaults to false when
    // its setter is never called.
    @XmlElement(name = "IPFilter")
    protected boolean ipFilter;

    @XmlElement(name = "ZeroConfiguration")
    protected boolean zeroConfiguration;

    @XmlElement(name = "IPVersion6")
    protected boolean ipVersion6;

    @XmlElement(name = "DynDNS")
    protected boolean dynDNS;

    public void setIPFilter(boolean value) {
        this.ipFilter = value;
    }

    public void setZeroConfiguration(boolean value) {
        this.zeroConfiguration = value;
    }

    public void setIPVersion6(boolean value) {
        this.ipVersion6 = value;
    }

    public void setDynDNS(boolean value) {
        this.dynDNS = value;
    }
}
