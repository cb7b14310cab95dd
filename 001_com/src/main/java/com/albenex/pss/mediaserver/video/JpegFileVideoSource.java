/*
 * Delivers JPEG stills by reading the stream in 64 KB chunks from offset 0 and feeding each chunk
 * to JpegParser. Reading stops when the parser wants no more data, a read comes back short or
 * empty, or an error occurs. While parsing, Exif callbacks capture the orientation and each
 * embedded thumbnail, which is parsed on its own and paired with its file location. Once the main
 * image has positive dimensions, the code builds a chain of VideoStreamMetadata: the main image
 * first, then up to 7 thumbnails, largest first. This chain, with the matching thumbnail
 * locations, is reported through gotImageMetadata.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.mediainfo.VideoStreamMediaInfo;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.util.jpeg.BasicJpegMetadata;
import com.albenex.pss.util.jpeg.ExifDataReceiver;
import com.albenex.pss.util.jpeg.ExifTags;
import com.albenex.pss.util.jpeg.JpegParser;

import java.awt.Dimension;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * VideoSource interface to deliver a JPEG still image from a MediaServerStream.
 */
public class JpegFileVideoSource extends StillFileVideoSource {

	public JpegFileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata externalMetadata, VideoStreamMediaInfo mediaInfo) {
		super(stream, externalMetadata, mediaInfo);
	}

	protected void fetchImageMetadata(Metrics metrics) {
		new MetadataReader(metrics);
	}

	/** Helper to read a JPEG file's metadata via the JpegParser. */
	private class MetadataReader implements MultiReadReceiver {
		/** Info about an Exif thumbnail */
		private class ThumbnailInfo {
			public final BasicJpegMetadata meta;
			public final MediaFileLocation location;

			public ThumbnailInfo(BasicJpegMetadata meta, MediaFileLocation location) {
				this.meta = meta;
				this.location = location;
			}
		} // ThumbnailInfo

		long offset = 0;
		BasicJpegMetadata metadata = new BasicJpegMetadata();
		List<ThumbnailInfo> thumbnails = new ArrayList<ThumbnailInfo>();
		Integer orientation;
		Metrics metrics;
		/**
		 * The parser fills the shared metadata object, which dataRead inspects once reading ends.
		 */
		JpegParser parser = new JpegParser(metadata, new ExifDataReceiver() {

			public void processExifThumbnail(long fileOffset, ByteBuffer thumbnail) {
				/* Do a full metadata read on the thumbnail too. */
				BasicJpegMetadata tmeta = new BasicJpegMetadata();
				/* It's safe to have null here because we make sure that we read and parse the entire thumbnail */
				JpegParser tparser = new JpegParser(tmeta, null);
				// slice() gives the thumbnail parser its own position, so thumbnail.remaining() on
				// the next line is still the full thumbnail length used for its location.
				tparser.parse(thumbnail.slice());
				thumbnails.add(new ThumbnailInfo(tmeta, new MediaFileLocation((int) fileOffset, thumbnail.remaining())));
			}

			@Override
			public void processExifStringTag(int tagId, String value) {
			}

			@Override
			public void processExifRationalsTag(int tagId, long[] nums, long[] denoms) {
			}

			@Override
			public void processExifIntsTag(int tagId, long[] values) {
				/* Exif orientation tag */
				if (tagId == ExifTags.TAG_ORIENTATION) {
					orientation = (int) values[0];
				}
			}

		});

		MetadataReader(Metrics metrics) {
			this.metrics = metrics;
			read();
		}

		private void read() {
			stream.multiRead(new long[] { this.offset }, new int[] { 65536 }, 1, 0, this, false, metrics);
		}

		@Override
		public void dataRead(int readIndex, ByteBuffer data, boolean isShort, String error) {
			try {
				if (data != null) {
					// An empty buffer counts as an error so the read loop cannot spin forever on
					// zero bytes.
					if (data.remaining() == 0) {
						error = "No data read";
					}
					offset += data.remaining();
					parser.parse(data);
				}
				// Another 64 KB read is issued only if all four conditions hold. For example, a
				// 200,000-byte file is read at offsets 0, 65536, 131072 and 196608, and the last
				// read is short at 3,392 bytes, which ends the loop.
				if (parser.wantData() && !isShort && data != null && error == null) {
					/* Keep reading */
					read();
					return;
				}
				// Positive dimensions count as success even if an error was recorded during a
				// later read.
				if (metadata.getWidth() > 0 && metadata.getHeight() > 0) {

					SimpleTransformMatrix transform = ExifDataReceiver.orientationToTransform(orientation);

					VideoStreamMetadata vsm = new VideoStreamMetadata(Codec.JPEG, new Dimension(metadata.getWidth(), metadata.getHeight()), null, 1.0, null);
					vsm.setPixelFormat(metadata.getPixelFormat(), metadata.getRange());
					vsm.setDefaultTransform(transform, null);

					/* Build a chained series of metadata for each thumbnail in the file.  Sort by picture size and keep the 7 biggest. */
					thumbnails.sort((a, b) -> -Integer.compare(a.meta.getPixels(), b.meta.getPixels()));
					while (thumbnails.size() > 7) {
						thumbnails.remove(7);
					}

					VideoStreamMetadata prev = vsm;
					int streamIndex = 1;
					List<MediaFileLocation> thumbLocations = new ArrayList<MediaFileLocation>(thumbnails.size());
					for (ThumbnailInfo ti : thumbnails) {
						VideoStreamMetadata tvsm = new VideoStreamMetadata(Codec.JPEG, new Dimension(ti.meta.getWidth(), ti.meta.getHeight()), null, 1.0, null);
						tvsm.setPixelFormat(ti.meta.getPixelFormat(), ti.meta.getRange());
						// The thumbnail's 1-based index sits in the top byte: index 1 gives
						// 0x01000000 and index 7 gives 0x07000000.
						tvsm.streamFlag = streamIndex << 24;
						tvsm.setDefaultTransform(transform, SimpleTransformMatrix.IDENT);
						thumbLocations.add(ti.location);
						prev.nextStream = tvsm;
						prev = tvsm;
						streamIndex += 1;
					}

					// Array order matches the chain order after the main stream; the array is null
					// when there are no thumbnails.
					StillImageMetadata sim = new StillImageMetadata(vsm, thumbLocations.isEmpty() ? null : thumbLocations.toArray(new MediaFileLocation[thumbLocations.size()]));
					gotImageMetadata(sim, null);

					return;
				}
				if (error == null) {
					error = "No metadata found";
				}
				gotImageMetadata(null, error);
			} catch (Throwable e) {
				gotImageMetadata(null, "Unexpected parsing error");
			}
		}
	} // MetadataReader
}
