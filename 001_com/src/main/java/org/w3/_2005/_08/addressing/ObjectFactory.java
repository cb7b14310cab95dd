/*
 * A JAXB registry for the addressing package that declares no factory methods.
 */
package org.w3._2005._08.addressing;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
}
