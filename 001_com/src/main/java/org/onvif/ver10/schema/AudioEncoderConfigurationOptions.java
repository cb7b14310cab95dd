/*
 * Writes one Options element for each supported encoder option, in list order.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioEncoderConfigurationOptions", propOrder = {"options"})
public class AudioEncoderConfigurationOptions {
    @XmlElement(name = "Options")
    protected List<AudioEncoderConfigurationOption> options;

    // Never returns null and returns the live list, so adding to it is how options are filled. An
    // empty list writes no Options element.
    public List<AudioEncoderConfigurationOption> getOptions() {
        if (options == null) {
            options = new ArrayList<>();
        }
        return options;
    }
}
