/**
 * Places the elements of this package's types in the media namespace, and qualifies local elements
 * as well.
 */
@XmlSchema(namespace = "http://www.onvif.org/ver20/media/wsdl", elementFormDefault = XmlNsForm.QUALIFIED)
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
