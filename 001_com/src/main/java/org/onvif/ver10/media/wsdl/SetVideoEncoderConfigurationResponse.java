/*
 * No content. It serialises to an empty SetVideoEncoderConfigurationResponse element.
 */
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "SetVideoEncoderConfigurationResponse")
public class SetVideoEncoderConfigurationResponse {
}
