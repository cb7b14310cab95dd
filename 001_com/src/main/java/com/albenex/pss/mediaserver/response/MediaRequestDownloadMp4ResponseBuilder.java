/*
 * Streams a downloadable MP4 file made of video and optional audio frames. Each frame is queued
 * per track in an OutputInterleaver, and the header stage is triggered only once every track has a
 * queued frame or has finished. writeContentHeader then gives the mdat allocator the sum of the
 * size estimates, puts track metadata on the incremental builder and starts the interleaver. From
 * then on the interleaver runs the earliest queued frame of either track into the builder and
 * drains the builder's output to the raw response. When both tracks are finished and drained, it
 * completes the mdat and flushes the remainder.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.mp4.Mp4Builder;
import com.albenex.pss.util.mp4.Mp4IncrementalBuilder;
import com.albenex.pss.util.mp4.ProgressiveEstimatedSizeMdatAllocator;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public class MediaRequestDownloadMp4ResponseBuilder extends MediaRequestBaseDownloadMp4ResponseBuilder {
	private static final Log LOG = Log.makeLog();
	/**
	 * Ticks per second of the MP4 timescale; frame times in seconds are multiplied by this and
	 * rounded, so 0.5 s becomes 45000.
	 */
	private static final int TIMEBASE = 90000;

	/**
	 * Handed to the builder at construction and then fed the estimated duration, the estimated
	 * total size and each frame's time as it is added.
	 */
	private ProgressiveEstimatedSizeMdatAllocator mdatAllocator = new ProgressiveEstimatedSizeMdatAllocator();
	private Mp4IncrementalBuilder builder;

	//response is pending until data is available for both video and audio(if present)
	private OutputInterleaver interleaver = new OutputInterleaver();

	public MediaRequestDownloadMp4ResponseBuilder(Codec audioCodec) {
		super(audioCodec);
		builder = new Mp4IncrementalBuilder(Mp4Builder.FileType.MP4, mdatAllocator, TIMEBASE, true);
	}

	@Override
	public void setDuration(double start, double duration) {
		super.setDuration(start, duration);
		mdatAllocator.setEstimatedDuration(duration);
	}

	@Override
	protected void writeHttpHeader() {
		raw.setHeader(200, "video/mp4", null, MediaRequestRawResponse.GzipType.NONE, null, null, false);
	}

	@Override
	protected void writeContentHeader() throws IOException {
		super.writeContentHeader();//may use to fill out fields needed for meta

		// Placed after the super call, which this class relies on to fill the codec values and
		// size estimates read here.
		mdatAllocator.setEstimatedSize(estimatedVideoSize.get() + estimatedAudioSize.get());

		if(audioCodecValues != null) {
			builder.setAudioMeta(new AudioStreamMetadata(
				audioCodecValues.outputCodec,
				audioCodecValues.sampleRate,
				audioCodecValues.bitsPerSample,
				audioCodecValues.outputChannels,
				audioCodecBytes,
				null
			));
		}
		if(videoCodecValues != null) {
			// When the transform is already applied to the pixels, the final size is stored;
			// otherwise the pre-rotate size is stored and the transform goes into the track matrix
			// for the player to apply.
			if(videoCodecValues.transformApplied) {
				builder.setVideoMeta(new VideoStreamMetadata(
					videoCodecValues.outputCodec,
					new Dimension(videoCodecValues.finalWidth, videoCodecValues.finalHeight),
					videoCodecValues.dar, 0,
					videoCodecBytes
				), 3000);
			} else {
				builder.setVideoMeta(new VideoStreamMetadata(
					videoCodecValues.outputCodec,
					new Dimension(videoCodecValues.preRotateWidth, videoCodecValues.preRotateHeight),
					videoCodecValues.dar, 0,
					videoCodecBytes
				), 3000);
				builder.setVideoMatrix(videoCodecValues.transform.toMp4Matrix());
			}
		}

		// Started last, so no queued frame reaches the builder before the track metadata is set.
		interleaver.startOutput();
	}

	@Override
	protected void writeContentFrame(double timestamp, boolean isAudio, ByteBuffer frameData,
									 BurninMetadata burninMetadata) throws IOException {
		//ignored
	}

	@Override
	public void writeFrame(ByteBuffer frameData, double timestamp, BurninMetadata burninMetadata, FrameFlags frameFlags) {
		// Frames flagged as not for display are dropped and never reach the file.
		if (frameFlags.isNoDisplay()) {
			return;
		}

		try {
			// An IOException is reported on the raw response, and the start check below still
			// runs.
			this.interleaver.addFrameData(frameFlags.isAudio(), timestamp, frameData, frameFlags.isDecodeSyncPoint());
		} catch (IOException e) {
			raw.writeError(e, false, "Failed to write frame data");
		}

		// Checked after every frame, so whichever frame fills the last empty, unfinished track
		// triggers the header.
		startOutputIfRequired();
	}

	@Override
	public void addDataWrittenListener(DataWrittenListener dataWrittenListener, boolean isAudio) {
		interleaver.addDataWrittenListener(isAudio, dataWrittenListener);
	}

	private void startOutputIfRequired() {
		if(isBeforeHeaders() && interleaver.allTracksStartedOutput()) {
			writeHeaderIfRequired(null);
		}
	}

	@Override
	public void inputFinished(boolean isAudio, double inputEndTime) {
		try {
			interleaver.inputFinished(isAudio);
		} catch (IOException e) {
			raw.writeError(e, false, "Failed to write data after input finished");
		}
		// A finished track counts as ready, so with no audio frames, output starts once audio
		// input finishes.
		startOutputIfRequired();
	}

	@Override
	protected void writeContentTail(boolean contentEmpty, double lastFrameTimeIncluded, boolean bof, boolean eof) throws IOException {
		// Completes the mdat in the builder and drains its remaining output to the response.
		builder.mdatComplete();
		flushBuilder();
	}

	@Override
	protected void doCleanup() {
		//allow the builder to be garbage collected straight away as it
		//may be holding references to large frames and output data
		builder = null;
	}

	private void flushBuilder() {
		// Drains every buffer the builder has ready, in order; once cleanup has nulled the
		// builder, the loop ends at once.
		while(builder != null) {
			ByteBuffer data = builder.poll();
			if(data == null) break;
			raw.writeBuffer(data);
		}
	}

	//handles output ordering for video and optional audio, deferring output until started
	abstract class InterleaverTask {
		double timestamp;

		protected InterleaverTask(double timestamp) {
			this.timestamp = timestamp;
		}

		//queued as data comes in and run when ordering permits
		abstract void run();
	}
	/**
	 * Holds one FIFO of pending tasks and one done flag per track, and runs tasks in timestamp
	 * order only while started.
	 */
	class OutputInterleaver {
		private ArrayDeque<InterleaverTask> audioQueue = new ArrayDeque<>();
		private boolean audioDone;

		private ArrayDeque<InterleaverTask> videoQueue = new ArrayDeque<>();
		private boolean videoDone;

		private boolean started;

		/**
		 * Per-track frame counts and byte totals, read only by the result log in writeTail.
		 */
		private int acount;
		private int vcount;
		private long vsize;
		private long asize;

		public boolean allTracksStartedOutput() {
			// A queued listener task also counts as pending data here.
			return (!audioQueue.isEmpty() || audioDone) && (!videoQueue.isEmpty() || videoDone);
		}

		public void startOutput() throws IOException {
			started = true;
			flushBuilder();//output anything the builder already holds
			pumpOutput();
		}

		public void addFrameData(boolean audio, double dts, ByteBuffer buffer, boolean syncPoint) throws IOException {
			if(audio) {
				audioQueue.add(new InterleaverTask(dts) {
					@Override
					void run() {
						acount++;
						asize += buffer.remaining();

						mdatAllocator.setPosition(dts);
						// The time becomes TIMEBASE ticks, so a dts of 0.04 gives 3600; the size
						// is read before the buffer is handed to addMdatData.
						builder.addAudioIndexEntry(Math.round(dts * TIMEBASE), buffer.remaining(), 0, buffer.remaining());
						builder.addMdatData(buffer);
					}
				});
			} else {
				videoQueue.add(new InterleaverTask(dts) {
					@Override
					void run() {
						vcount++;
						vsize += buffer.remaining();

						//TODO: do we need to handle out-of-order submission here?
						mdatAllocator.setPosition(dts);
						builder.addVideoIndexEntry(Math.round(dts * TIMEBASE), buffer.remaining(), 0, buffer.remaining(), syncPoint);
						builder.addMdatData(buffer);
					}
				});
			}
			// Before startOutput, tasks only wait in their queue.
			if(started) pumpOutput();
		}

		public void addDataWrittenListener(boolean audio, DataWrittenListener dataWrittenListener) {
			// With nothing pending on that track, the listener is attached at once; otherwise it
			// is attached only after every task already queued on the track has run.
			ArrayDeque<InterleaverTask> queue = audio ? audioQueue : videoQueue;
			if(queue.isEmpty()) {
				raw.addDataWrittenListener(dataWrittenListener);
			} else {
				// The large negative time makes this task win the comparison in pumpOutput as soon
				// as it reaches the head of its queue, so it never waits for a frame of the other
				// track.
				queue.add(new InterleaverTask(-10000000000.0) {
					@Override
					void run() {
						raw.addDataWrittenListener(dataWrittenListener);
					}
				});
			}
		}

		public void inputFinished(boolean audio) throws IOException {
			if(audio) {
				audioDone = true;
			} else {
				videoDone = true;
			}
			if(started) pumpOutput();
		}

		public void writeTail() throws IOException {
			// The estimates are divided by at least 1, so a zero estimate is no problem; 1500
			// bytes against an estimate of 1000 logs 150.00%.
			LOG.info("MP4 download result: video %s (est=%s actual=%s %.2f%%), audio %s (est=%s actual=%s %.2f%%)", vcount, estimatedVideoSize.get(), vsize, 100.0 * vsize / Math.max(1.0, estimatedVideoSize.get()), acount, estimatedAudioSize.get(), asize, 100.0 * asize / Math.max(1.0, estimatedAudioSize.get()));
			builder.mdatComplete();
			flushBuilder();
		}

		private void pumpOutput() throws IOException {
			for(;;) {
				if(!started) return;
				// Waits while any unfinished track has nothing queued, since its next frame could
				// be earlier than what the other track holds.
				if((audioQueue.isEmpty() && !audioDone) || (videoQueue.isEmpty() && !videoDone)) return;

				InterleaverTask at = audioQueue.peek();
				InterleaverTask vt = videoQueue.peek();
				// The earlier head wins, and video wins ties; with video at 0.00 and audio at
				// 0.02, video runs first.
				if(vt != null && (at == null || vt.timestamp <= at.timestamp)) {
					//write video
					videoQueue.poll();
					vt.run();
				} else if(at != null) {
					//write audio
					audioQueue.poll();
					at.run();
				} else {
					// Both queues are empty and both tracks done, so the tail is written and
					// started is cleared so later calls return at once.
					writeTail();
					started = false;
					return;
				}

				// A drain after each task sends output to the response frame by frame.
				flushBuilder();
			}
		}
	}
}
