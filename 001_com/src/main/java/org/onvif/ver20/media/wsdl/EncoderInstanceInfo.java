/*
 * Binds the schema type EncoderInstanceInfo; no child elements or attributes are mapped here.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EncoderInstanceInfo")
public class EncoderInstanceInfo {
}
