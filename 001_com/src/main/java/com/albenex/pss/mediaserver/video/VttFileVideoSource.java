/*
 * Serves a WebVTT file as a subtitle-only video source. readMetadata reports subtitle metadata
 * when this source's flag is requested, and readFrames sends the cues in a time window as subtitle
 * frames. Each request gets a FrameReader, which uses the VttFileIndex to turn the window into a
 * byte range. It reads chunks through multiRead, splits them into UTF-8 lines and parses them into
 * cues, queueing those that overlap the window. Queued cues are released as flowControl allows,
 * and more data is read while the queue is below its cap. Every parsed cue is also added to the
 * index.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.codec.SubtitleUtil;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.util.Utf8LineBuffer;
import com.albenex.pss.util.vtt.WebVttCue;
import com.albenex.pss.util.vtt.WebVttLineParser;
import com.albenex.pss.util.vtt.WebVttParseException;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

public class VttFileVideoSource implements RandomAccessVideoSource {
	private MediaServerStream stream;
	private VideoSourceExternalMetadata externalMetadata;
	private SubtitleStreamMetadata subtitleMetadata;
	private int subtitleFlag;
	private VttFileIndex index;

	public VttFileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata externalMetadata, SubtitleStreamPurpose subtitlePurpose) {
		assert subtitlePurpose != null && subtitlePurpose != SubtitleStreamPurpose.UNKNOWN;
		this.stream = stream;
		this.externalMetadata = externalMetadata;
		this.subtitleMetadata = new SubtitleStreamMetadata(subtitlePurpose, 14);
		// Each accepted purpose maps to a single flag bit; readMetadata and readFrames test the
		// caller's flags against that bit.
		switch (subtitlePurpose) {
		case FULL_GPS: subtitleFlag = SUB_GPS; break;
		case JSON_BURN_IN: subtitleFlag = SUB_JSON; break;
		case SIMPLE_BURN_IN: subtitleFlag = SUB_BURNIN; break;
		default: throw new Error("Unknown subtitle purpose");
		}
		// Looked up by the stream's hash key, so sources with the same key may share one index.
		this.index = VideoFileIndexCache.getVtt(stream.getHashKey());
	}


	@Override
	public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
		// A duration request is refused outright, even when other flags are also set.
		if ((flags & DURATION) != 0) {
			vmr.receiveMeta(VideoSourceMetadata.none(), "Duration not supported for VTT file", flags);
			return;
		}

		// Subtitle metadata is attached only if the caller asked for this source's flag; otherwise
		// the metadata carries only the external part.
		boolean correctSubtitleFlag = (flags & subtitleFlag) != 0;
		VideoSourceMetadata meta = VideoSourceMetadata.build()
				.subtitle(correctSubtitleFlag ? subtitleMetadata : null)
				.externalMetadata(externalMetadata)
				.toMeta();
		vmr.receiveMeta(meta, null, flags);
	}

	@Override
	public void close() {
		stream.close();
	}

	@Override
	public void readFrames(double startTime, double duration, double clipStart, double clipEnd, int flags,
			int maxFps, VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {

		if ((flags & FIRST_FRAME_OPTIONS) != EXACT_BEST && (flags & FIRST_FRAME_OPTIONS) != EXACT_FWD_ONLY) {
			vfr.finished(0, "Only EXACT_BEST and EXACT_FWD_ONLY are supported for VTT fetch", flags);
			return;
		}

		if ((flags & ADJUST_DURATION) != 0) {
			vfr.finished(0, "ADJUST_DURATION not supported for VTT fetch", flags);
			return;
		}

		if ((flags & EXTEND_TO_SEGMENT) != 0) {
			vfr.finished(0, "EXTEND_TO_SEGMENT not supported for VTT fetch", flags);
			return;
		}

		if ((flags & EXTEND_TO_SYNC) != 0) {
			vfr.finished(0, "EXTEND_TO_SYNC not supported for VTT fetch", flags);
			return;
		}


		// Without this source's flag there is nothing to send, so it finishes with no frames and
		// no error.
		if ((flags & subtitleFlag) == 0) { // No subtitles requested
			vfr.finished(0, null, flags);
			return;
		}


		// Clips the window. For example, startTime 5, duration 10, clipStart 0 and clipEnd 12 give
		// 5 to 12.
		double endTime = Math.min(startTime + duration, clipEnd);
		startTime = Math.max(startTime, clipStart);

		FrameReader fr = new FrameReader(startTime, endTime, vfr, flowControl);
		fr.start();
	}

	private class FrameReader implements Utf8LineBuffer.Utf8LineConsumer, MultiReadReceiver {

		static final int READ_SIZE = 64*1024;
		/**
		 * Number of queued cues at which maybeReadMore stops issuing reads.
		 */
		static final int MAX_BUFFER_SIZE = 30;

		Utf8LineBuffer buffer = new Utf8LineBuffer(4096, this);
		WebVttLineParser parser;

		final long startPosition;
		long nextReadPosition;
		final Long endPosition;
		VideoFrameReceiver vfr;
		ReadFrameFlowControl flowControl;
		boolean reading, readFinished, readEof, responseFinished;
		String error;
		Queue<WebVttCue> bufferedCues = new ArrayDeque<>();
		int seq;
		double lastFrameTime;

		public FrameReader(double startTime, double endTime, VideoFrameReceiver vfr, ReadFrameFlowControl flowRequestState) {
			// The range starts at or before startTime. A null endPosition means read until the
			// stream reports a short read.
			this.startPosition = index.getStartPosition(startTime);
			this.endPosition = index.getEndPosition(endTime);
			this.lastFrameTime = endTime;
			this.nextReadPosition = startPosition;
			this.flowControl = flowRequestState;
			this.vfr = vfr;

			// Every parsed cue is indexed, even outside the window. A cue starting at or after
			// endTime ends the read. A cue ending before startTime is dropped, because the read
			// may begin earlier than the window.
			parser = new WebVttLineParser((cue, cueStartOffset) -> {
				double vttStart = cue.getStartSecs();
				double vttEnd = cue.getEndSecs();
				index.addCuePosition(vttStart, vttEnd, cueStartOffset);
				if (vttStart >= endTime)
					readFinished = true;
				else if (vttEnd >= startTime)
					bufferedCues.add(cue);
			}, startPosition == 0);
		}

		public void start() {
			// The byte range is empty, so it finishes at once, adding EOF when the end offset is
			// the known file end.
			if (endPosition != null && startPosition >= endPosition) {
				vfr.finished(lastFrameTime, null, subtitleFlag | (index.isEof(endPosition) ? VideoFrameReceiver.EOF : 0));
			} else {
				maybeReadMore();
			}
		}

		private void maybeReadMore() {
			// Only one read is outstanding at a time, and none starts once the queue is full or
			// reading is done.
			if (readFinished || reading || bufferedCues.size() >= MAX_BUFFER_SIZE)
				return;
			long readStart = nextReadPosition;
			// Caps each read at the bytes left before endPosition. For example, endPosition 100000
			// and readStart 65536 give 34464 instead of 65536.
			int readLength = endPosition == null ? READ_SIZE : (int) Math.min(endPosition - readStart, READ_SIZE);
			reading = true;
			stream.multiRead(
					new long[] {readStart},
					new int[] {readLength},
					1,
					0,
					this,
					false,
					null
					);
		}

		/**
		 * Synchronized with the executor-run pushResponse, so parsing and queue draining never
		 * overlap.
		 */
		@Override
		public synchronized void dataRead(int readIndex, ByteBuffer data, boolean isShort, String error) {
			reading = false;
			// Advances by the bytes actually received, so a short read leaves nextReadPosition at
			// the file's end offset.
			nextReadPosition += data.remaining();
			buffer.feed(data);
			if (error != null) { // Failed to read next batch of data
				// Only the first reason for finishing is kept; a later error does not replace an
				// earlier end.
				if (!readFinished) {
					readFinished = true;
					this.error = error;
				}
			} else if (isShort) { // Hit end of file
				if (!readFinished) {
					readFinished = true;
					readEof = true;
				}
				// The end offset is recorded only when this read had a known endPosition.
				if (endPosition != null)
					index.addEofPosition(nextReadPosition);
			} else if (endPosition != null && nextReadPosition >= endPosition && !readFinished) {
				readFinished = true;
				readEof = index.isEof(endPosition);
			}
			pushResponse();
		}

		@Override
		public void processLine(Utf8LineBuffer b, String line) {
			if (error != null)
				return; // Drop all lines after some error

			// Buffer offsets count from the start of this reader's data, so adding startPosition
			// gives the absolute file offset stored in the index.
			long lineStartFileOffset = b.getCurrentLineStartOffset() + startPosition;
			try {
				parser.processLine(line, lineStartFileOffset);
			} catch (WebVttParseException e) {
				// A parse error stops reading; the message is reported in finished, and
				// processLine drops later lines.
				readFinished = true;
				this.error = "Error parsing VTT: " + e.getMessage();
			}
		}

		/**
		 * Drains the queue in batches sized by flowControl. The callback given to requestReadCount
		 * runs pushResponse again on the stream's executor, under the reader's lock.
		 */
		private void pushResponse() {

			while (!bufferedCues.isEmpty()) {
				int pushCount = flowControl.requestReadCount(bufferedCues.size(), 4, () -> stream.getExecutor().execute(() -> {
					synchronized (FrameReader.this) {
						pushResponse();
					}
				}));
				// Throttled: it tops up the queue if allowed and waits for the flow-control
				// callback.
				if (pushCount == 0) {
					maybeReadMore();
					return;
				}
				for (int i = 0; i < pushCount; i++) {
					WebVttCue cue = bufferedCues.poll();
					vfr.receiveFrame(
							cue.getStartSecs(),
							seq++,
							SubtitleUtil.subtitleStringToSample(cue.getText()),
							VttFileVideoSource.this.subtitleFlag
							);
				}
			}

			// Maybe read more data
			maybeReadMore();

			// Reached only with an empty queue, so finished comes after every cue and is sent at
			// most once.
			if (!responseFinished && readFinished) {
				responseFinished = true;
				vfr.finished(lastFrameTime, error, VttFileVideoSource.this.subtitleFlag | (readEof ? VideoFrameReceiver.EOF : 0));
			}
		}

	}

}
