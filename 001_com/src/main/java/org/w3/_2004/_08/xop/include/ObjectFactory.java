/*
 * A JAXB registry for the XOP include package that declares no factory methods.
 */
package org.w3._2004._08.xop.include;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
}
