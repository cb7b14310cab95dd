/*
 * Binds the SetRecordingConfiguration request, which holds a RecordingToken followed by a
 * RecordingConfiguration, in propOrder order. Only the token has a setter, and the configuration
 * is bound by field access.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.RecordingConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"recordingToken", "recordingConfiguration"})
@XmlRootElement(name = "SetRecordingConfiguration")
public class SetRecordingConfiguration {
    @XmlElement(name = "RecordingToken")
    protected String recordingToken;

    @XmlElement(name = "RecordingConfiguration")
    protected RecordingConfiguration recordingConfiguration;

    // A null token omits RecordingToken from the output, while the configuration is still written.
    public void setRecordingToken(String value) {
        this.recordingToken = value;
    }
}
