/*
 * Registry that JAXB consults to build the global Capabilities element of the recording namespace.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
    private static final QName _Capabilities_QNAME = new QName("http://www.onvif.org/ver10/recording/wsdl", "Capabilities");

    @XmlElementDecl(namespace = "http://www.onvif.org/ver10/recording/wsdl", name = "Capabilities")
    public JAXBElement<Capabilities> createCapabilities(Capabilities value) {
        // A null scope marks this as a global element, so JAXB can write a Capabilities value as a
        // document root.
        return new JAXBElement<>(_Capabilities_QNAME, Capabilities.class, null, value);
    }
}
