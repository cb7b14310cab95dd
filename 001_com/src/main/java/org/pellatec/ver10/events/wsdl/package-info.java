@XmlSchema(namespace = "http://www.pellatec.org/ver10/events/wsdl")
package org.pellatec.ver10.events.wsdl;

import jakarta.xml.bind.annotation.XmlSchema;
