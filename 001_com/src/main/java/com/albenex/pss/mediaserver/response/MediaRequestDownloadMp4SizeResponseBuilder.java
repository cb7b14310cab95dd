package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.codec.CodecServerGson;
import com.albenex.pss.mediaserver.codec.FrameFlags;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class MediaRequestDownloadMp4SizeResponseBuilder extends MediaRequestBaseDownloadMp4ResponseBuilder {
	//TODO: better to calculate from encoder rather than hard code
	private static final long MP4_FIXED_OVERHEAD = 32 * 1024;//mp4 overhead for fixed header with audio+video, ~32k
	private static final long FRAME_METADATA_OVERHEAD_PER_SECOND = 800;//frame metadata bytes per second of each track

	public MediaRequestDownloadMp4SizeResponseBuilder(Codec audioCodec) {
		super(audioCodec);
	}

	@Override
	public boolean getNeedFrames() {
		//only the size is required, not the frames
		return false;
	}

	@Override
	public boolean getNeedEncoderMetaEvenIfNoFrames() {
		//as only size is required encoder meta is needed for estimatedAudioSize and estimatedVideoSize
		//to be set
		return true;
	}

	@Override
	protected void writeHttpHeader() {
		raw.setHeader(200, "application/json", "UTF-8", MediaRequestRawResponse.GzipType.NONE, null, null, false);
	}

	@Override
	public void writeFrame(ByteBuffer processedFrame, double timestamp, BurninMetadata burninMetadata, FrameFlags frameFlags) {
		//ignored
	}

	@Override
	protected void writeContentFrame(double timestamp, boolean isAudio, ByteBuffer frameData, BurninMetadata burninMetadata) throws IOException {
		//ignored
	}

	@Override
	protected void writeContentHeader() throws IOException {
		super.writeContentHeader();//to complete default handling of encoder meta, video/audio tracks

		ResultJson result = new ResultJson();
		// Written from the header step because no frames are requested, so there is no later point
		// where data arrives.
		result.size = computeMp4Size();
		String resultStr = CodecServerGson.GSON.toJson(result);
		raw.writeBuffer(ByteBuffer.wrap(resultStr.getBytes(StandardCharsets.UTF_8)));
	}

	public static class ResultJson {
		public long size;
	}

	private long computeMp4Size() {
		return getMdatSize() + MP4_FIXED_OVERHEAD + getVideoFrameMetadataOverhead() + getAudioFrameMetadataOverhead();
	}
	private long getAudioFrameMetadataOverhead() {
		// For example, 60 s with audio adds 48000 bytes.
		return audioCodecValues != null ? (long)(duration * FRAME_METADATA_OVERHEAD_PER_SECOND) : 0;
	}
	private long getVideoFrameMetadataOverhead() {
		return videoCodecValues != null ? (long)(duration * FRAME_METADATA_OVERHEAD_PER_SECOND) : 0;
	}
	private long getMdatSize() {
		return estimatedVideoSize.longValue() + estimatedAudioSize.longValue();
	}
}
