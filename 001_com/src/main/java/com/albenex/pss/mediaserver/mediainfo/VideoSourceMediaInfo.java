package com.albenex.pss.mediaserver.mediainfo;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;

/**
 * Composite block of media info about a video source.
 */
public class VideoSourceMediaInfo{
    /**
     * Written into each new record; fixup only repairs records whose version is below 2, so
     * raising this changes which records it skips.
     */
    public static final int CURRENT_VERSION = 2;

    /** Media info version; missing means version 1. */
    public Integer                  v;

    public Long                     size;
    public VideoFormatMediaInfo     format;
    public VideoStreamMediaInfo     video;
    public VideoThumbnailMediaInfo  thumb;
    public Double                   duration;

    /** Repairs the thumbnail transforms of media info written before version 2. */
    public void fixup() {
        final int version = v==null? 1 : v;
        // Only thumbnails with codec value 12 whose size differs from the main video are repaired,
        // and only when the main video has a default transform to copy.
        if(version < 2 && video!=null && thumb!=null && thumb.video!=null && thumb.video.codec==Codec.JPEG_ID && (video.w!=thumb.video.w||video.h!=thumb.video.h) && video.rot!=null){
            // We might as well share it if there's nothing already, but the thumb is always passthrough.
            if(thumb.video.rot==null) {
                thumb.video.rot=video.rot;
            }
            // Always reset to the identity transform, even when the thumbnail already had its own
            // default transform.
            thumb.video.prot=SimpleTransformMatrix.IDENT.ordinal();
        }
    }
}
