/*
 * Decoder options type carrying only an optional G711DecOptions element; JAXB reads the field
 * directly, and code fills it through the setter.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioDecoderConfigurationOptions", propOrder = {"g711DecOptions"})
public class AudioDecoderConfigurationOptions {
    @XmlElement(name = "G711DecOptions")
    protected G711DecOptions g711DecOptions;

    // Passing null drops the G711DecOptions element from the XML.
    public void setG711DecOptions(G711DecOptions value) {
        this.g711DecOptions = value;
    }
}
