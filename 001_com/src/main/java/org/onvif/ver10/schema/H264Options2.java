/*
 * Carries the same H.264 option set as H264Options plus a BitrateRange, which propOrder places
 * last, after the profiles. Field order in the class differs from propOrder, and JAXB follows
 * propOrder. If a field is renamed without updating propOrder, creating the JAXB context fails.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "H264Options2", propOrder = {"resolutionsAvailable", "govLengthRange", "frameRateRange", "encodingIntervalRange", "h264ProfilesSupported", "bitrateRange"})
public class H264Options2 {
    // Null means no BitrateRange element is written.
    @XmlElement(name = "BitrateRange")
    protected IntRange bitrateRange;

    @XmlElement(name = "EncodingIntervalRange")
    protected IntRange encodingIntervalRange;

    @XmlElement(name = "FrameRateRange")
    protected IntRange frameRateRange;

    @XmlElement(name = "GovLengthRange")
    protected IntRange govLengthRange;

    @XmlElement(name = "ResolutionsAvailable")
    protected List<VideoResolution> resolutionsAvailable;

    @XmlElement(name = "H264ProfilesSupported")
    protected List<H264Profile> h264ProfilesSupported;

    public void setBitrateRange(IntRange value) {
        this.bitrateRange = value;
    }

    public void setEncodingIntervalRange(IntRange value) {
        this.encodingIntervalRange = value;
    }

    public void setFrameRateRange(IntRange value) {
        this.frameRateRange = value;
    }

    public void setGovLengthRange(IntRange value) {
        this.govLengthRange = value;
    }

    // Lazily creates and returns the live list. There is no setter, so callers add to it.
    public List<VideoResolution> getResolutionsAvailable() {
        if (resolutionsAvailable == null) {
            resolutionsAvailable = new ArrayList<>();
        }
        return resolutionsAvailable;
    }

    // Uses the same lazy pattern. After unmarshalling, it holds the profiles in document order.
    public List<H264Profile> getH264ProfilesSupported() {
        if (h264ProfilesSupported == null) {
            h264ProfilesSupported = new ArrayList<>();
        }
        return h264ProfilesSupported;
    }
}
