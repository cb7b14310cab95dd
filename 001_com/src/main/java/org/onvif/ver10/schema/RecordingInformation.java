/*
 * Describes one recording through its token, source, earliest and latest times, content, tracks
 * and status. These are marshalled in that propOrder sequence regardless of field order.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordingInformation", propOrder = {"recordingToken", "source", "earliestRecording", "latestRecording", "content", "track", "recordingStatus"})
public class RecordingInformation {
    @XmlElement(name = "RecordingToken")
    protected String recordingToken;

    // An enum, so marshalling writes its XmlEnumValue string; for example RECORDING becomes
    // "Recording".
    @XmlElement(name = "RecordingStatus")
    protected RecordingStatus recordingStatus;

    @XmlElement(name = "Content")
    protected String content;

    @XmlElement(name = "Source")
    protected RecordingSourceInformation source;

    // Each list item becomes one Track element, and a null or empty list writes none.
    @XmlElement(name = "Track")
    protected List<TrackInformation> track;

    // XMLGregorianCalendar values are written in their XML lexical form, and the setters do not
    // check that the earliest time precedes the latest.
    @XmlElement(name = "EarliestRecording")
    protected XMLGregorianCalendar earliestRecording;

    @XmlElement(name = "LatestRecording")
    protected XMLGregorianCalendar latestRecording;

    public void setRecordingToken(String value) {
        this.recordingToken = value;
    }

    public void setRecordingStatus(RecordingStatus value) {
        this.recordingStatus = value;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String value) {
        this.content = value;
    }

    public void setSource(RecordingSourceInformation value) {
        this.source = value;
    }

    // Creates the list on the first call and returns it live, and callers add tracks through this
    // returned list.
    public List<TrackInformation> getTrack() {
        if (track == null) {
            track = new ArrayList<>();
        }
        return track;
    }

    public void setEarliestRecording(XMLGregorianCalendar value) {
        this.earliestRecording = value;
    }

    public void setLatestRecording(XMLGregorianCalendar value) {
        this.latestRecording = value;
    }
}
