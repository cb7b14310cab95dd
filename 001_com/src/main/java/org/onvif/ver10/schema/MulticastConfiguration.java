/*
 * Holds multicast settings for JAXB, written by propOrder in this order: address, port, TTL and an
 * auto-start flag.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MulticastConfiguration", propOrder = {"address", "port", "ttl", "autoStart"})
public class MulticastConfiguration {
    // Port and TTL are primitive ints, so an unset value is written as 0 rather than omitted;
    // nothing here checks their range.
    @XmlElement(name = "Port")
    protected int port;

    @XmlElement(name = "TTL")
    protected int ttl;

    @XmlElement(name = "AutoStart")
    protected boolean autoStart;

    @XmlElement(name = "Address")
    protected IPAddress address;

    public int getPort() {
        return port;
    }

    public void setPort(int value) {
        this.port = value;
    }

    // The setter is named setTTL while the field is ttl, and field access binds it to the TTL
    // element.
    public void setTTL(int value) {
        this.ttl = value;
    }

    public void setAutoStart(boolean value) {
        this.autoStart = value;
    }

    public void setAddress(IPAddress value) {
        this.address = value;
    }
}
