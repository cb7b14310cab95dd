/*
 * Builds download metadata for one still photo taken from a video, computes its timestamp from a
 * start time plus a millisecond offset, and accepts only JPEG as a photo-capture file type. Both
 * factory overloads end in the same VideoDownloadInfo constructor, and the shorter one passes a
 * null recording UUID.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoDownloadInfo;

import java.util.Date;
import java.util.UUID;

public class PhotoCaptureUtil {
    public static VideoDownloadInfo getDownloadInfoForPhotoCapture(DeviceOperatorMetadata operator,
            byte[] photoSha256, Date timestamp, int width, int height, SimpleTransformMatrix transform) {
        return getDownloadInfoForPhotoCapture(operator, photoSha256, timestamp, width, height, transform, null);
    }

    public static VideoDownloadInfo getDownloadInfoForPhotoCapture(DeviceOperatorMetadata operator,
            byte[] photoSha256, Date timestamp, int width, int height, SimpleTransformMatrix transform, UUID recordingUuid) {
        return new VideoDownloadInfo(photoSha256, null, null, null, 0, timestamp, true, null, width, height, null, 0, 12,
                0, transform, null, null, null, null, null, null,
                0, false, null, operator, false, recordingUuid);
    }

    /**
     * The offset is in milliseconds, like Date.getTime, so a start of 10,000 ms with an offset of
     * 2,500 gives 12,500 ms; a null start throws NullPointerException.
     */
    public static Date getTimestampFromStartAndOffset(Date start, long offset) {
        return new Date(start.getTime() + offset);
    }

    public static boolean isFileTypeValidForPhotoCapture(PssFileType fileType) {
        return fileType == PssFileType.JPEG;
    }
}
