/**
 * Because elements are qualified, every child element such as SearchToken is written in the search
 * wsdl namespace.
 */
@XmlSchema(namespace = "http://www.pellatec.org/ver10/search/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.pellatec.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
