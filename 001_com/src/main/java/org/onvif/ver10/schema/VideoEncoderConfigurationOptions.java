/*
 * Carries a quality range, per-codec options and an extension as a field-bound JAXB bean with
 * setters only. Elements are written in the order QualityRange, MPEG4, H264, Extension, whatever
 * the field order, and any field left null is left out.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoEncoderConfigurationOptions", propOrder = {"qualityRange", "mpeg4", "h264", "extension"})
public class VideoEncoderConfigurationOptions {
    @XmlElement(name = "H264")
    protected H264Options h264;

    @XmlElement(name = "MPEG4")
    protected Mpeg4Options mpeg4;

    @XmlElement(name = "QualityRange")
    protected IntRange qualityRange;

    // Nested extension whose own MPEG4 and H264 entries use the Options2 types rather than the
    // ones above.
    @XmlElement(name = "Extension")
    protected VideoEncoderOptionsExtension extension;

    public void setH264(H264Options value) {
        this.h264 = value;
    }

    public void setMPEG4(Mpeg4Options value) {
        this.mpeg4 = value;
    }

    public void setQualityRange(IntRange value) {
        this.qualityRange = value;
    }

    public void setExtension(VideoEncoderOptionsExtension value) {
        this.extension = value;
    }
}
