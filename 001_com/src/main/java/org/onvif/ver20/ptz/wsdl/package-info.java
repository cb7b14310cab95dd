/**
 * Qualifies every element bound in this package with the PTZ service namespace.
 */
@XmlSchema(namespace = "http://www.onvif.org/ver20/ptz/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.onvif.ver20.ptz.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
