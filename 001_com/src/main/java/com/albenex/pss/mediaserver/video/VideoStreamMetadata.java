package com.albenex.pss.mediaserver.video;

import com.albenex.codecserver.ColourRange;
import com.albenex.codecserver.PixelFormat;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.util.ObjectUtil;

import java.awt.Dimension;
import java.util.Arrays;

/**
 * Streams write to this object to record what format the stream is.
 */
public class VideoStreamMetadata {
	public final Codec codec;
	public final Dimension frameSize;
	public final VideoDar dar;
	public final double fps; // reciprocal time base, not frame rate
	public PixelFormat pixelFormat;
	public ColourRange range;
	public boolean reorderedFrames;
	public Double bps; //may be null
	public boolean passthroughCertified;
	public final byte[] codecData; //may be null
	public SimpleTransformMatrix defaultTransform;
	public SimpleTransformMatrix passthroughTransform;
	public VideoStreamMetadata nextStream;
	public int streamFlag;

	public VideoStreamMetadata(Codec codec, Dimension frameSize, VideoDar dar, double fps, byte[] codecData){
		this.codec = codec;
		this.frameSize = frameSize;
		// A ratio that VideoDar judges square for this frame size is stored as the shared
		// SQUARE_PIXELS value, so such ratios compare equal in isEqual.
		this.dar = VideoDar.hasSquarePixels(frameSize, dar) ? VideoDar.SQUARE_PIXELS : dar;
		this.fps = fps;
		this.codecData = codecData;
		// JPEG defaults to YUVJ420P with JPEG range; other codecs default to YUV420P with no range
		// until setPixelFormat is called.
		this.pixelFormat = (codec == Codec.JPEG) ? PixelFormat.YUVJ420P : PixelFormat.YUV420P;
		this.range = (codec == Codec.JPEG) ? ColourRange.JPEG : null;
	}
	
	public void setPixelFormat(PixelFormat pixelFormat, ColourRange range){
		this.pixelFormat = pixelFormat;
		this.range = range;
	}
	
	public void setDefaultTransform(SimpleTransformMatrix m, SimpleTransformMatrix passthroughTransform){
		// Identity is stored as null and mapped back to IDENT by getDefaultTransform. A
		// passthrough transform is taken only when it is non-null and not the same object as the
		// stored default; otherwise the previous one stays.
		this.defaultTransform = (m == null || m == SimpleTransformMatrix.IDENT) ? null : m;
		if (passthroughTransform != null && passthroughTransform != this.defaultTransform){
			this.passthroughTransform = passthroughTransform;
		}
	}
	
	public void setBps(double bps){
		this.bps = bps;
	}
	
	public void setPassthroughCertified(boolean certified){
		this.passthroughCertified = certified;
	}

	/**
	 * Falls back to 16 by 16 when the frame size is unknown.
	 */
	public Dimension getSafeFrameSize(){
		return (frameSize == null) ? new Dimension(16, 16) : frameSize;
	}
	
	/**
	 * o must be non-null. reorderedFrames, passthroughTransform, nextStream and streamFlag are not
	 * compared, and defaultTransform is compared by reference.
	 */
	public boolean isEqual(VideoStreamMetadata o){
		return o.codec == codec &&
			ObjectUtil.areEqual(o.frameSize, frameSize) &&
			ObjectUtil.areEqual(o.dar, dar) &&
			o.fps == fps &&
			o.pixelFormat == pixelFormat &&
			ObjectUtil.areEqual(o.range, range) &&
			ObjectUtil.areEqual(o.bps, bps) &&
			o.passthroughCertified == passthroughCertified &&
			Arrays.equals(o.codecData, codecData) &&
			o.defaultTransform == defaultTransform;
	}
	
	public String toString(){
		return codec + " " + frameSize;
	}

	public SimpleTransformMatrix getDefaultTransform(){
		return (defaultTransform == null) ? SimpleTransformMatrix.IDENT : defaultTransform;
	}

	/**
	 * Falls back to the default transform, which is itself IDENT when unset.
	 */
	public SimpleTransformMatrix getPassthroughTransform(){
		return (passthroughTransform == null) ? getDefaultTransform() : passthroughTransform;
	}

}
