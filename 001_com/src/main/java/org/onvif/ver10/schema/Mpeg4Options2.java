/*
 * Extends the MPEG-4 option set with a bitrate range, which propOrder writes last, after
 * resolutions, the GOV length, frame rate and encoding interval ranges, and the supported
 * profiles. Ranges are set through setters, and the two repeating lists grow through their lazily
 * created getters.
 */
package org.onvif.ver10.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Mpeg4Options2", propOrder = {"resolutionsAvailable", "govLengthRange", "frameRateRange", "encodingIntervalRange", "mpeg4ProfilesSupported", "bitrateRange"})
public class Mpeg4Options2 {
    // Declared first, yet written last, because propOrder and not declaration order fixes the
    // element sequence.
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

    @XmlElement(name = "Mpeg4ProfilesSupported")
    protected List<Mpeg4Profile> mpeg4ProfilesSupported;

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

    // Creates the list on first access; each VideoResolution added becomes one
    // ResolutionsAvailable element, in list order.
    public List<VideoResolution> getResolutionsAvailable() {
        if (resolutionsAvailable == null) {
            resolutionsAvailable = new ArrayList<>();
        }
        return resolutionsAvailable;
    }

    // Lazily creates the profile list and returns the same live instance on every later call.
    public List<Mpeg4Profile> getMpeg4ProfilesSupported() {
        if (mpeg4ProfilesSupported == null) {
            mpeg4ProfilesSupported = new ArrayList<>();
        }
        return mpeg4ProfilesSupported;
    }
}
