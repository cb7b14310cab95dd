/*
 * Describes a media resource for transfer: its name, group id, play permission, per-file playback
 * metadata, watermark settings and downloader protection. PlaybackMetadataDto carries file
 * references, duration and offsets for each file. WatermarkInfo bundles a watermark context with
 * its watermark list. Fields are public and mutable; MediaResourceStore rewrites mgroupid and
 * altMgroupIds in place as groups expire.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.filestore.FileStoreFileRef;
import com.albenex.pss.mediaserver.video.VideoSourceExternalMetadata;
import com.albenex.pss.mediaserver.watermark.Watermark;
import com.albenex.pss.mediaserver.watermark.WatermarkContext;

import java.util.List;
import java.util.Objects;

public class MediaResourceDto {

    public static class PlaybackMetadataDto {

        public FileStoreFileRef fileRef;
        public VideoSourceExternalMetadata extMeta;

        public PssFileType fileType;
        public double duration;

        // for playback
        public FileStoreFileRef videoDirRef;
        public FileStoreFileRef audioDirRef;
        public FileStoreFileRef vttFileRef;
        public String vttJsonFormat;

        public String targetAudioStreamLabel;
        public double startOffset;
        /**
         * Has no access modifier, unlike its siblings, so only code in this package can reach it
         * directly.
         */
        List<SubtitleSpliceInfoDto> subtitleSpliceInfos;
    }

    public static class WatermarkInfo {
        public WatermarkContext watermarkContext;
        public List<Watermark> watermarks;
        public boolean optional;

        public WatermarkInfo() {
        }

        public WatermarkInfo(WatermarkContext watermarkContext, List<Watermark> watermarks, boolean optional) {
            this.watermarkContext = watermarkContext;
            this.watermarks = watermarks;
            this.optional = optional;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }
            WatermarkInfo that = (WatermarkInfo) o;
            // The watermarks and optional values are compared through hashCode, and the context is
            // compared directly, so watermarkContext must be non-null on this instance.
            return (this.hashCode() == that.hashCode()) && watermarkContext.equals(that.watermarkContext);
        }

        @Override
        public int hashCode() {
            // Leaves out watermarkContext, so infos that differ only in context share a hash code.
            return Objects.hash(watermarks, optional);
        }
    }

    /**
     * Leaves every field at its default, which is null because all the fields are reference types.
     */
    protected MediaResourceDto() {
    }

    /**
     * thumbnailOffsets, annotationConfig and altMgroupIds are not set here and stay null.
     */
    public MediaResourceDto(String name, String mgroupid, boolean allowPlay, List<PlaybackMetadataDto> videoFiles, String syntheticBurnFormat, WatermarkInfo watermark, VideoDownloaderProtection videoDownloaderProtection) {
        this.name = name;
        this.mgroupid = mgroupid;
        this.allowPlay = allowPlay;

        this.videoFiles = videoFiles;

        this.syntheticBurnFormat = syntheticBurnFormat;
        this.watermark = watermark;

        this.videoDownloaderProtection = videoDownloaderProtection;
    }
    public String name;
    public String mgroupid;
    public Boolean allowPlay;
    public List<PlaybackMetadataDto> videoFiles;
    public List<Double> thumbnailOffsets;
    public String annotationConfig;
    public String syntheticBurnFormat;

    public WatermarkInfo watermark;
    public VideoDownloaderProtection videoDownloaderProtection;

    /**
     * Other live group ids that still reference this resource. MediaResourceStore maintains it and
     * sets it back to null whenever it becomes empty.
     */
    public List<String> altMgroupIds;
}
