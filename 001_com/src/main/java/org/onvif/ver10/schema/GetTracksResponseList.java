/*
 * Wraps the repeated Track elements. GetRecordingsResponseItem holds one of these in its Tracks
 * element.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetTracksResponseList", propOrder = {"track"})
public class GetTracksResponseList {
    @XmlElement(name = "Track")
    protected List<GetTracksResponseItem> track;

    // Creates the list on first use and returns it live. Appending to it is the only way to fill
    // it from Java.
    public List<GetTracksResponseItem> getTrack() {
        if (track == null) {
            track = new ArrayList<>();
        }
        return track;
    }
}
