/*
 * Provides GIF still images by reading up to MAX_READ_SIZE bytes from the start of the stream and
 * handing them to GifParser. On success it records the first frame's length as the end offset and
 * reports a GifStillImageMetadata through gotImageMetadata. getLocation then serves the range that
 * starts at offset 0 with that length, covering the header through the first frame. Failures
 * report a null metadata with an error string.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.mediainfo.VideoStreamMediaInfo;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.gif.GifParser;

import java.io.IOException;
import java.nio.ByteBuffer;

public class GifFileVideoSource extends StillFileVideoSource {

	/** Supplemental metadata for a GIF file */
	public static class GifStillImageMetadata extends StillImageMetadata {
		public int firstFrameEndOffset;
		public GifStillImageMetadata(VideoStreamMetadata videoMeta, int firstFrameEndOffset) {
			super(videoMeta, null);
			this.firstFrameEndOffset = firstFrameEndOffset;
		}
	} // GifStillImageMetadata

	private static final Log LOG = Log.makeLog();
	private static final int MAX_READ_SIZE = 500000;
	
	public GifFileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata externalMetadata, VideoStreamMediaInfo mediaInfo) {
		super(stream, externalMetadata, mediaInfo);
	}
	
	protected void fetchImageMetadata(Metrics metrics) {
		new MetadataReader(metrics);
	}

	protected MediaFileLocation getLocation(int streamIndex) {
		// meta is only a GifStillImageMetadata after a successful parse; any other value falls
		// back to the parent's location.
		if (meta instanceof GifStillImageMetadata) {
			return new MediaFileLocation(0, ((GifStillImageMetadata) meta).firstFrameEndOffset);
		} else {
			return super.getLocation(streamIndex);
		}
	}

	/** Helper to read a GIF file's metadata via the GifParser. */
	private class MetadataReader implements MultiReadReceiver {
		int maxReadSize;
		GifParser parser = new GifParser();
		Metrics metrics;

		MetadataReader(Metrics metrics) {
			this.metrics = metrics;
			maxReadSize = MAX_READ_SIZE;
			if (externalMetadata != null && externalMetadata.fileSize < maxReadSize) {
				maxReadSize = MAX_READ_SIZE;
			}
			read();
		}

		private void read() {
			// A single read of maxReadSize bytes at offset 0. There is no follow-up read, so a
			// first frame lying beyond this window is reported as an error.
			stream.multiRead(new long[] { 0 }, new int[] { maxReadSize }, 1, 0, this, false, metrics);
		}

		@Override
		public void dataRead(int readIndex, ByteBuffer data, boolean isShort, String error) {
			try {
				String err = null;
				if (data != null && error == null) {
					try {
						parser.parse(data, true);

						/* The first frame must lie within the data read */
						if (!parser.getFrames().isEmpty()) {
							// The first frame's length becomes firstFrameEndOffset, which is
							// measured from byte 0 and so ends the served range right after that
							// frame.
							gotImageMetadata(new GifStillImageMetadata(parser.getVideoMeta(), parser.getFrames().get(0).length), null);
							return;
						} else {
							err = "First frame not in first " + maxReadSize + " bytes";
						}
					} catch (IOException e) {
						err = e.getMessage();
					}
				} else {
					// A stream error message takes precedence; a null buffer with no error gets a
					// generic message.
					err = (error != null) ? error : "No metadata found";
				}
				gotImageMetadata(null, err);
			} catch (Throwable e) {
				LOG.error(e, "Error parsing BMP header");
				gotImageMetadata(null, "Unexpected parsing error");
			}
		}
	} // MetadataReader
}
