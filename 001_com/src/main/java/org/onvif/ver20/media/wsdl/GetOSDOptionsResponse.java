/*
 * Maps the GetOSDOptionsResponse root element onto one field through JAXB field access. The XML
 * element name OSDOptions is bound to the Java field osdOptions.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.OSDConfigurationOptions;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"osdOptions"})
@XmlRootElement(name = "GetOSDOptionsResponse")
public class GetOSDOptionsResponse {
    // Carries the single options object taken from the OSDOptions child element.
    @XmlElement(name = "OSDOptions")
    protected OSDConfigurationOptions osdOptions;
}
