/*
 * Walks the MP4 box tree incrementally as chunks pass through to super.offer. It descends only
 * into the moov, trak, mdia, minf, stbl and udta containers, copies a short list of leaf boxes of
 * up to 128 KiB into capture, decodes each with IsoFile and feeds the result to an
 * Mp4TrackMetadataInfo. currentBox, the enclosingBoxes stack of its parents and the absolute
 * readOffset track the position in the tree. endOfChunks derives the duration, PSS header, footer
 * and start time, so the getters are complete only after it runs.
 */
package com.albenex.pss.manager.model.download;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.boxes.UserBox;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.model.BookmarkInfo;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.model.download.ByteProcessingPipe.AbstractPipeProcessor;
import com.albenex.pss.manager.model.download.ByteProcessingPipe.DataChunk;
import com.albenex.pss.mediaserver.video.Mp4TrackMetadataInfo;
import com.albenex.pss.qbox.MalformedQBoxException;
import com.albenex.pss.qbox.QBox;
import com.albenex.pss.qbox.QBoxPssFooter;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.qbox.QBoxReader;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.mp4.AppleGpsLocationBox;
import com.albenex.pss.util.mp4.Mp4BoxParser;
import com.albenex.pss.util.mp4.MyMemoryDataSourceImpl;
import com.albenex.pss.util.mp4.PssTimeZoneBox;
import com.albenex.pss.util.mp4.PssTimecodeTrackBox;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class Mp4BoxProcessor extends AbstractPipeProcessor implements MediaFileMetadataProcessor {

	private static final int MAX_BOX_CAPTURE_SIZE = 128 * 1024;
	
	private static Log LOG = Log.makeLog();
	
	/**
	 * Cleared by parsingFailed; after that, chunks are still passed on but no longer parsed.
	 */
	private boolean parsing = true;
	
	private ParseBox currentBox;
	/**
	 * Absolute file offset of the next byte of chunk data not yet consumed by parseChunk.
	 */
	private long readOffset;
	
	/**
	 * size is the raw header value, where 0 means the box runs to end of file and 1 means a 64-bit
	 * size follows. endOffset is the absolute offset just past the box, and parseContainer says
	 * whether its children are walked.
	 */
	private static class ParseBox {
		long size;
		String fourcc;
		boolean parseContainer;
		long endOffset;
	}
	
	private Stack<ParseBox> enclosingBoxes = new Stack<>();
	
	/**
	 * Holds up to eight header bytes when a box header or an extended size is split across chunks.
	 */
	private ByteBuffer boxHeader;
	/**
	 * Non-null while a decodable box is being copied; it is sized to the whole box and starts with
	 * the box's 8-byte header.
	 */
	private ByteBuffer capture;

	private Date startTime;
	private Mp4TrackMetadataInfo meta = new Mp4TrackMetadataInfo();

	private int ticksPerFrame;
	private Long duration;
	private GeoLocation location;
	
	private QBoxPssHeader pssHeader;
	private QBoxPssFooter pssFooter;
	
	public Mp4BoxProcessor(Long durationMs) {
		// For example, 2000 ms gives 180000 ticks; without a caller-supplied value, endOfChunks
		// derives the duration from the tracks.
		if (durationMs != null) {
		    // assume 90khz for mp4 box processor
            duration = 90L * durationMs;
        }
		boxHeader = ByteBuffer.allocate(16);
	}
	
	@Override
	public boolean offer(DataChunk chunk) throws IOException {
		if (parsing) {
			parseChunk(chunk);
		}
		return super.offer(chunk);
	}

	@Override
	public void endOfChunks() {
		// A box still being captured when the stream ends is decoded from the bytes received so
		// far.
		if (capture != null) {
			processCapturedBox();
		}
		if (duration == null) {
			// maxTrackDuration is scaled by 90000, so a value of 2.5 gives 225000 ticks.
			duration = (long) (90000.0 * meta.maxTrackDuration);
		}
		
		if (meta.pssHeaderQBox != null) {
			try {
				QBox qbox = QBoxReader.readQBoxContainer(meta.pssHeaderQBox);
				pssHeader = qbox.getPssHeader();
				
                Date pssHeaderStartTime = pssHeader.getFileStartTimeDate();
                // The header's time is used when it is non-zero and either the mvhd gave no time
                // or the two times differ by under a second. For example, times 400 ms apart
                // replace the mvhd time, while times 5 s apart keep it.
                if (pssHeaderStartTime.getTime() != 0 && (startTime == null || Math.abs(pssHeaderStartTime.getTime() - startTime.getTime()) < 1000)) {
                    startTime = pssHeaderStartTime;
                }
                
            } catch (MalformedQBoxException e1) {
                LOG.info("Failed to parse pss header from MP4 file");
            }
		}
		
		if (meta.pssFooterQBox != null) {
			try {
				QBox qbox = QBoxReader.readQBoxContainer(meta.pssFooterQBox);
				pssFooter = qbox.getPssFooter();
			} catch (MalformedQBoxException e1) {
				LOG.info("Failed to parse pss footer from MP4 file");
			}
		}
	}
	
	@Override
	public int getFrameHeight() {
		return (meta.videoMeta != null && meta.videoMeta.frameSize != null) ? meta.videoMeta.frameSize.height : 0;
	}

	@Override
	public int getFrameWidth() {
		return (meta.videoMeta != null && meta.videoMeta.frameSize != null) ? meta.videoMeta.frameSize.width : 0;
	}

	@Override
	public VideoDar getDar() {
		if (meta.videoMeta != null && meta.videoMeta.dar != null
		        && meta.videoMeta.dar != VideoDar.SQUARE_PIXELS) {
		    // a square-pixel dar from the file is treated as unset
			return meta.videoMeta.dar;
		}
		if (pssHeader != null) {
			return pssHeader.getDar(VideoDar.SQUARE_PIXELS);
		}
		return VideoDar.SQUARE_PIXELS;
	}

	@Override
	public int getTicksPerFrame() {
		if (ticksPerFrame > 0) {
			return ticksPerFrame;
		} else if (pssHeader != null) {
			return pssHeader.getTicksPerFrame(0);
		} else {
			return 0;
		}
	}

	@Override
	public SimpleTransformMatrix getTransform() {
		return (meta.videoMeta != null && meta.videoMeta != null)
				? meta.videoMeta.getDefaultTransform() : SimpleTransformMatrix.IDENT;
	}

	@Override
	public int getAudioCodec() {
		return meta.audioMeta == null ? 0 : meta.audioMeta.codec.dbValue();
	}

	@Override
	public int getVideoCodec() {
		return meta.videoMeta == null ? 0 : meta.videoMeta.codec.dbValue();
	}

	@Override
	public long getDuration() {
		return duration == null ? 0L : duration;
	}

	@Override
	public Range<Long> getCtsRange() {
		return pssFooter == null ? null : pssFooter.getCtsRange();
	}

	@Override
	public GeoLocation getLocation() {
		return location;
	}

	@Override
	public Date getStartTime() {
		return startTime;
	}

	@Override
	public Boolean getEndOfRecording() {
		return pssFooter == null ? null : pssFooter.endOfRecording();
	}

	@Override
	public List<BookmarkInfo> getBookmarks() {
		return null;
	}
	
	@Override
	public QBoxPssHeader getPssHeader() {
		return pssHeader;
	}

	@Override
	public Map<String, Variant> getAdditionalInformation() {
		return null;
	}
	
	@Override
	public long getPrerecordTransition() {
	    return meta.prerecordTransition;
	}
	
	/**
	 * Returns a buffer with at least requiredBytes readable, or null after stashing all remaining
	 * chunk bytes in boxHeader. When nothing is stashed and the chunk has enough bytes, the chunk
	 * itself is returned and reading advances it directly. Otherwise boxHeader is topped up from
	 * the chunk, rewound and returned, and the caller must clear it after reading.
	 */
	private ByteBuffer prepBuffer(ByteBuffer chunkData, int requiredBytes) {
		// if currently need 8 bytes
		if (boxHeader.position() + chunkData.remaining() < requiredBytes) {
			boxHeader.put(chunkData);
			return null;
		} else {
			if (boxHeader.position() == 0) {
				return chunkData;
			} else {
				while (boxHeader.position() < requiredBytes) {
					boxHeader.put(chunkData.get());
				}
				boxHeader.position(0);
				return boxHeader;
			}
		}
	}
	
	private void parsingFailed(String msg) {
		LOG.error("Error parsing MP4 file: %s @%s", msg, readOffset);
		parsing = false;
	}
	
	/**
	 * Each pass of the loop either reads an extended size, finishes or skips the current box, or
	 * reads the next box header. It returns only when the chunk runs out or parsing fails.
	 */
	private void parseChunk(DataChunk chunk) {
		ByteBuffer chunkData = ByteBuffer.wrap(chunk.getData());
		
		while (true) {
			// parse extended size (super important)
			if (currentBox != null && currentBox.size == 1L) {
				ByteBuffer readBuffer = prepBuffer(chunkData, 8);
				if (readBuffer == null) {
					return;
				}

				long size = currentBox.size = IsoTypeReader.readUInt64(readBuffer);
				if (readBuffer == boxHeader) {
					boxHeader.clear();
				}

				// readOffset already points past the 8-byte header, hence the minus 8. For
				// example, a box at 100 with a 64-bit size of 5000 gives 108 + 5000 - 8 = 5100.
				currentBox.endOffset = readOffset + size - 8;
				readOffset += 8;
			}
			// process (but not decode) an entire box
			else if (currentBox != null && (readOffset >= currentBox.endOffset || !currentBox.parseContainer)) {
				long chunkEndOffset = readOffset + chunkData.remaining();

				// The box continues into later chunks, so the rest of this chunk is captured if
				// needed and consumed.
				if (chunkEndOffset < currentBox.endOffset) {
					if (capture != null) {
						capture.put(chunkData);
					}
					readOffset = chunkEndOffset;
					return;
				}

				// if we are still in the current box - skip to end of box
				if (readOffset < currentBox.endOffset) {
					// skip fits in an int because the box end lies within this chunk.
					int skip = (int) (currentBox.endOffset - readOffset);
					readOffset = currentBox.endOffset;
					
					if (capture != null) {
						ByteBuffer bb = chunkData.duplicate();
						bb.limit(chunkData.position() + skip);
						capture.put(bb);
					}
					chunkData.position(chunkData.position() + skip);
				}

				if (capture != null) {
					if (!processCapturedBox()) {
						return;
					}
					capture = null;
				}

				// The loop returns here while each popped parent is also complete, so several
				// nested boxes can close at once. An empty stack means the next bytes are a
				// top-level box header.
				currentBox = (enclosingBoxes.size() > 0) ? enclosingBoxes.pop() : null;
			}
			// already covered by the branch above
			else if (currentBox != null && !currentBox.parseContainer) {
			}
			// parse box header size/fourcc
			else {
				ByteBuffer readBuffer = prepBuffer(chunkData, 8);
				if (readBuffer == null) {
					return;
				}
				    
				if (currentBox != null) {
					// Reaching here with a current box means it is a walked container that has not
					// yet ended, so it becomes the new box's parent.
					enclosingBoxes.push(currentBox);
				}
				currentBox = new ParseBox();
				int boxStartPosition = readBuffer.position();

				long size = currentBox.size = IsoTypeReader.readUInt32(readBuffer);
				// Sizes 0 and 1 have special meanings, and sizes 2 to 7 cannot hold the 8-byte
				// header.
				if (size < 8 && size > 1) {
					parsingFailed("invalid box size " + size);
					return;
				}
				String fourcc = currentBox.fourcc = IsoTypeReader.read4cc(readBuffer);

				if (readBuffer == boxHeader) {
					boxHeader.clear();
				}
				
				// Size 0 runs to end of file. Size 1 leaves endOffset unset until the next pass
				// reads the 64-bit size, and such boxes are never captured.
				if (size == 0) {
					currentBox.endOffset = Long.MAX_VALUE;
				} else if (size != 1) {
					currentBox.endOffset = readOffset + size;
					
					// decode interesting content only
					if (shouldDecodeBox(fourcc)) {
					    if (size > MAX_BOX_CAPTURE_SIZE) {
					        LOG.info("Ignoring box %s (%s) - too big (max parsed size is %s)", fourcc, size, MAX_BOX_CAPTURE_SIZE);
					    } else {
					        // The duplicate rewinds to the box start so that capture begins with
					        // the 8-byte size and fourcc, giving IsoFile a whole box.
					        ByteBuffer clone = readBuffer.duplicate();
					        clone.position(boxStartPosition);
					        clone.limit(clone.position() + 8);
					        capture = ByteBuffer.allocate((int) size);
					        capture.put(clone);
					    }
					}
				}

				// only parse containers if we are not capturing a box
				currentBox.parseContainer = false;
				if (capture == null) {
					if (shouldParseContainer(fourcc)) {
						currentBox.parseContainer = true;
					}

					// enter trak
					if (fourcc.equals("trak")) {
						// Called as each trak is entered, before any of its child boxes are
						// decoded.
						meta.processTrackStart();
					}
				}

				// Only the 8-byte compact header is consumed here; an extended size is read on the
				// next pass.
				readOffset += 8;
			}
		}
	}
	
	private boolean shouldParseContainer(String fourcc) {
		return fourcc.equals("moov") || fourcc.equals("trak") || fourcc.equals("mdia")
				|| fourcc.equals("minf") || fourcc.equals("stbl") || fourcc.equals("udta");
	}

	private boolean shouldDecodeBox(String fourcc) {
		return fourcc.equals("mvhd") || fourcc.equals("tkhd") || fourcc.equals("mdhd")
				|| fourcc.equals("hdlr") || fourcc.equals("stsd") || fourcc.equals("\u00A9xyz")
				|| fourcc.equals("uuid");
	}

	private boolean processCapturedBox() {
		// Exposes only the bytes actually written, which is the whole box unless the stream ended
		// early.
		capture.limit(capture.position());
		capture.position(0);

		try (IsoFile isoFile = new IsoFile(new MyMemoryDataSourceImpl(capture), Mp4BoxParser.get())) {
			// the capture holds a single box
			Iterator<Box> iterator = isoFile.getBoxes().iterator();
			if (iterator.hasNext()) {
				Box box = iterator.next();
				if (box instanceof MovieHeaderBox) {
					processMovieHeaderBox((MovieHeaderBox) box);
				} else if (box instanceof com.coremedia.iso.boxes.TrackHeaderBox) {
					meta.processTrackHeaderBox((com.coremedia.iso.boxes.TrackHeaderBox) box);
				} else if (box instanceof com.coremedia.iso.boxes.HandlerBox) {
					// enclosingBoxes.peek() is the direct parent because the box being decoded is
					// currentBox, which is not on the stack. As a result, only hdlr boxes directly
					// inside mdia reach meta.
					if (enclosingBoxes.size() > 0 && enclosingBoxes.peek().fourcc.equals("mdia")) {
						meta.processHandlerBox((com.coremedia.iso.boxes.HandlerBox) box);
					}
				} else if (box instanceof SampleDescriptionBox) {
					meta.processSampleDescriptionBox((SampleDescriptionBox)box, null);
				} else if (box instanceof com.coremedia.iso.boxes.MediaHeaderBox) {
					meta.processMediaHeaderBox((com.coremedia.iso.boxes.MediaHeaderBox) box);
                } else if (box instanceof AppleGpsLocationBox) {
                    processAppleGpsLocationBox((AppleGpsLocationBox)box);
				} else if (box instanceof UserBox) {
				    meta.processUserBox((UserBox)box);
				} else if (box instanceof PssTimeZoneBox) {
				    meta.processTimeZoneBox((PssTimeZoneBox)box);
				} else if (box instanceof PssTimecodeTrackBox) {
				    meta.processTimecodeTrackBox((PssTimecodeTrackBox)box);
				}
			}
		} catch (IOException e) {
			parsingFailed(e.getMessage());
			return false;
		}
		return true;
	}
	
	private void processAppleGpsLocationBox(AppleGpsLocationBox box) {
	    if (box.isLocationValid()) {
	        LOG.info("Found GPS location in file: lat=%s, long=%s", box.getLat(), box.getLng());
	        location = new GeoLocation(box.getLat(), box.getLng());
	    }
    }

    private void processMovieHeaderBox(MovieHeaderBox box) {
		Date date = box.getCreationTime();
		// Creation times at or before Version.PSS_BIRTH_DATE leave startTime unset.
		if (date.after(Version.PSS_BIRTH_DATE)) {
			startTime = date;
		}
	}

}
