/*
 * Pipeline step that copies the first 138 bytes of a bitmap into a buffer and parses them once for
 * frame size, passing every chunk on unchanged. Parsing runs when the buffer fills or, for shorter
 * data, at the end of the chunks. The metadata getters report the parsed width and height, zero if
 * parsing failed or never ran, and fixed values for everything else.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.BookmarkInfo;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.bmp.BmpHeaderParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
  * A simple processing step that extracts the metadata fields used from a bitmap header and
  * wraps it in a processor class to fit into the pipeline.
  * 
  * Note: This processor passes through bytes unchanged.
  */

public class BmpProcessor extends ByteProcessingPipe.AbstractPipeProcessor implements MediaFileMetadataProcessor {

	private static final Log LOG = Log.makeLog();
	
	/**
	 * The buffer doubles as a flag: null means the header has already been handled.
	 */
	private ByteBuffer header = ByteBuffer.allocate(138);
	private VideoStreamMetadata meta;

	@Override
	public boolean offer( ByteProcessingPipe.DataChunk chunk ) throws IOException {
		if (header != null) {
			// Copies only what still fits, from the start of each chunk, so bytes past the first
			// 138 are ignored here.
			header.put(chunk.getData(), 0 , Math.min(header.remaining(), chunk.getData().length));
			if (header.remaining() == 0) {
				processHeader();		
			}
		}
		return super.offer(chunk);
	}
	
	@Override
	public void endOfChunks() throws IOException {
		// Covers data shorter than 138 bytes, which then parses from what arrived.
		if (header != null) {
			processHeader();
		}
		super.endOfChunks();
	}
	private void processHeader() {
		try {
			// Flip limits the parse to the bytes actually written, which matters for a short
			// header.
			header.flip();
			meta = BmpHeaderParser.parse(header);
		} catch( Throwable t ) {			
			LOG.info("Failed to parse bitmap header: %s", t.getMessage());			
			return;
		} finally {
			// Runs on success and failure alike, so the header is never parsed twice.
			header = null;
		}
	}
	
	@Override
	public int getFrameWidth() {
		return meta == null ? 0 : meta.getSafeFrameSize().width;
	}

	@Override
	public int getFrameHeight() {
		return meta == null ? 0 : meta.getSafeFrameSize().height;
	}

	@Override
	public Date getStartTime() {
		return null;
	}

	@Override
	public GeoLocation getLocation() {
		return null;
	}

	@Override
	public SimpleTransformMatrix getTransform() {
		return SimpleTransformMatrix.IDENT;
	}

	@Override
	public Range<Long> getCtsRange() {
		return null;
	}

	@Override
	public long getDuration() {
		return 0;
	}

	@Override
	public Boolean getEndOfRecording() {
		return null;
	}

	@Override
	public int getVideoCodec() {
		return Codec.BMP_ID;
	}

	@Override
	public int getAudioCodec() {
		return 0;
	}

	@Override
	public VideoDar getDar() {
		return VideoDar.SQUARE_PIXELS;
	}

	@Override
	public int getTicksPerFrame() {
		return 0;
	}

	@Override
	public List<BookmarkInfo> getBookmarks() {
		return null;
	}

	@Override
	public QBoxPssHeader getPssHeader() {
		return null;
	}

	@Override
	public Map<String, Variant> getAdditionalInformation() {
		return null;
	}


}
