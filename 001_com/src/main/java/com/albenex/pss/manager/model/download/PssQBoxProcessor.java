/*
 * Buffers incoming bytes, cuts them into whole qbox containers and records media metadata from
 * them as they pass. offer only appends to a growable buffer. Each poll looks at the front of that
 * buffer and returns at most one chunk: a qbox chunk (parsed or header-only), a chunk of non-qbox
 * bytes, or null when more data is needed. The invalid flag carries state across polls: after a
 * malformed header, a bad body or a bad CRC, bytes are skipped to the next qbox start and p-frames
 * are dropped until a sync point arrives. The metadata getters reflect only the qboxes polled so
 * far, and the optional digester hashes the emitted qbox bytes, leaving out the PSS header and
 * index.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.BookmarkInfo;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.model.download.ByteProcessingPipe.AbstractPipeProcessor;
import com.albenex.pss.manager.model.download.ByteProcessingPipe.DataChunk;
import com.albenex.pss.qbox.MalformedQBoxException;
import com.albenex.pss.qbox.QBox;
import com.albenex.pss.qbox.QBoxHeader;
import com.albenex.pss.qbox.QBoxMetaInfo;
import com.albenex.pss.qbox.QBoxPssFooter;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.qbox.QBoxPssHeaderExtraData;
import com.albenex.pss.qbox.QBoxReader;
import com.albenex.pss.qbox.QBoxUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Range;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A pipe processor for {@link ByteProcessingPipe}s that separates non-qbox bytes from a stream of qboxes.
 * If the input is a mixture of qboxes and other data then the non-qbox bytes
 * are emitted as plain {@link DataChunk}s of non-qbox data.
 */
public class PssQBoxProcessor extends AbstractPipeProcessor implements Digester, MediaFileMetadataProcessor {

   private final static Log LOG = Log.makeLog();
   /**
    * Marker for containerSize meaning no header has been read for the current front of the buffer;
    * it is set again after each container is drained.
    */
   private static final int UNKNOWN = -1;

   /**
    * Bytes 0 to bufferSize-1 hold unconsumed input. offer grows the array and nothing shrinks it;
    * drained bytes are shifted down in place.
    */
   private byte[] buffer = new byte[64000];
   private int bufferSize = 0;
   private int containerSize = UNKNOWN;
   /**
    * Set after a malformed header, a malformed body or a CRC failure. While it is set, poll scans
    * for the next qbox start and lets through only certain qbox kinds, and a sync point clears it.
    */
   private boolean invalid = false;
   /**
    * Number of qbox chunks emitted so far; used to report a PSS header that is not the first qbox.
    */
   private int count = 0;
   private Date fileStartTime;
   private Range<Long> ctsRange;
   /**
    * Largest end timestamp seen so far; see poll for how video and other streams differ.
    */
   private long estimatedDuration = 0L;
   /**
    * Stays null until a PSS footer with the end or continued flag is processed.
    */
   private Boolean endOfRecording;
   private VideoDar dar = VideoDar.SQUARE_PIXELS;
   private int ticksPerFrame;
   /**
    * The value 255 lets a later JSON track qbox supply the rotation; any other value keeps JSON
    * rotations from replacing it.
    */
   private short rotation;
   private int frameWidth;
   private int frameHeight;
   private Codec videoCodec;
   private Codec audioCodec;
   private MessageDigest digester;
   private QBoxPssHeader pssHeader;
   private boolean foundPssFooter;
   /**
    * Taken from video sample meta info and added to each video timestamp when estimating the
    * duration.
    */
   private long frameTicks;
   private List<BookmarkInfo> bookmarks;
   private boolean containsPrerecord;
   /**
    * CTS of the first non-prerecord video sample that follows prerecord samples; 0 means none has
    * been found yet. A differing value in the PSS footer replaces it.
    */
   private long prerecordTransition;
   private boolean recoveryMode;
   /**
    * Bytes skipped since the last warning; it is logged and reset when the next qbox is reached or
    * the input ends.
    */
   private int drainedCount;
   private boolean hasNonQBoxData;
   /**
    * Lets poll flush a final tail that is too short to hold a qbox header.
    */
   private boolean inputEnded;
   private boolean bookmarksArePhotos;

   public void setRecoveryMode(boolean recoveryMode) {
      this.recoveryMode = recoveryMode;
   }

   public void setDigester(MessageDigest digester) {
      this.digester = digester;
   }

   @Override
   public byte[] getDigest() {
      // MessageDigest.digest finishes the hash and resets the digester, so this should be called
      // once, after all chunks have been polled.
      return (digester == null) ? null : digester.digest();
   }

   @Override
   public boolean offer(DataChunk chunk) throws IOException {
      // offer always accepts the chunk. Growth example: with capacity 64000, 60000 bytes buffered
      // and a 10000-byte chunk, 70000 bytes are needed and the new capacity is max(70000, 128000)
      // = 128000; doubling keeps repeated copies rare.
      int lengthNeeded = this.bufferSize + chunk.getSize();
      if (lengthNeeded > this.buffer.length) {
         LOG.trace("PssQBoxFilter increase buffer from %d to %d", this.buffer.length, lengthNeeded);
         byte[] newBuffer = new byte[Math.max(lengthNeeded, (this.buffer.length << 1))];
         // Only the live bytes are carried over to the new array.
         System.arraycopy(this.buffer, 0, newBuffer, 0, this.bufferSize);
         this.buffer = newBuffer;
      }
      System.arraycopy(chunk.getData(), 0, this.buffer, this.bufferSize, chunk.getSize());
      this.bufferSize += chunk.getSize();
      return true;
   }

   @Override
   public void endOfChunks() throws IOException {
      super.endOfChunks();
      // From now on poll flushes any tail shorter than 24 bytes as non-qbox data instead of
      // waiting for more input.
      this.inputEnded = true;
      if (this.drainedCount > 0) {
         LOG.warn("Skipped %d bytes after last qbox", this.drainedCount);
         this.drainedCount = 0;
      }
   }

   @Override
   public DataChunk poll() throws IOException {
      DataChunk chunk = null;
      // A header is never parsed from fewer than 24 bytes. Example: if the input has ended with 10
      // bytes left, those 10 bytes go out as one non-qbox chunk, count as skipped, and the buffer
      // is emptied.
      if (this.bufferSize < 24) {
         if (this.inputEnded && this.bufferSize > 0) {
            // we may have been left with some left-over non-qbox bytes at the end
            chunk = this.makeNonQboxChunk(this.bufferSize);
            this.drainedCount += this.bufferSize;
            this.drainBytesFromBuffer(this.bufferSize);
         }
         return chunk;
      }
      // sort out if we are in bad data recovery mode
      if (this.invalid || this.recoveryMode) {
         // The search starts at offset 0. If the front already begins a qbox, nothing is drained,
         // null comes back and parsing goes on below.
         chunk = this.drainNonQboxBytes(0);
         if (chunk != null) {
            // we found some non-qbox data and created a chunk
            return chunk;
         }
      }
      // Getting here means the front is about to be parsed as a qbox, so any run of skipped bytes
      // has ended.
      if (this.drainedCount > 0) {
         LOG.warn("Skipped %d bytes to next qbox", this.drainedCount);
         this.drainedCount = 0;
      }
      QBoxHeader qboxHeader;
      try {
         qboxHeader = QBoxHeader.parse(this.buffer);
         // The offset to the next qbox is used as this container's full byte length, which is how
         // much must be buffered before it can be emitted.
         this.containerSize = qboxHeader.getOffsetToNextQBox();
         // Without this cap, a corrupt size field would make poll keep waiting while the buffer
         // grows toward that size.
         if (this.containerSize > 2000000) {
            throw new MalformedQBoxException("Qbox too big: " + this.containerSize + " > 2000000");
         }
      } catch (MalformedQBoxException mx) {
         // qbox header and container length are malformed, switch to data recovery mode
         // and try to drain some non-qbox bytes if there are any.
         // Skip the first byte when searching since it starts the malformed header
         if (!this.invalid) {
            LOG.error(mx, "Malformed QBox discovered - discarding the rest");
         }
         this.invalid = true;
         // Starting the search at offset 1 keeps it from matching the same broken header at offset
         // 0 again.
         return this.drainNonQboxBytes(1);
      }
      if (this.containerSize == 0) {
         LOG.info("QBoxSize is zero - probably recorder interrupted during write.");
      } else if (this.containerSize != UNKNOWN && this.bufferSize >= containerSize) {
         boolean allowThrough = !invalid;
         if (this.invalid) {
            // look for a recovery opportunity
            if (qboxHeader.isAudio() || qboxHeader.hasSampleMetaInfo() || qboxHeader.isPssFooter() || qboxHeader.isPssHeader()) {
               allowThrough = true;
            } else if (qboxHeader.isSyncPoint()) {
               allowThrough = true;
               this.invalid = false;
            } else {
               LOG.warn("Skipping p-frame due to previous invalid qboxes");
               allowThrough = false;
            }
         }
         // Only qboxes that carry a CRC are checked. On a failure the container's bytes go out as
         // a non-qbox chunk and the processor enters invalid mode.
         if (allowThrough && qboxHeader.hasCrc32()) {
            if (!QBoxReader.checkCrc(buffer, 0, containerSize)) {
               LOG.warn("Skipping qbox with invalid crc");
               this.invalid = true;
               allowThrough = false;
               chunk = makeNonQboxChunk(this.containerSize);
            }
         }
         if (allowThrough) {
            try {
               // The container is copied out because the buffer is shifted in place once the
               // container is drained.
               byte[] containerData = new byte[this.containerSize];
               System.arraycopy(this.buffer, 0, containerData, 0, this.containerSize);

               QBox qbox = null;
               QBoxPssFooter pssFooter = null;
               if (qboxHeader.isPssHeader()) {
                  // Only the first PSS header is parsed. A duplicate leaves qbox null, so it is
                  // emitted as a plain QBoxDataChunk.
                  if (this.pssHeader != null) {
                     LOG.error("Duplicate PSS Header - ignoring");
                  } else {
                     if (this.count != 0) {
                        LOG.error("PSS header not first qbox: %s", this.count);
                     }
                     qbox = QBoxReader.readQBoxContainer(containerData);
                     this.pssHeader = qbox.getPssHeader();
                     this.fileStartTime = new Date(this.pssHeader.getFileStartTimeMillis());
                     this.dar = this.pssHeader.getDar(this.dar);
                     this.ticksPerFrame = this.pssHeader.getTicksPerFrame(this.ticksPerFrame);
                     this.rotation = this.pssHeader.getRotation();
                     QBoxPssHeaderExtraData extraData = this.pssHeader.decodeExtraData();
                     // This flag affects only bookmarks created after the header, so event qboxes
                     // seen before it get false.
                     this.bookmarksArePhotos = extraData != null && extraData.configurationOpaque != null && Boolean.TRUE.equals(extraData.configurationOpaque.bim);
                  }
               } else if (qboxHeader.isPssFooter()) {
                  // A duplicate footer leaves pssFooter null and is emitted as a plain
                  // QBoxDataChunk; the first footer's values are kept.
                  if (this.foundPssFooter) {
                     // multiple PSS footers
                     LOG.error("Duplicate PSS Footer - ignoring");
                  } else {
                     this.foundPssFooter = true;
                     qbox = QBoxReader.readQBoxContainer(containerData);
                     pssFooter = qbox.getPssFooter();
                     this.ctsRange = pssFooter.getCtsRange();
                     // endOfRecording becomes true or false here, or stays null when neither flag
                     // is set.
                     if (pssFooter.endOfRecording()) {
                        this.endOfRecording = true;
                     } else if (pssFooter.recordingContinued()) {
                        this.endOfRecording = false;
                     } else {
                        LOG.error("PSS Footer found with neither recording continued or end flags set");
                     }
                     // The footer's transition value overrides the one computed from the prerecord
                     // flags on video samples.
                     if (pssFooter.containsPrerecordTransition() && (pssFooter.getPrerecordTransition() != prerecordTransition)) {
                        LOG.info("pss footer pre-record transition does not match calculated transition %s %s", pssFooter.getPrerecordTransition(), prerecordTransition);
                        prerecordTransition = pssFooter.getPrerecordTransition();
                     }
                  }
               } else if (qboxHeader.isEvent() && qboxHeader.hasSampleCts()) {
                  // turn an event into a Bookmark
                  if (this.bookmarks == null) {
                     this.bookmarks = new ArrayList<>();
                  }
                  // Event qboxes are not parsed, so they are emitted header-only. Example: a
                  // sample CTS of 900000 gives a bookmark time of 900000 / 90 = 10000.
                  BookmarkInfo bookmark = new BookmarkInfo(qboxHeader.getSampleCts() / 90, null, null, bookmarksArePhotos);
                  this.bookmarks.add(bookmark);
               } else if (qboxHeader.isJson() && qboxHeader.hasSampleCts()) {
                  qbox = QBoxReader.readQBoxContainer(containerData);
                  JsonObject json = qbox.getJson();
                  try {
                     JsonPrimitive jRot = json.getAsJsonPrimitive("rotation");
                     if (jRot != null) {
                        int rotation = jRot.getAsInt();
                        // The JSON rotation is used only while the rotation is still 255. Errors
                        // reading the field are logged and ignored, and the qbox is still emitted
                        // as parsed.
                        if (this.rotation == 255) {
                           this.rotation = (short) rotation;
                        }
                     }
                  } catch (Throwable e) {
                     LOG.error("Unexpected error processing JSON track data: %s", e.getMessage());
                  }
               }
               // The header and index qboxes are left out of the digest; every other qbox that
               // reaches this point is hashed in output order.
               if (this.digester != null && !qboxHeader.isPssHeader() && !qboxHeader.isPssIndex()) {
                  this.digester.update(containerData);
               }
               if (qboxHeader.hasSampleMetaInfo()) {
                  // parse the qbox to discover dimension and codec information
                  qbox = QBoxReader.readQBoxContainer(containerData);
                  QBoxMetaInfo meta = qbox.getMetaInfo();
                  if (meta.isVideo()) {
                     this.videoCodec = QBoxUtil.getCodecFromSampleType(qboxHeader.getSampleStreamType());
                     this.frameWidth = (int) meta.getWidth();
                     this.frameHeight = (int) meta.getHeight();
                     // Only video meta info sets frameTicks; audio meta info sets only the audio
                     // codec.
                     this.frameTicks = meta.getFrameticks();

                  } else if (meta.isAudio()) {
                     this.audioCodec = QBoxUtil.getCodecFromSampleType(qboxHeader.getSampleStreamType());
                  }
               }
               if (qboxHeader.hasSampleCts()) {
                  long lastTimestamp = qboxHeader.getSampleCts();
                  // Video streams extend the duration by one frame past the last timestamp;
                  // other data streams use the timestamp itself to discover the stream end.
                  if (qboxHeader.isVideoSampleCts()) {
                     // Example: a last video CTS of 270000 with frameTicks 3000 raises the
                     // duration to at least 273000, and a later audio CTS of 272000 leaves it
                     // unchanged.
                     this.estimatedDuration = Math.max(this.estimatedDuration, lastTimestamp + frameTicks);
                     // look to see if there are prerecord frames and calculate the prerecord transition point
                     if (qboxHeader.isPrerecord()) {
                        this.containsPrerecord = true;
                     } else if (this.containsPrerecord && this.prerecordTransition == 0) {
                        this.prerecordTransition = qboxHeader.getSampleCts();
                     }
                  } else {
                     this.estimatedDuration = Math.max(this.estimatedDuration, lastTimestamp);
                  }
               }
               // The chunk type follows from what was parsed: a header chunk only for the accepted
               // first header, a footer chunk only for the first footer, a ParsedQboxDataChunk for
               // other parsed qboxes, and a header-only chunk otherwise.
               if (qboxHeader.isPssHeader() && this.pssHeader != null && qbox != null) {
                  chunk = new PssHeaderDataChunk(containerData, qbox);
               } else if (pssFooter != null) {
                  chunk = new PssFooterDataChunk(containerData, qbox);
               } else if (qbox != null) {
                  chunk = new ParsedQboxDataChunk(containerData, qbox);
               } else {
                  chunk = new QBoxDataChunk(containerData, qboxHeader);
               }
               // Duplicate headers and footers are counted too, because they are still emitted.
               this.count++;
            } catch (MalformedQBoxException mfq) {
               // The first body error emits the container's bytes as non-qbox data and enters
               // invalid mode. A later error while already invalid returns null and discards the
               // container. State updated before the exception is kept in both cases.
               if (!invalid) {
                  LOG.error(mfq, "Malformed QBox body discovered - searching for next qbox");
                  invalid = true;
                  chunk = makeNonQboxChunk(this.containerSize);
               }
            }
         }
         // The container is drained whatever the outcome, so each poll consumes at most one
         // container.
         drainBytesFromBuffer(Math.max(this.containerSize, 0));
         this.containerSize = UNKNOWN;
      }
      return chunk;
   }

   /**
    * Returns null when a qbox starts right at offset 0. When no start is found, the last 7 bytes
    * are kept, because 8 bytes are needed to recognise a type and a start may be split across
    * offers. Example: 100 buffered bytes with no match drain 93 and keep 7. poll calls this only
    * when at least 24 bytes are buffered, so drain is never negative.
    */
   private DataChunk drainNonQboxBytes(int skipBytes) throws IOException {
      int bytesNeededForType = 8;
      int index = QBoxHeader.findStartOfQBox(this.buffer, skipBytes, this.bufferSize);
      DataChunk chunk = null;
      if (index != 0) {
         int drain;
         if (index == -1) {
            drain = this.bufferSize - (bytesNeededForType - 1);
         } else {
            drain = index;
         }
         chunk = this.makeNonQboxChunk(drain);
         this.drainBytesFromBuffer(drain);
         this.drainedCount += drain;
      }
      return chunk;
   }

   /**
    * Copies the first drain bytes without removing them, so the caller must drain them after. Any
    * call marks the stream as having corrupt data.
    */
   private DataChunk makeNonQboxChunk(int drain) {
      this.hasNonQBoxData = true;
      byte[] data = new byte[drain];
      System.arraycopy(buffer, 0, data, 0, drain);
      return new DataChunk(data);
   }

   /**
    * The bytes past the new bufferSize are left stale and are overwritten by later offers.
    */
   private void drainBytesFromBuffer(int toBeDrained) {
      assert toBeDrained >= 0;
      if (toBeDrained != 0) {
         int remainingInBuffer = this.bufferSize - toBeDrained;
         // shift the buffer rather than allocate a new one
         System.arraycopy(this.buffer, toBeDrained, this.buffer, 0, remainingInBuffer);
         this.bufferSize = remainingInBuffer;
      }
   }

   @Override
   public boolean hasCorruptData() {
      // True once any non-qbox bytes have been emitted, including a final short tail.
      return this.hasNonQBoxData;
   }

   @Override
   public Date getStartTime() {
      return this.fileStartTime;
   }

   @Override
   public Range<Long> getCtsRange() {
      return this.ctsRange;
   }

   @Override
   public long getDuration() {
      return this.estimatedDuration;
   }

   @Override
   public GeoLocation getLocation() {
      return null;
   }

   @Override
   public Boolean getEndOfRecording() {
      return this.endOfRecording;
   }

   @Override
   public VideoDar getDar() {
      return dar;
   }

   @Override
   public int getTicksPerFrame() {
      return this.ticksPerFrame;
   }

   @Override
   public int getFrameWidth() {
      return this.frameWidth;
   }

   @Override
   public int getFrameHeight() {
      return this.frameHeight;
   }

   @Override
   public SimpleTransformMatrix getTransform() {
      // The stored rotation value is used directly as the transform's ordinal.
      return SimpleTransformMatrix.fromOrdinal(rotation);
   }

   @Override
   public int getVideoCodec() {
      // 0 until video sample meta info has been seen.
      return videoCodec == null ? 0 : videoCodec.dbValue();
   }

   @Override
   public int getAudioCodec() {
      return this.audioCodec == null ? 0 : this.audioCodec.dbValue();
   }

   public long getFrameTicks() {
      return frameTicks;
   }

   @Override
   public List<BookmarkInfo> getBookmarks() {
      // Null until the first event qbox with a CTS; the live list is returned, not a copy.
      return bookmarks;
   }

   @Override
   public QBoxPssHeader getPssHeader() {
      return pssHeader;
   }

   @Override
   public long getPrerecordTransition() {
      return prerecordTransition;
   }

   @Override
   public Map<String, Variant> getAdditionalInformation() {
      return null;
   }

   /**
    * Chunk for a qbox emitted without parsing its body; only the header is available and getQbox
    * returns null.
    */
   public static class QBoxDataChunk extends DataChunk {

      private QBoxHeader qboxHeader;

      public QBoxDataChunk(byte[] data, QBoxHeader qboxHeader) {
         super(data);
         this.qboxHeader = qboxHeader;
      }

      public QBoxHeader getQboxHeader() {
         return this.qboxHeader;
      }

      public QBox getQbox() {
         return null;
      }

   }

   public static class ParsedQboxDataChunk extends QBoxDataChunk {
      private QBox qbox;

      public ParsedQboxDataChunk(byte[] data, QBox qbox) {
         super(data, qbox.getHeader());
         this.qbox = qbox;
      }

      @Override
      public QBox getQbox() {
         return qbox;
      }

      /**
       * Asks the parsed qbox to rebuild itself and then write into this chunk's byte array from
       * getData.
       */
      public void rebuildData() {
         this.qbox.rebuildData();
         this.qbox.write(getData());
      }
   }

   public static class PssHeaderDataChunk extends ParsedQboxDataChunk {

      public PssHeaderDataChunk(byte[] data, QBox qbox) {
         super(data, qbox);
      }

      public QBoxPssHeader getPssHeader() {
         return this.getQbox().getPssHeader();
      }

   }

   public static class PssFooterDataChunk extends ParsedQboxDataChunk {

      public PssFooterDataChunk(byte[] data, QBox qbox) {
         super(data, qbox);
      }

      /**
       * Returns the PSS footer parsed from this chunk's qbox.
       */
      public QBoxPssFooter getPssHeader() {
         return this.getQbox().getPssFooter();
      }

   }

}
