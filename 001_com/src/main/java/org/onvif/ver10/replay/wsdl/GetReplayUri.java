/*
 * Request wrapper for the GetReplayUri operation; JAXB binds its two fields directly to the
 * StreamSetup and RecordingToken child elements, which are written in that order.
 */
package org.onvif.ver10.replay.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.StreamSetup;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"streamSetup", "recordingToken"})
@XmlRootElement(name = "GetReplayUri")
public class GetReplayUri {
    @XmlElement(name = "StreamSetup")
    protected StreamSetup streamSetup;

    @XmlElement(name = "RecordingToken")
    protected String recordingToken;

    // A null token leaves the RecordingToken element out of the request.
    public void setRecordingToken(String value) {
        this.recordingToken = value;
    }
}
