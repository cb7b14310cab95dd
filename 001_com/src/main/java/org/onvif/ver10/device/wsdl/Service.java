/*
 * Binds the named Service type, which describes one service entry. On the wire the children are
 * Namespace, XAddr, Capabilities and Version, in the propOrder sequence rather than the field
 * declaration order. The nested Capabilities type wraps one arbitrary element.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.OnvifVersion;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Service", propOrder = {"namespace", "xAddr", "capabilities", "version"})
public class Service {
    @XmlElement(name = "Namespace")
    protected String namespace;

    @XmlElement(name = "XAddr")
    protected String xAddr;

    @XmlElement(name = "Version")
    protected OnvifVersion version;

    @XmlElement(name = "Capabilities")
    protected Capabilities capabilities;

    public void setNamespace(String value) {
        this.namespace = value;
    }

    public void setXAddr(String value) {
        this.xAddr = value;
    }

    public void setVersion(OnvifVersion value) {
        this.version = value;
    }

    public void setCapabilities(Capabilities value) {
        this.capabilities = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"any"})
    public static class Capabilities {
        // Lax matching: a child element known to the JAXBContext becomes its bound object, and any
        // other child is kept as a DOM Element.
        @XmlAnyElement(lax = true)
        protected Object any;

        public void setAny(Object value) {
            this.any = value;
        }
    }
}
