/*
 * JAXB root element for the GetMaskOptionsResponse message, wrapping one required MaskOptions
 * value as the Options element.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"options"})
@XmlRootElement(name = "GetMaskOptionsResponse")
public class GetMaskOptionsResponse {

    // The getter returns the stored reference, so changes made through it change this response.
    @XmlElement(name = "Options", required = true)
    protected MaskOptions options;

    public MaskOptions getOptions() {
        return options;
    }

    public void setOptions(MaskOptions value) {
        this.options = value;
    }
}
