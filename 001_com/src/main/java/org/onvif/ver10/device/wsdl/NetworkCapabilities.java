/*
 * Binds the named NetworkCapabilities type as four boolean XML attributes rather than child
 * elements. Each setter writes one field, and JAXB reads that field directly when marshalling.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkCapabilities")
public class NetworkCapabilities {
    /**
     * The primitive boolean cannot be null, so a missing IPFilter attribute reads as false. The
     * same holds for the other three flags.
     */
    @XmlAttribute(name = "IPFilter")
    protected boolean ipFilter;

    @XmlAttribute(name = "ZeroConfiguration")
    protected boolean zeroConfiguration;

    @XmlAttribute(name = "IPVersion6")
    protected boolean ipVersion6;

    @XmlAttribute(name = "DynDNS")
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
