/**
 * Places this package's types in the schema namespace and namespace-qualifies their local
 * elements.
 */
@XmlSchema(namespace = "http://www.onvif.org/ver10/schema", elementFormDefault = XmlNsForm.QUALIFIED)
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
