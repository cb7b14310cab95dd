/**
 * Binds this package to the deviceIO namespace with qualified element names.
 */
@XmlSchema(namespace = "http://www.onvif.org/ver10/deviceIO/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.onvif.ver10.deviceio.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
