/*
 * Describes recording capabilities as an XAddr string, four boolean flags and a string length
 * limit. They are marshalled in propOrder sequence XAddr, ReceiverSource, MediaProfileSource,
 * DynamicRecordings, DynamicTracks, MaxStringLength, rather than in declaration order.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordingCapabilities", propOrder = {"xAddr", "receiverSource", "mediaProfileSource", "dynamicRecordings", "dynamicTracks", "maxStringLength"})
public class RecordingCapabilities {
    // A String, so XAddr is omitted while null, unlike the primitive fields below.
    @XmlElement(name = "XAddr")
    protected String xAddr;

    // The booleans and maxStringLength are primitives, so they are always written, as false or 0
    // when never set.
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

    public void setXAddr(String value) {
        this.xAddr = value;
    }

    public void setDynamicRecordings(boolean value) {
        this.dynamicRecordings = value;
    }

    public void setDynamicTracks(boolean value) {
        this.dynamicTracks = value;
    }

    public void setReceiverSource(boolean value) {
        this.receiverSource = value;
    }

    public void setMediaProfileSource(boolean value) {
        this.mediaProfileSource = value;
    }

    public void setMaxStringLength(int value) {
        this.maxStringLength = value;
    }
}
