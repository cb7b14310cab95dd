/**
 * Qualifies all elements bound in this package with the search WSDL namespace.
 */
@XmlSchema(namespace = "http://www.onvif.org/ver10/search/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.onvif.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
