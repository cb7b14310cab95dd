/**
 * Places every element of this package in the replay namespace, namespace-qualified.
 */
@XmlSchema(namespace = "http://www.onvif.org/ver10/replay/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.onvif.ver10.replay.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
