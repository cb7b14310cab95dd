/*
 * Request payload carrying an audio source configuration and a ForcePersistence flag, bound by
 * field and written in propOrder sequence.
 */
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.AudioSourceConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"configuration", "forcePersistence"})
@XmlRootElement(name = "SetAudioSourceConfiguration")
public class SetAudioSourceConfiguration {
    @XmlElement(name = "Configuration")
    protected AudioSourceConfiguration configuration;

    // A primitive flag: always present in marshalled output, and false when absent from parsed
    // input.
    @XmlElement(name = "ForcePersistence")
    protected boolean forcePersistence;
}
