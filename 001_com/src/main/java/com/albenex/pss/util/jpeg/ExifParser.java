/*
 * Walks TIFF-structured EXIF data in a ByteBuffer, following IFD chains and child IFDs, and
 * reports each decoded field to an ExifDataReceiver. Tag ids are ORed with a tag id space so GPS
 * and Nikon tags stay distinct. processTiff is the entry point and re-enters itself for a Nikon
 * maker note, tracking nesting depth and the absolute file offset of the current block. Thumbnail
 * positions are gathered in fields and reported only when the outermost call ends.
 */
package com.albenex.pss.util.jpeg;

import static com.albenex.pss.util.jpeg.ExifTags.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.function.LongSupplier;

/**
 * Parse an EXIF segment.
 * 
 */
public class ExifParser {
  private ExifDataReceiver rcvr;
  private int nestedCount;
  /**
   * File offset of the TIFF block being parsed: the outer segment offset plus the start of any
   * enclosing maker note.
   */
  private long segmentFileOffset;
  private long thumbnail1Offset;
  private int thumbnail1Length;
  private long thumbnail2Offset;
  private int thumbnail2Length;
  /**
   * Set by a Make string starting with NIKON and never cleared; until then maker notes are
   * skipped.
   */
  private int makerNoteTagBase;

  ExifParser(ExifDataReceiver rcvr) {
    this.rcvr = rcvr;
  }

  public void processTiff(long segmentFileOffset, 
                          int tagIdSpace,
                          ByteBuffer bb) {
    // Undone in finally, so nested calls see an accumulated offset and the outer value returns
    // even on an exception.
    this.segmentFileOffset += segmentFileOffset;
    nestedCount++;
    try {
      int bom = (bb.getShort() & 0xffff);
      if (bom == 0x4d4d) {
        bb.order(ByteOrder.BIG_ENDIAN);
      } else if (bom == 0x4949) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
      }
      
      // Skip over tiff magic number
      bb.getShort();
      
      int firstIfdOffset = bb.getInt();
      // Offsets count from index 0 of the buffer; an out-of-range one leaves parsing right after
      // the 8-byte header.
      if (firstIfdOffset >= 0
          && firstIfdOffset < bb.limit()) {
        bb.position(firstIfdOffset);
      }
      
      processIfd(tagIdSpace, bb, new HashSet<>());
    } finally {
      this.segmentFileOffset -= segmentFileOffset;
      nestedCount--;
    }
    
    // Emit any thumbs that we found
    if (nestedCount == 0) {
      emitThumbnail(thumbnail1Offset, thumbnail1Length, segmentFileOffset, bb);
      emitThumbnail(thumbnail2Offset, thumbnail2Length, segmentFileOffset, bb);
    }
  }
  
  private void emitThumbnail(long fileOffset, int length, long segmentFileOffset, ByteBuffer data) {
    int segmentOffset = (int) (fileOffset - segmentFileOffset);
    if (fileOffset != 0
        && segmentOffset > 0
        && length > 0
        && segmentOffset + length <= data.capacity()) {
      ByteBuffer thumbnail = duplicate(data);
      thumbnail.limit(segmentOffset + length);
      thumbnail.position(segmentOffset);
      rcvr.processExifThumbnail(fileOffset, thumbnail);
    }
  }

  public void processIfd(int tagIdSpace, ByteBuffer bb, HashSet<Integer> processedPositions) {

    // The set is shared with child IFDs, so it stops both the chain and the recursion at any
    // repeated offset, and cyclic links end.
    while (processedPositions.add(bb.position())) {
      int dirTagCount = bb.getShort() & 0xffff;
      // A nonzero count with a zero low byte is taken as the wrong byte order: 0x0100 becomes 1
      // entry, and this buffer flips its order for all later reads.
      if (dirTagCount > 0
          && (dirTagCount & 0xff) == 0) {
        // Try to work out the byte order!!
        dirTagCount = dirTagCount >> 8;
        // the opposite to bb.order()
        bb.order(bb.order() == ByteOrder.BIG_ENDIAN ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
      }
      // Each 12-byte entry holds a 16-bit tag and format, a 32-bit component count, then 4 bytes
      // holding either the value or its offset.
      for (int i = 0; i < dirTagCount; i++) {
        int tagId = (bb.getShort() & 0xffff) | tagIdSpace;
        int formatCode = bb.getShort() & 0xffff;
        int componentCount = bb.getInt();
        // The format code indexes TiffDataFormat.values(); 0 or an index past the end ends this
        // IFD chain.
        TiffDataFormat tdf = (formatCode > 0 && formatCode < TiffDataFormat.values().length) ? TiffDataFormat.values()[formatCode] : null;

        if (tdf == null) {
          // Give up
          return;
        }

        int byteCount = componentCount * tdf.getComponentSizeBytes();
        Integer childTagIdSpace;
        if (byteCount == 4
            && (childTagIdSpace = getChildTagIdSpace(tagId)) != null) {
          // Try to recursively process a child IFD
          int subDirOffset = bb.getInt();
          ByteBuffer subBb = duplicate(bb);
          if (subDirOffset >= 0
              && subDirOffset < subBb.limit()) {
            subBb.position(subDirOffset);
            processIfd(childTagIdSpace, subBb, processedPositions);
          }
        } else {
          // Process the field tag
          ByteBuffer valueBb = duplicate(bb);

          // Values over 4 bytes are stored elsewhere and the field holds their offset; smaller
          // ones sit inline.
          if (byteCount > 4) {
            // Jump to the value buffer
            int valueOffset = valueBb.getInt();
            if (valueOffset > valueBb.limit()
                || valueOffset < 0) {
              return;
            }
            valueBb.position(valueOffset);
          }

          // The long cast stops the sum from overflowing; the limit is then cut to just the value
          // bytes.
          if ((long) valueBb.position() + byteCount <= valueBb.limit()) {
            valueBb.limit(valueBb.position() + byteCount);
            processExifTag(tagId, tdf, componentCount, duplicate(valueBb));
          }
          bb.position(bb.position() + 4);
        }
      }

      int nextIfdOffset = bb.getInt();
      if (nextIfdOffset == 0
          || nextIfdOffset >= bb.limit()) {
        return;
      }
      bb.position(nextIfdOffset);
    }
  }
  
  /**
   * Get the tag id space for a tag for which the value is an IFD offset.
   * @param tagId
   * @return the tag id space or <code>null</code> if the tag in question is not an IFD offset.
   */
  private Integer getChildTagIdSpace(int tagId) {
    // TAG_EXIF_OFFSET maps to the global space, so Exif sub-IFD tags share ids with IFD0 tags.
    switch (tagId) {
    case TAG_EXIF_OFFSET: return TAG_ID_SPACE_GLOBAL;
    case TAG_GPS: return TAG_ID_SPACE_GPS;
    case TAG_NIKON_PREVIEW_IFD: return TAG_ID_SPACE_NIKON;
    }
    return null;
  }

  /**
   * Process an EXIF field value  
   * @param tagId
   * @param format
   * @param componentCount
   * @param value
   */
  private void processExifTag(int tagId, TiffDataFormat format, int componentCount, ByteBuffer value) {
    if (componentCount <= 0
        || (long) componentCount * format.getComponentSizeBytes() > value.remaining()) {
      return;
    }
    switch (format) {
    case STRING:
      int len;
      // Strings may be nul terminated
      for (len = 0; 
           len < value.remaining() && value.get(value.position() + len) != 0; 
           len++) {};
      byte[] stringData = new byte[len];
      value.get(stringData);
      processExifStringTag(tagId, new String(stringData, StandardCharsets.ISO_8859_1));
      break;
    
    case INT8_U: 
      // Components are read in turn, and unsigned formats are masked, so 0xFFFFFFFF as INT32_U
      // gives 4294967295.
      processExifIntTag(tagId, componentCount, () -> value.get() & 0xff);
      break;
    
    case INT8_S: 
      processExifIntTag(tagId, componentCount, () -> value.get());
      break;

    case INT16_U: 
      processExifIntTag(tagId, componentCount, () -> value.getShort() & 0xffff);
      break;

    case INT16_S: 
      processExifIntTag(tagId, componentCount, () -> value.getShort());
      break;

    case INT32_U: 
      processExifIntTag(tagId, componentCount, () -> ((long) value.getInt()) & 0xffffffffL);
      break;

    case INT32_S: 
      processExifIntTag(tagId, componentCount, () -> value.getInt());
      break;

    case RATIONAL_U: 
      // Each rational is two 32-bit values, and processExifRationalTag calls the supplier twice
      // per component, numerator first.
      processExifRationalTag(tagId, componentCount, () -> ((long) value.getInt()) & 0xffffffffL);
      break;

    case RATIONAL_S: 
      processExifRationalTag(tagId, componentCount, () -> value.getInt());
      break;

    // Other formats matter only for a maker note, and only once a NIKON Make has set
    // makerNoteTagBase.
    default:
      switch (tagId) {
      case TAG_MAKER_NOTE:
        switch (makerNoteTagBase) {
        case TAG_ID_SPACE_NIKON:
          // Some makernotes have a header, skip and process as tiff.
          byte[] hdr = new byte[10];
          // Skips a 10-byte header. The slice makes offsets inside relative to the embedded TIFF,
          // and value.position() is added to the absolute offset.
          value.get(hdr);
          if (new String(hdr, 0, 5, StandardCharsets.US_ASCII).equals("Nikon")) {
            processTiff(value.position(), TAG_ID_SPACE_NIKON, slice(value));
          }
          break;}
        break;
      }
    }   
  }
  
  private void processExifStringTag(int tagId, String value) {
    switch (tagId) {
    case TAG_MAKE: 
      if (value.startsWith("NIKON")) {
        makerNoteTagBase = TAG_ID_SPACE_NIKON;
      }
      break;
    }
    rcvr.processExifStringTag(tagId, value);
  }
  
  private void processExifIntTag(int tagId, int componentCount, LongSupplier valueParser) {
    long[] values = new long[componentCount];
    for (int i = 0; i < componentCount; i++) {
      values[i] = valueParser.getAsLong();
    }
    
    // Thumbnail and Nikon preview tags are stored, not forwarded; offset 300 in a block at file
    // offset 1000 is kept as 1300.
    switch (tagId) {
    case TAG_THUMBNAIL_OFFSET: if (componentCount > 0) thumbnail1Offset = segmentFileOffset + (int) values[0];
                               break;
    case TAG_THUMBNAIL_LENGTH: if (componentCount > 0) thumbnail1Length = (int) values[0];
                               break;
    case TAG_NIKON_PREVIEW_IMAGE_START: if (componentCount > 0) thumbnail2Offset = segmentFileOffset + (int) values[0];
                               break;
    case TAG_NIKON_PREVIEW_IMAGE_LENGTH: if (componentCount > 0) thumbnail2Length = (int) values[0];
                               break;
    default: rcvr.processExifIntsTag(tagId, values);
    }    
  }
  
  private void processExifRationalTag(int tagId, int componentCount, LongSupplier valueParser) {
    long[] nums = new long[componentCount];
    long[] denoms = new long[componentCount];
    for (int i = 0; i < componentCount; i++) {
      nums[i] = valueParser.getAsLong();
      denoms[i] = valueParser.getAsLong();
    }
    rcvr.processExifRationalsTag(tagId, nums, denoms);
  }
  
  /** Duplicate a byte buffer including the byte order */
  private ByteBuffer duplicate(ByteBuffer bb) {
    // ByteBuffer duplicates and slices start big-endian, so the order must be copied or
    // little-endian data is misread.
    ByteBuffer b = bb.duplicate();
    b.order(bb.order());
    return b;
  }
  
  /** Slice a byte buffer including the byte order */
  private ByteBuffer slice(ByteBuffer bb) {
    ByteBuffer b = bb.slice();
    b.order(bb.order());
    return b;
  }

}
