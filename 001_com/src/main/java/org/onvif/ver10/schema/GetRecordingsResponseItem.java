/*
 * Describes one recording entry: a RecordingToken string, its RecordingConfiguration and a
 * GetTracksResponseList of tracks, marshalled in that order. Java code can only set these fields,
 * and any field left null is omitted from the XML.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetRecordingsResponseItem", propOrder = {"recordingToken", "configuration", "tracks"})
public class GetRecordingsResponseItem {
    @XmlElement(name = "RecordingToken")
    protected String recordingToken;

    @XmlElement(name = "Configuration")
    protected RecordingConfiguration configuration;

    @XmlElement(name = "Tracks")
    protected GetTracksResponseList tracks;

    // The token is stored as given; nothing here checks its form.
    public void setRecordingToken(String value) {
        this.recordingToken = value;
    }

    public void setConfiguration(RecordingConfiguration value) {
        this.configuration = value;
    }

    public void setTracks(GetTracksResponseList value) {
        this.tracks = value;
    }
}
