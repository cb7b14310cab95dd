/*
 * Describes what the recording service supports, as seven scalar attributes plus an Encoding list
 * attribute. The scalars come in through setters. Encoding has no setter and is filled through its
 * getter, which creates the list on first use. GetServiceCapabilitiesResponse carries this type,
 * and ObjectFactory can wrap it as a global element.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities")
public class Capabilities {
    /**
     * These are primitive fields, so a missing attribute reads as false or zero, which cannot be
     * told apart from an explicit false or 0.
     */
    @XmlAttribute(name = "DynamicRecordings")
    protected boolean dynamicRecordings;

    @XmlAttribute(name = "DynamicTracks")
    protected boolean dynamicTracks;

    @XmlAttribute(name = "MaxRate")
    protected float maxRate;

    @XmlAttribute(name = "MaxRecordingJobs")
    protected int maxRecordingJobs;

    @XmlAttribute(name = "MaxRecordings")
    protected int maxRecordings;

    @XmlAttribute(name = "MetadataRecording")
    protected boolean metadataRecording;

    @XmlAttribute(name = "Options")
    protected boolean options;

    /**
     * A List bound to an attribute is written as one space-separated value, so entries x and y
     * give Encoding="x y".
     */
    @XmlAttribute(name = "Encoding")
    protected List<String> encoding;

    public void setDynamicRecordings(boolean value) {
        this.dynamicRecordings = value;
    }

    public void setDynamicTracks(boolean value) {
        this.dynamicTracks = value;
    }

    public void setMaxRate(float value) {
        this.maxRate = value;
    }

    public void setMaxRecordingJobs(int value) {
        this.maxRecordingJobs = value;
    }

    public void setMaxRecordings(int value) {
        this.maxRecordings = value;
    }

    public void setMetadataRecording(boolean value) {
        this.metadataRecording = value;
    }

    public void setOptions(boolean value) {
        this.options = value;
    }

    public List<String> getEncoding() {
        if (encoding == null) {
            encoding = new ArrayList<>();
        }
        return encoding;
    }
}
