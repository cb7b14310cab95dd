/*
 * Reply element holding the Options list of AudioEncoder2ConfigurationOptions. getOptions hands
 * out the stored list itself, so adding to it changes what gets marshalled.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import org.onvif.ver10.schema.AudioEncoder2ConfigurationOptions;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"options"})
@XmlRootElement(name = "GetAudioEncoderConfigurationOptionsResponse")
public class GetAudioEncoderConfigurationOptionsResponse {
    @XmlElement(name = "Options")
    protected List<AudioEncoder2ConfigurationOptions> options;

    public List<AudioEncoder2ConfigurationOptions> getOptions() {
        // The first call on a fresh object creates an empty ArrayList and stores it, and later
        // calls return that same instance. Two calls that each add one item leave a list of size
        // 2.
        if (options == null) {
            options = new ArrayList<>();
        }
        return options;
    }
}
