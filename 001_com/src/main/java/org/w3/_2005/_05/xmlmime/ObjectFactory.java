/*
 * A JAXB registry for the xmlmime package that declares no factory methods.
 */
package org.w3._2005._05.xmlmime;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
}
