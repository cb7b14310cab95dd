/*
 * One supported encoding together with its allowed bitrates and sample rates, each held in an
 * IntList. JAXB uses the fields, and callers use the setters.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * XML order comes from propOrder, so Encoding is written first even though its field is declared
 * last.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioEncoderConfigurationOption", propOrder = {"encoding", "bitrateList", "sampleRateList"})
public class AudioEncoderConfigurationOption {
    @XmlElement(name = "BitrateList")
    protected IntList bitrateList;

    @XmlElement(name = "SampleRateList")
    protected IntList sampleRateList;

    @XmlElement(name = "Encoding")
    protected AudioEncoding encoding;

    public void setBitrateList(IntList value) {
        this.bitrateList = value;
    }

    public void setSampleRateList(IntList value) {
        this.sampleRateList = value;
    }

    public AudioEncoding getEncoding() {
        return encoding;
    }

    public void setEncoding(AudioEncoding value) {
        this.encoding = value;
    }
}
