/*
 * Response message that JAXB binds field by field, turning each AudioOutputs child element into
 * one AudioOutput entry in the list, in document order.
 */
package org.onvif.ver10.media.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.onvif.ver10.schema.AudioOutput;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"audioOutputs"})
@XmlRootElement(name = "GetAudioOutputsResponse")
public class GetAudioOutputsResponse {
    // Stays null until set or filled by unmarshalling, because no accessor here creates the list
    // on demand.
    @XmlElement(name = "AudioOutputs")
    protected List<AudioOutput> audioOutputs;
}
