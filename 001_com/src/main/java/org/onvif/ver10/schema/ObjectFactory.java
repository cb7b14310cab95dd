/*
 * Marks a JAXB registry for this package; it defines no factory methods.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
}
