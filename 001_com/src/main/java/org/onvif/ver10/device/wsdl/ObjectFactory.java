/*
 * A JAXB registry that declares the global Capabilities element. createCapabilities wraps a
 * DeviceServiceCapabilities value in a JAXBElement under that qualified name, so it can be
 * marshalled as a root element.
 */
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
    private static final QName _Capabilities_QNAME = new QName("http://www.onvif.org/ver10/device/wsdl", "Capabilities");

    @XmlElementDecl(namespace = "http://www.onvif.org/ver10/device/wsdl", name = "Capabilities")
    public JAXBElement<DeviceServiceCapabilities> createCapabilities(DeviceServiceCapabilities value) {
        // A null scope makes the declaration global rather than local to an enclosing type.
        return new JAXBElement<>(_Capabilities_QNAME, DeviceServiceCapabilities.class, null, value);
    }
}
