/*
 * Registers element factories for JAXB in this namespace. Its only factory wraps a Capabilities2
 * object as a global Capabilities element.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
    /**
     * The namespace and local name here must match the XmlElementDecl on createCapabilities so
     * that JAXB pairs the element with this factory.
     */
    private static final QName _Capabilities_QNAME = new QName("http://www.onvif.org/ver20/media/wsdl", "Capabilities");

    @XmlElementDecl(namespace = "http://www.onvif.org/ver20/media/wsdl", name = "Capabilities")
    public JAXBElement<Capabilities2> createCapabilities(Capabilities2 value) {
        // A null scope declares the element as global. The value is wrapped as given, without
        // copying.
        return new JAXBElement<>(_Capabilities_QNAME, Capabilities2.class, null, value);
    }
}
