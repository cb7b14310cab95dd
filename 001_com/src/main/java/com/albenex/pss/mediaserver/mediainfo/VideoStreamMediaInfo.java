/*
 * Converts a VideoStreamMetadata to a plain serialisable record and back. fromMeta stores the
 * codec as its database value, the safe frame size, a packed aspect ratio, Base64 codec data, and
 * enum ordinals for pixel format, colour range and the two transforms. toMeta rebuilds metadata
 * from those fields and drops any ordinal outside its enum.
 */
package com.albenex.pss.mediaserver.mediainfo;

import com.albenex.codecserver.ColourRange;
import com.albenex.codecserver.PixelFormat;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.awt.Dimension;
import java.util.Base64;

/**
 * Basic video stream info.
 */
public class VideoStreamMediaInfo{
    /**
     * Codec database value from Codec.dbValue, mapped back with Codec.forDbValue.
     */
    public int      codec;
    public int      w;
    public int      h;
    /**
     * Null means square pixels: fromMeta omits SQUARE_PIXELS and toMeta restores it.
     */
    public Integer  dar;
    public Integer  pf;
    public Integer  r;
    public Integer  rot;
    public Integer  prot;
    public String   data;

    /**
     * Cached values() arrays indexed by the stored ordinals; reordering either enum changes how
     * stored numbers are read.
     */
    private static final PixelFormat[] FORMATS = PixelFormat.values();
    private static final ColourRange[] RANGES = ColourRange.values();

    public static VideoStreamMediaInfo fromMeta(final VideoStreamMetadata vsm){
        final VideoStreamMediaInfo mi=new VideoStreamMediaInfo();
        mi.codec=vsm.codec.dbValue();

        final Dimension size=vsm.getSafeFrameSize();
        mi.w=size.width;
        mi.h=size.height;

        mi.dar=vsm.dar!=null && vsm.dar!=VideoDar.SQUARE_PIXELS? Integer.valueOf(vsm.dar.toPacked()) : null;

        mi.data=vsm.codecData==null? null : Base64.getEncoder().encodeToString(vsm.codecData);

        mi.pf = vsm.pixelFormat != null ? Integer.valueOf(vsm.pixelFormat.ordinal()) : null;
        mi.r  = vsm.range       != null ? Integer.valueOf(vsm.range.ordinal()) : null;

        mi.rot  = vsm.defaultTransform==null   ? null : Integer.valueOf(vsm.defaultTransform.ordinal());
        mi.prot = vsm.passthroughTransform==null ? null : Integer.valueOf(vsm.passthroughTransform.ordinal());
        return mi;
    }

    public VideoStreamMetadata toMeta(){
        final VideoStreamMetadata vsm=new VideoStreamMetadata(Codec.forDbValue(codec), new Dimension(w, h), dar==null? VideoDar.SQUARE_PIXELS : VideoDar.fromPacked(dar), 0, data==null? null : Base64.getDecoder().decode(data));

        // An ordinal outside the array, such as -1 or FORMATS.length, becomes null rather than
        // throwing.
        final PixelFormat format = pf != null && pf >= 0 && pf < FORMATS.length ? FORMATS[pf] : null;
        final ColourRange range  = r  != null && r  >= 0 && r  < RANGES.length  ? RANGES[r]  : null;
        // setPixelFormat is called only when at least one value is usable, so metadata with
        // neither keeps what the constructor set.
        if(format != null || range != null){
            vsm.setPixelFormat(format, range);
        }

        // The same bounds check applies to the transforms, and with both fields null
        // setDefaultTransform is not called.
        if(rot != null || prot != null) {
            SimpleTransformMatrix defaultTranform=null;
            SimpleTransformMatrix passthroughTransform=null;
            final SimpleTransformMatrix[] transforms=SimpleTransformMatrix.values();
            if(rot!=null && rot >=0 && rot <transforms.length){
                defaultTranform=transforms[rot];
            }
            if(prot!=null && prot >=0 && prot <transforms.length){
                passthroughTransform=transforms[prot];
            }
            vsm.setDefaultTransform(defaultTranform,passthroughTransform);
        }
        return vsm;
    }
}
