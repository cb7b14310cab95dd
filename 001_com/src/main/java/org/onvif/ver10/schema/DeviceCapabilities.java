/*
 * Maps device service capabilities: an XAddr string plus nested Network, System, IO and Security
 * capability objects, marshalled in that order.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceCapabilities", propOrder = {"xAddr", "network", "system", "io", "security"})
public class DeviceCapabilities {
    // This and each nested field may be null, and JAXB then omits the element rather than writing
    // it empty.
    @XmlElement(name = "XAddr")
    protected String xAddr;

    @XmlElement(name = "Network")
    protected NetworkCapabilities network;

    @XmlElement(name = "System")
    protected SystemCapabilities system;

    @XmlElement(name = "IO")
    protected IOCapabilities io;

    @XmlElement(name = "Security")
    protected SecurityCapabilities security;

    public void setXAddr(String value) {
        this.xAddr = value;
    }

    public void setNetwork(NetworkCapabilities value) {
        this.network = value;
    }

    public void setSystem(SystemCapabilities value) {
        this.system = value;
    }

    // The setter spells IO in capitals to match the element name, while the field itself is io.
    public void setIO(IOCapabilities value) {
        this.io = value;
    }

    public void setSecurity(SecurityCapabilities value) {
        this.security = value;
    }
}
