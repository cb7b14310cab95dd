/*
 * A JAXB registry for the SOAP envelope package that declares no factory methods.
 */
package org.w3._2003._05.soap_envelope;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
}
