@XmlSchema(namespace = "http://www.pellatec.org/ver10/events/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.pellatec.ver10.events.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
