/**
 * Binds classes in this package to the xmlmime namespace, with elements qualified.
 */
@XmlSchema(namespace = "http://www.w3.org/2005/05/xmlmime", elementFormDefault = XmlNsForm.QUALIFIED)
package org.w3._2005._05.xmlmime;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
