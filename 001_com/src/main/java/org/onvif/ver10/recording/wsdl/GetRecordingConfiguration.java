/*
 * Binds the GetRecordingConfiguration request, whose only child is a RecordingToken string filled
 * through setRecordingToken.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"recordingToken"})
@XmlRootElement(name = "GetRecordingConfiguration")
public class GetRecordingConfiguration {
    @XmlElement(name = "RecordingToken")
    protected String recordingToken;

    // Replaces any earlier value, and passing null drops the RecordingToken element from the
    // output.
    public void setRecordingToken(String value) {
        this.recordingToken = value;
    }
}
