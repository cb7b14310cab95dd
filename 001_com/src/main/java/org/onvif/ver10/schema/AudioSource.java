/*
 * Audio source device entity that adds a Channels count to DeviceEntity, bound by field.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioSource", propOrder = {"channels"})
public class AudioSource extends DeviceEntity {
    // This is an int, so Channels is written as 0 if the setter is never called.
    @XmlElement(name = "Channels")
    protected int channels;

    public void setChannels(int value) {
        this.channels = value;
    }
}
