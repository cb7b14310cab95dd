@XmlSchema(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.pellatec.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
