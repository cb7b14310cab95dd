/*
 * JAXB request body with one audio decoder configuration token, bound directly to the field and
 * left out of the XML when null.
 */
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"configurationToken"})
@XmlRootElement(name = "GetAudioDecoderConfiguration")
public class GetAudioDecoderConfiguration {
    @XmlElement(name = "ConfigurationToken")
    protected String configurationToken;
}
