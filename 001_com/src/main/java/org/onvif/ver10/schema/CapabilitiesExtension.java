/*
 * Extension part of Capabilities, carrying typed DeviceIO, Recording, Search and Replay
 * capabilities together with arbitrary extra elements.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * propOrder puts the any list first, so extra elements are written before DeviceIO, Recording,
 * Search and Replay, which follow in that order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CapabilitiesExtension", propOrder = {"any", "deviceIO", "recording", "search", "replay"})
public class CapabilitiesExtension {
    @XmlElement(name = "DeviceIO")
    protected DeviceIOCapabilities deviceIO;

    @XmlElement(name = "Search")
    protected SearchCapabilities search;

    @XmlElement(name = "Recording")
    protected RecordingCapabilities recording;

    @XmlElement(name = "Replay")
    protected ReplayCapabilities replay;

    // This is a lax wildcard: elements whose class the JAXB context knows unmarshal to that class,
    // and the rest stay DOM elements.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    public void setDeviceIO(DeviceIOCapabilities value) {
        this.deviceIO = value;
    }

    public void setSearch(SearchCapabilities value) {
        this.search = value;
    }

    public void setRecording(RecordingCapabilities value) {
        this.recording = value;
    }

    public void setReplay(ReplayCapabilities value) {
        this.replay = value;
    }

    // Created on the first call and returned live; there is no setter, so extra elements are added
    // through this list.
    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<>();
        }
        return any;
    }
}
