/*
 * Binds the CreateTrack request, which holds a RecordingToken string and then a
 * TrackConfiguration, in that order per propOrder. Only the token has a setter, and the
 * configuration is bound by field access.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.TrackConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"recordingToken", "trackConfiguration"})
@XmlRootElement(name = "CreateTrack")
public class CreateTrack {
    @XmlElement(name = "RecordingToken")
    protected String recordingToken;

    @XmlElement(name = "TrackConfiguration")
    protected TrackConfiguration trackConfiguration;

    // A null token leaves RecordingToken out of the output.
    public void setRecordingToken(String value) {
        this.recordingToken = value;
    }
}
