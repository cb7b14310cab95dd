/**
 * Puts every type in this package in the device service namespace and qualifies local child
 * elements too.
 */
@XmlSchema(namespace = "http://www.onvif.org/ver10/device/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.onvif.ver10.device.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
