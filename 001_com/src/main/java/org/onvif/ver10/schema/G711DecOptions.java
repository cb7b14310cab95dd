/*
 * Holds decoder options as two integer lists, written as Bitrate and then SampleRateRange. JAXB
 * binds the fields directly, and Java code can only set them.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "G711DecOptions", propOrder = {"bitrate", "sampleRateRange"})
public class G711DecOptions {
    @XmlElement(name = "Bitrate")
    protected IntList bitrate;

    @XmlElement(name = "SampleRateRange")
    protected IntList sampleRateRange;

    // Passing null leaves the Bitrate element out when the object is marshalled, because the
    // element is not nillable.
    public void setBitrate(IntList value) {
        this.bitrate = value;
    }

    public void setSampleRateRange(IntList value) {
        this.sampleRateRange = value;
    }
}
