package org.pellatec.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordingCapabilities", propOrder = {"xAddr", "dynamicRecordings", "dynamicTracks", "receiverSource", "mediaProfileSource", "maxStringLength"})
public class RecordingCapabilities {
    @XmlElement(name = "XAddr")
    protected String xAddr;

    @XmlElement(name = "DynamicRecordings")
    protected boolean dynamicRecordings;

    @XmlElement(name = "DynamicTracks")
    protected boolean dynamicTracks;

    @XmlElement(name = "ReceiverSource")
    protected boolean receiverSource;

    @XmlElement(name = "MediaProfileSource")
    protected boolean mediaProfileSource;

    @XmlElement(name = "MaxStringLength")
    protected int maxStringLength;

    public String getXAddr() {
        return xAddr;
    }

    public void setXAddr(String value) {
        this.xAddr = value;
    }

    public boolean isDynamicRecordings() {
        return dynamicRecordings;
    }

    public void setDynamicRecordings(boolean value) {
        this.dynamicRecordings = value;
    }

    public boolean isDynamicTracks() {
        return dynamicTracks;
    }

    public void setDynamicTracks(boolean value) {
        this.dynamicTracks = value;
    }

    public boolean isReceiverSource() {
        return receiverSource;
    }

    public void setReceiverSource(boolean value) {
        this.receiverSource = value;
    }

    public boolean isMediaProfileSource() {
        return mediaProfileSource;
    }

    public void setMediaProfileSource(boolean value) {
        this.mediaProfileSource = value;
    }

    public int getMaxStringLength() {
        return maxStringLength;
    }

    public void setMaxStringLength(int value) {
        this.maxStringLength = value;
    }
}
