/*
 * A video source for still images, which serves the whole file or an embedded thumbnail as one
 * frame at time 0, lasting IMAGE_DURATION. readFrames filters out requests that cannot match that
 * frame, waits for metadata, and then either answers preview queries with a small location buffer
 * or fetches the image bytes. Concurrent requests for the same stream index share one read through
 * frameHandlers and the fetchingStream bitmask, both guarded by mutex. Metadata comes from
 * StillImageMetadataCache or from the subclass's fetchImageMetadata, which must report back
 * through gotImageMetadata.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.mediainfo.VideoStreamMediaInfo;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class StillFileVideoSource extends BaseUnindexedFileVideoSource {

	/**
	 * An image is treated as a clip lasting 0.01 seconds.
	 */
	private static final double						IMAGE_DURATION = 0.01;
	
	/**
	 * Receivers waiting for the in-flight read of each stream index.
	 */
	private HashMap<Integer, ArrayList<VideoFrameReceiver>> frameHandlers = new HashMap<>();
	/**
	 * One bit per stream index, set while that index's read is in flight.
	 */
	private int										fetchingStream;
	
	protected StillImageMetadata					meta;
	
	public StillFileVideoSource(
			MediaServerStream 				stream, 
			VideoSourceExternalMetadata 	externalMetadata,
			VideoStreamMediaInfo			videoInfo) {
		super(stream, externalMetadata);
		// Known media info lets metadata be reported at once, without reading the file.
		if (videoInfo != null)
			gotMetadata(VideoSourceMetadata.build().video(videoInfo.toMeta()).duration(IMAGE_DURATION).toMeta(), null);
	}

	@Override
	public void readFrames(
			double 							sourceStartTime, 
			double 							sourceDuration,
			double 							frameStartTime,
			double 							frameDuration, 
			int 							flags, 
			int 							maxFrameRate, 
			VideoFrameReceiver				vfr,
			ReadFrameFlowControl			flowControl,
			Metrics							metrics) {
		
		// Requests without VIDEO finish at once with no frame, echoing the requested content bits.
		if ((flags & VIDEO) == 0) 
			vfr.finished(0.0, null, (flags & CONTENT_OPTIONS) | FAST | EXACT_BEST);
		else if (frameStartTime > NO_CLIP_START || frameDuration < 0.0) 
			vfr.finished(frameStartTime, null, (flags & CONTENT_OPTIONS) | FAST | EXACT_BEST);
		else {
			switch (flags & FIRST_FRAME_OPTIONS) {
			case EXACT_BACK_ONLY:
				// Back-only finishes empty when the start is at or below -0.1 ms; forward-only
				// finishes empty when the start is more than 0.1 ms after zero.
				if (sourceStartTime <= -0.1e-3) { 
					vfr.finished(0.0, null, VIDEO | FAST | EXACT_BEST);
					return;
				}
				break;
			case EXACT_FWD_ONLY: 
				if (sourceStartTime > 0.1e-3) { 
					vfr.finished(0.0, null, VIDEO | FAST | EXACT_BEST);
					return;
				}
				break;
			default:
				break;
			}
	
			final int streamIndex = (flags & STREAM_FLAG_MASK) >> STREAM_SHIFT;
			withMetadata((meta, error) -> {
				if (error != null)
					vfr.finished(0.0, error, VIDEO | FAST | EXACT_BEST);
				else if ((flags & (PREVIEW_POSITION_INFO | PREVIEW_FRAMES)) != 0) {
					MediaFileLocation location = getLocation(streamIndex);
					ByteBuffer frame = ByteBuffer.allocate(Long.BYTES + Integer.BYTES); 
					if (location == null) {
						if ((flags & PREVIEW_POSITION_INFO) != 0) {
							vfr.finished(0.0, "Frame position unknown", VIDEO | FAST | EXACT_BEST);
							return;
						}
						frame.putInt(16384);
					}
					else {
						if ((flags & PREVIEW_POSITION_INFO) != 0)
							frame.putLong(location.offset);
						frame.putInt(location.length);
					}
					frame.flip();
					vfr.receiveFrame(0.0, 0, frame, 2);
					vfr.finished(0.0, null, VIDEO | FAST | EXACT_BEST);
				}
				else 
					withFrame(streamIndex, vfr, metrics);
			}, metrics);
		}
	}

	private void withFrame(
			int								streamIndex,
			VideoFrameReceiver				vfr,
			Metrics							metrics) {
		boolean fetch = false;
		synchronized (mutex) {
			// A stream index of 0 to 7 fits in the int bitmask.
			int streamBit = 1 << streamIndex;
			// Only the first request for an index starts a fetch; later ones join the list and get
			// the same result.
			if ((fetchingStream & streamBit) == 0) {
				fetchingStream |= streamBit;
				fetch = true;
			}
			frameHandlers.computeIfAbsent(streamIndex, sb -> new ArrayList<>()).add(vfr);
		}
		// The fetch starts outside the lock, because the read callback takes the mutex again in
		// gotFrame.
		if (fetch)
			fetchFrame(streamIndex, metrics);
	}

	protected void fetchFrame(
			int								streamIndex,
			Metrics							metrics) {
		MediaFileLocation location = getLocation(streamIndex);
		if (location == null) 
			gotFrame(streamIndex, null, null);
		else if (location.length > 36700160) 
			gotFrame(streamIndex, null, "Picture too big: " + externalMetadata.fileSize);
		else 
			stream.multiRead(new long[] { location.offset }, new int[] { location.length }, 1, 0, 
					new MultiReadReceiver() {
						@Override
						public void dataRead(
								int					readIndex, 
								ByteBuffer 			data, 
								boolean 			isShort, 
								String 				error) {
							gotFrame(streamIndex, data, error);
						}
					}, false, metrics);
	}

	protected MediaFileLocation getLocation(int streamIndex) {
		// Stream 0, or no thumbnail data, means the whole file. Stream n picks thumbnail n-1,
		// clamped to the last one; with 3 thumbnails, stream 5 picks index min(4, 2) = 2.
		if (streamIndex <= 0 || meta == null || meta.thumbnailLocations == null)
			return new MediaFileLocation(0, (int) externalMetadata.fileSize);
		else {
			int thumbnailIndex = Math.min(streamIndex - 1, meta.thumbnailLocations.length - 1);
			return meta.thumbnailLocations[thumbnailIndex];
		}
	}

	protected void gotFrame(
			int 							streamIndex,
			ByteBuffer 						frame, 
			String 							error) {
		ArrayList<VideoFrameReceiver> frameHandlers;
		synchronized (mutex) {
			int streamBit = 1 << streamIndex;
			// Null data with no error is still reported as a failure.
			if (frame == null && error == null)
				error = "No frame data"; 
			// The bit is cleared and the list removed before delivery, so a request arriving
			// during delivery starts a fresh fetch.
			fetchingStream &= ~streamBit;
			frameHandlers = this.frameHandlers.remove(streamIndex);
		}
		
		for (VideoFrameReceiver vfr : frameHandlers) {
			if (error == null)
				vfr.receiveFrame(0.0, 0, frame.duplicate(), 98);
			vfr.finished(0.0, error, VIDEO | FAST | EXACT_BEST);
		}
	}

	@Override
	protected final void fetchMetadata(
			Metrics							metrics) {
		// meta is set here as well, because getLocation reads it for thumbnail lookups.
		meta = StillImageMetadataCache.get(stream.getHashKey());
		if (meta != null) 
			gotMetadata(makeMeta(meta), null);
		else
			fetchImageMetadata(metrics);
	}

	protected abstract void fetchImageMetadata(Metrics metrics);

	protected void gotImageMetadata(
			StillImageMetadata				sim, 
			String							error) {
		if (error == null) {
			// A null result without an error counts as a failure; only a successful result is
			// stored in meta and the cache.
			if (sim == null)
				error = "No image metadata found";
			else {
				meta = sim;
				StillImageMetadataCache.put(stream.getHashKey(), sim);
			}
		}
		// On failure, empty metadata is reported together with the error.
		gotMetadata(error != null ? VideoSourceMetadata.none() : makeMeta(sim), error);
	}

	private VideoSourceMetadata makeMeta(
			StillImageMetadata sim) {
		return VideoSourceMetadata.build()
				.video(sim.videoMeta)
				.duration(IMAGE_DURATION).toMeta();
	}
}
