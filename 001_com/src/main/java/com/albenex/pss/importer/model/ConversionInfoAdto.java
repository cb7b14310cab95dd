/*
 * Holds the video and audio stream dispositions and a failure flag describing how a media file's
 * conversion went, copied out of a MediaFileConversionInfo. The nested ConversionInfoAdtoUserType
 * subclass of JsonUserType is what ImportMediaFile names in its @Type mapping to store this object
 * as one column value.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;

import java.io.Serializable;

public class ConversionInfoAdto implements Serializable {

    public static class ConversionInfoAdtoUserType extends JsonUserType<ConversionInfoAdto> {

        public ConversionInfoAdtoUserType() {
            super(ConversionInfoAdto.class);
        }
    }

    private static final long serialVersionUID = 2617347601150946805L;

    public MediaFileConversionInfo.StreamDisposition videoDisposition = MediaFileConversionInfo.StreamDisposition.UNKNOWN;
    public MediaFileConversionInfo.StreamDisposition audioDisposition = MediaFileConversionInfo.StreamDisposition.UNKNOWN;
    public boolean conversionFailed;

    public ConversionInfoAdto() {

    }

    /**
     * A null argument leaves the defaults in place, so both dispositions stay UNKNOWN and
     * conversionFailed stays false.
     */
    public ConversionInfoAdto(MediaFileConversionInfo conversionInfo) {
        if (conversionInfo != null) {
            videoDisposition = conversionInfo.video;
            audioDisposition = conversionInfo.audio;
            conversionFailed = conversionInfo.conversionFailed;
        }
    }

    /**
     * Two instances are equal only when both dispositions and the failure flag match. Because
     * getClass is compared, a subclass instance is never equal to a plain instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConversionInfoAdto that = (ConversionInfoAdto) o;
        return videoDisposition == that.videoDisposition && audioDisposition == that.audioDisposition
                && conversionFailed == that.conversionFailed;
    }
}
