/*
 * Holds a track's type and description and writes TrackType before Description.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * propOrder overrides declaration order: description is declared first but marshalled after
 * trackType.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TrackConfiguration", propOrder = {"trackType", "description"})
public class TrackConfiguration {
    @XmlElement(name = "Description")
    protected String description;

    // Uses the TrackType literals, so METADATA is written as "Metadata".
    @XmlElement(name = "TrackType")
    protected TrackType trackType;

    // Returns null if no Description element was parsed or set.
    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public void setTrackType(TrackType value) {
        this.trackType = value;
    }
}
