/*
 * Binds the DeleteTrack request, which identifies a track by a RecordingToken and a TrackToken,
 * written in that order per propOrder.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"recordingToken", "trackToken"})
@XmlRootElement(name = "DeleteTrack")
public class DeleteTrack {
    @XmlElement(name = "RecordingToken")
    protected String recordingToken;

    @XmlElement(name = "TrackToken")
    protected String trackToken;

    // The two tokens are set independently, and one left null is simply omitted from the output.
    public void setRecordingToken(String value) {
        this.recordingToken = value;
    }

    public void setTrackToken(String value) {
        this.trackToken = value;
    }
}
