/*
 * Builds and drives a video transcode pipeline on a codec server. setupPipeline creates one
 * encoder context for H264, MPEG4 or JPEG and records the encoder's pixel format and colour range.
 * createDecodePath builds a decoder plus a filter graph that scales into that format.
 * setupTranscodeCommand marks each frame request for encoding and adds the key-frame flag when one
 * is pending. A three-state atomic tracks key-frame requests from requestIframe or outputCorrupted
 * until the flagged frame is about to be written.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.CodecContextValues;
import com.albenex.codecserver.CodecRequestDto;
import com.albenex.codecserver.CodecServerCommand;
import com.albenex.codecserver.ColourRange;
import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.codecserver.PixelFormat;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.response.DataWrittenListener;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.StringUtil;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoCodecPipeline extends CodecPipeline implements IVideoCodecPipeline {
	
	/**
	 * Read each time createDecodePath runs, so changing it affects only decode paths built
	 * afterwards.
	 */
	public static boolean ENABLE_REDACTION_FILTER = true;
	
	private static final int NO_IFRAME_REQUEST = 0;
	private static final int IFRAME_REQUESTED = 1;
	private static final int IFRAME_IN_PIPE = 2;
	
	private final VideoCodecValues vcodecValues;
	private final boolean fillInMissingFrames = true;
	private PixelFormat encoderPixelFormat;
	private ColourRange encoderColorRange;
	/**
	 * NO_IFRAME_REQUEST → IFRAME_REQUESTED on request, → IFRAME_IN_PIPE when a frame is flagged, →
	 * back when that frame is about to be written; requests while one is pending or in the pipe
	 * are absorbed.
	 */
	private AtomicInteger iframeRequestState = new AtomicInteger(NO_IFRAME_REQUEST);
	
	public VideoCodecPipeline(CodecPipelineListener listener, CodecManager codecManager, VideoCodecValues vcodecValues, boolean singleFramePipeline, boolean longLived, boolean requiresFreshCodecs) {
		super(listener, false, requiresFreshCodecs, codecManager, singleFramePipeline, longLived, computeCostPerSecond(vcodecValues));
		this.vcodecValues = vcodecValues;
	}
	
	/**
	 * Output pixels per thousand: 1280 × 720 gives 921.6.
	 */
	private static double computeCostPerSecond(VideoCodecValues vcodecValues) {
		return ((double)(vcodecValues.finalWidth * vcodecValues.finalHeight)) / 1000.0;
	}
	
	
	public VideoCodecValues getVideoCodecValues() {
		return vcodecValues;
	}
	
	/**
	 * Returns null if ensureEncoderSetup reports false. Runs under the allocation lock, so the
	 * decoder and filter handles are created and the path is added as one step. The scale step
	 * uses encoderPixelFormat and encoderColorRange, which setupPipeline assigns.
	 */
	public CodecPipelineDecodePath createDecodePath(VideoStreamMetadata videoMetadata) {
		synchronized(codecAllocation.synchronizationObject()) {	
			if (!ensureEncoderSetup()) {
				return null;
			}
			
			CodecRequestDto dto = new CodecRequestDto();		
			dto.command = CodecServerCommand.CREATE_DECODER_CONTEXT;
			dto.codecContextValues = new CodecContextValues();
			dto.codecContextValues.codecId = videoMetadata.codec.getCodecServerCodec();
			Dimension frameSize = videoMetadata.getSafeFrameSize();
			dto.codecContextValues.width = frameSize.width;
			dto.codecContextValues.height = frameSize.height;
			dto.codecContextValues.pixFmt = videoMetadata.pixelFormat;
			dto.codecContextValues.range = videoMetadata.range;
			
			// Null when there is no codec data; createResource is then given null extra data too.
			dto.codecContextValues.extraDataLength = videoMetadata.codecData != null ? videoMetadata.codecData.length : null;
			
			CodecWorkerResourceHandle decoderHandle = codecAllocation.createResource(dto, videoMetadata.codecData, dto.codecContextValues.codecId.decoderRequiresFlush(), null, "setting up video decoder", this);
	
			dto = new CodecRequestDto();
			dto.command = CodecServerCommand.CREATE_VIDEO_FILTER_CONTEXT;
	
			FilterGraphValuesFactory filterFactory = FilterGraphValuesFactory.createVideo();
			
			// Deblocking is added only for MPEG4 input.
			if (videoMetadata.codec == Codec.MPEG4) {
				filterFactory.deblock();
			}
			
			filterFactory.dynCrop();
		
	
			
			// Scale runs before transform and targets the preRotate dimensions, not the final ones
			// given to the encoder.
			filterFactory.scale(vcodecValues.preRotateWidth, vcodecValues.preRotateHeight, encoderPixelFormat, encoderColorRange);
			filterFactory.transform(vcodecValues.transform);
			filterFactory.eq();

			
			if (ENABLE_REDACTION_FILTER) {
				filterFactory.vredact(codecAllocation.getFontDir());
			}
			
			
			dto.filterGraphValues = filterFactory.build();
			// The filter resource gets decoderHandle as its fourth argument, where the decoder and
			// encoder calls pass null.
			CodecWorkerResourceHandle filterGraphHandle = codecAllocation.createResource(dto, null, false, decoderHandle, "setting up video filter graph", this);
			
			CodecPipelineDecodePath path = new CodecPipelineDecodePath(decoderHandle, filterGraphHandle);
			
			addDecodePath(path);
			
			return path;
		}
		
	}

	/**
	 * Passes the frame on to processFrame; the flags argument is not forwarded.
	 */
	@Override
	public void processVideoFrame(double frameTimeUs, ByteBuffer data, int flags, FilterFrameInfo filterInfo, DataWrittenListener onDataWritten) {
		processFrame(frameTimeUs, data, filterInfo, onDataWritten);
	}
	
	/**
	 * Creates the encoder context for the output codec and records its pixel format and colour
	 * range. The assert only runs with assertions enabled; the default branch throws IOException
	 * for any other codec.
	 */
	@Override
	protected void setupPipeline() throws IOException {
		assert vcodecValues.outputCodec == Codec.JPEG || vcodecValues.outputCodec == Codec.H264 ||
			vcodecValues.outputCodec == Codec.MPEG4;
		
		CodecRequestDto dto = new CodecRequestDto();		
		dto.command = CodecServerCommand.CREATE_ENCODER_CONTEXT;
	
		dto.codecContextValues = new CodecContextValues();
		dto.codecContextValues.codecId = vcodecValues.outputCodec.getCodecServerCodec();

		dto.codecContextValues.width = vcodecValues.finalWidth;
		dto.codecContextValues.height = vcodecValues.finalHeight;
		
		switch (vcodecValues.outputCodec.dbValue()) { 
			case Codec.H264_ID: { // H264
				VideoCodecValues.H264VideoCodecValues codecValues = (VideoCodecValues.H264VideoCodecValues) vcodecValues;
				
				encoderPixelFormat = PixelFormat.YUVJ420P;
				encoderColorRange = ColourRange.JPEG;
				
				
				
				// Constant frame rate output is forced for the encoder.
			
				
				
				dto.codecContextValues.opts = new LinkedHashMap<String,String>();
				
	
				// With cfrFps 25 and extra options "keyint=50", this gives
				// "annexb=0:log=1:force-cfr=1:fps=25:keyint=50".
				String x264Opts = "annexb=0:log=1:force-cfr=1:fps=" + codecValues.cfrFps;
				if (!StringUtil.isEmpty(codecValues.x264Opts)) {
					x264Opts += ":" + codecValues.x264Opts; //Advanced encoder configuration. Add any additional options
				}
				
				dto.codecContextValues.opts.put("x264opts", x264Opts);
				dto.codecContextValues.opts.put("threads", codecValues.threads);
				dto.codecContextValues.opts.put("profile", codecValues.profile);
				dto.codecContextValues.opts.put("preset", codecValues.preset);
				dto.codecContextValues.opts.put("tune", codecValues.tune);
				// b, maxrate and minrate all get the same bit rate, so the encoder is pinned to
				// that single rate.
				dto.codecContextValues.opts.put("b", "" + codecValues.bitRateBits);
				dto.codecContextValues.opts.put("maxrate", "" + codecValues.bitRateBits);
				dto.codecContextValues.opts.put("minrate", "" + codecValues.bitRateBits);
				dto.codecContextValues.opts.put("bufsize", "" + codecValues.bufferSizeBits);
				break;
			} 
			case Codec.MPEG4_ID: { // MPEG4
				VideoCodecValues.Mpeg4VideoCodecValues codecValues = (VideoCodecValues.Mpeg4VideoCodecValues) vcodecValues;
				
				dto.codecContextValues.qscale = codecValues.qscale;			
				encoderPixelFormat = PixelFormat.YUV420P;
				encoderColorRange = ColourRange.MPEG;
				
				dto.codecContextValues.opts = new LinkedHashMap<String,String>();
				dto.codecContextValues.opts.put("profile", "mpeg4_sp");
	
				break;
			}
			case Codec.JPEG_ID: { // JPEG
				VideoCodecValues.JpegVideoCodecValues codecValues = (VideoCodecValues.JpegVideoCodecValues) vcodecValues;
				dto.codecContextValues.qscale = codecValues.qscale;
				
				encoderPixelFormat = PixelFormat.YUVJ420P;
				encoderColorRange = ColourRange.JPEG;
	
				break;
			} 
			default: {
				throw new IOException("Invalid video encode format: " + vcodecValues.outputCodec);
			}
		}
		// Set after the switch so each branch only has to choose the format and range.
		dto.codecContextValues.pixFmt = encoderPixelFormat;
		dto.codecContextValues.range = encoderColorRange;
		// Stores the encoder handle in the inherited field that CodecPipeline uses.
		encoderHandle = codecAllocation.createResource(dto, null, false, null, "setting up video encoder", this);
	}

	/**
	 * Treated the same as an explicit key-frame request.
	 */
	@Override
	public void outputCorrupted() {
		requestIframe();
		
	}
	
	/**
	 * The compareAndSet only moves from NO_IFRAME_REQUEST, so repeated calls before the key frame
	 * is written have no further effect.
	 */
	@Override
	public void requestIframe() {
		iframeRequestState.compareAndSet(NO_IFRAME_REQUEST, IFRAME_REQUESTED);
	}
	
	/**
	 * Fills the request's existing dto for a video transcode. Frames not being encoded leave a
	 * pending key-frame request for the next encoded frame.
	 */
	@Override
	protected void setupTranscodeCommand(DecodeFrameRequest request, boolean encodeThisFrame) {
		CodecRequestDto dto = request.dto;
		dto.command = CodecServerCommand.TRANSCODE_VIDEO;
		
		
		if (encodeThisFrame) {
			// encode this frame
			dto.filterInfo.flags |= 2;
			// Only one frame wins this transition, so exactly one encoded frame per request
			// carries the key-frame flag.
			if (iframeRequestState.compareAndSet(IFRAME_REQUESTED, IFRAME_IN_PIPE)) {
				// force a key frame
				dto.filterInfo.flags |= 4;
				// Clears the state only when that frame is about to be written, so requests made
				// meanwhile are absorbed rather than queued.
				request.beforeWriteFrame = () -> {
					iframeRequestState.compareAndSet(IFRAME_IN_PIPE, NO_IFRAME_REQUEST);
				};	
			}
		} 
		
	}


}
