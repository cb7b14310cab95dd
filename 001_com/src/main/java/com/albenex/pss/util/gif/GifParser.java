/*
 * Scans a GIF byte stream that may arrive in pieces and records where each frame lies in the file
 * and how long it is shown. Each call to parse resumes from the saved state; if a piece of
 * structure is cut off at the end of the buffer, the position is rolled back and the unread tail
 * is kept for the next call. The header pass captures the size, extension blocks add up the
 * pending delay, and image blocks are skipped by length; when one ends, its byte range and the
 * delay gathered before it are stored. getVideoMeta turns those lists into stream metadata, with a
 * frame rate that computeFps derives from the delays.
 */
package com.albenex.pss.util.gif;

import com.albenex.codecserver.PixelFormat;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.video.MediaFileLocation;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Java GIF file parser. Produces an index of frames so that individual frames
 * can be located and read.
 */
public class GifParser {
  // Block types
  static private final int INT_EXTENSION = 0x21;
  static private final int INT_IMAGE = 0x2C;
  static private final int INT_TRAILER = 0x3B;
  
  // Extension types
  static private final int BT_GRAPHIC_CONTROL_EXTENSION = 0xF9;

  /**
   * Default delay value when none is specified for a frame - 100ms.
   */
  private static final int DEFAULT_DELAY = 10;
  
  /**
   * Unconsumed bytes from the previous call, joined in front of the next input.
   */
  private ByteBuffer cached;
  /**
   * Absolute file offset of the start of the bytes in the current buffer; frame offsets are
   * computed from it.
   */
  private long filePosition;
  
  private int width;
  private int height;

  private enum State {
    AWAIT_HEADER, AWAIT_IMAGE, IMAGE_BEFORE_FLAGS, IN_IMAGE_BLOCK, FINISHED
  }
  
  public enum GifParseResult {
    PREAMBLE, HAVE_META, HAVE_META_AND_FIRST_FRAME, FINISHED
  }

  private ArrayList<MediaFileLocation> frames = new ArrayList<MediaFileLocation>();
  private ArrayList<Integer> frameDuration = new ArrayList<Integer>();
  private State state = State.AWAIT_HEADER;
  private int blockRemaining;
  /**
   * Delay collected from graphic control extensions since the last frame ended, in hundredths of a
   * second.
   */
  private int pendingDelay;

  public ArrayList<MediaFileLocation> getFrames() {
    return frames;
  }

  public VideoStreamMetadata getVideoMeta() {
    VideoStreamMetadata vsm =new VideoStreamMetadata(Codec.GIF, new Dimension(width, height), VideoDar.SQUARE_PIXELS,
        computeFps(),  null);
    vsm.setPixelFormat(PixelFormat.RGB32, null);
    return vsm;
  }
  
  /**
   * Returns what has been found so far; the caller keeps feeding buffers until FINISHED. If
   * canKeepByteBuffer is false, a leftover tail from the caller's buffer is copied instead of
   * holding on to that buffer.
   */
  public GifParseResult parse(ByteBuffer input, boolean canKeepByteBuffer) throws BufferUnderflowException, IOException {
    // Handle case where we stalled and still have a small buffered
    // region.
    ByteBuffer bb;
    if (cached != null) {
      bb = ByteBuffer.allocate(cached.remaining() + input.remaining());
      bb.put(cached);
      bb.put(input);
      bb.flip();
      cached = null;
    } else {
      bb = input;
    }

    // Each pass handles one block, and pos and delayAtPos let that block be rolled back in full.
    while (bb.hasRemaining()) {
      int pos = bb.position();
      int delayAtPos = pendingDelay;
      try {
        switch (state) {
        case AWAIT_HEADER:
          parseHeader(bb);
          assert state != State.AWAIT_HEADER;
          break;
        case AWAIT_IMAGE:
          int b = bb.get();
          switch (b) {
          case INT_IMAGE:
            state = State.IMAGE_BEFORE_FLAGS;
            // The eight bytes of position and size in the image descriptor come before the flags
            // byte.
            blockRemaining = 8;
            break;

          case INT_EXTENSION:
            parseExtension(bb);
            break;

          case INT_TRAILER:
          // This comment belongs to the case 0 line below, not to this one.
          case 0: // a NUL block start is treated as the end of the file
            state = State.FINISHED;
            return computeResult();

          default:
            throw new IOException("Unexpected block start byte " + b);
          }
          break;

        case IMAGE_BEFORE_FLAGS:
        case IN_IMAGE_BLOCK:
          parseImage(bb);
          // The image's final zero-length block has been read, so the frame is complete.
          if (state == State.AWAIT_IMAGE) {
            if (!frames.isEmpty()) {
              // The delay is stored for every frame except the first, so frameDuration always has
              // one entry fewer than frames.
              frameDuration.add(pendingDelay == 0 ? DEFAULT_DELAY : pendingDelay);
            }
            pendingDelay = 0;
            // Frames are contiguous: each starts where the previous one ended, so the first frame
            // includes the header and any extension blocks before an image go into that image's
            // range.
            long frameStart = frames.isEmpty() ? 0 : frames.get(frames.size() - 1).getEnd();
            // filePosition has not yet been updated for this block, so the bytes consumed in this
            // pass are added to it.
            long frameEnd = filePosition + bb.position() - pos;
            frames.add(new MediaFileLocation(frameStart, (int) (frameEnd - frameStart)));
          }
          break;

        case FINISHED:
          // Ignore any data after the trailer.
          return computeResult();

        default:
          throw new Error("invalid state " + state);
        }

        filePosition += bb.position() - pos;
      } catch (BufferUnderflowException | IllegalArgumentException e) {
        bb.position(pos);
        pendingDelay = delayAtPos;
        if (canKeepByteBuffer || bb != input) {
          cached = bb;
        } else {
          ByteBuffer newbb = ByteBuffer.allocate(bb.remaining());
          newbb.put(bb);
          newbb.flip();
          cached = newbb;
        }
        return computeResult();
      }
    }
    
    return computeResult();
  }

  private GifParseResult computeResult() {
    switch (state) {
    case AWAIT_HEADER:
      return GifParseResult.PREAMBLE;
    case AWAIT_IMAGE:
    case IMAGE_BEFORE_FLAGS:
    case IN_IMAGE_BLOCK:
      if (frames.isEmpty()) {
        return GifParseResult.HAVE_META;
      } else {
        return GifParseResult.HAVE_META_AND_FIRST_FRAME;
      }
    case FINISHED:
      return GifParseResult.FINISHED;
    default:
      // we should determine the state above...
      throw new Error("Invalid state");
    }
  }

  /**
   * The header and everything up to the first image descriptor must fit in one buffer; otherwise
   * the whole step is retried with more data.
   */
  private void parseHeader(ByteBuffer bb) throws BufferUnderflowException, IOException {
    bb.order(ByteOrder.LITTLE_ENDIAN);
    if (bb.get() == 'G' && bb.get() == 'I' && bb.get() == 'F') {
      if (bb.get() != '8') {
        throw new IOException("GIF header not found");
      }
      byte c = bb.get();
      if (c != '7' && c != '9') {
        throw new IOException("GIF header not found");
      }
      if (bb.get() != 'a') {
        throw new IOException("GIF header not found");
      }
    } else {
      throw new IOException("GIF header not found");
    }

    width = bb.getShort() & 0xffff;
    height = bb.getShort() & 0xffff;
    int flags = bb.get();
    bb.get(); // backgroundIndex
    bb.get(); // pixelAspectRatio
    // A table of 3 * 2^(n+1) bytes, where n is the low three bits of the flags; for n = 7 that is
    // 768 bytes.
    if ((flags & 0x80) != 0) {
      // Global color table
      bb.position(bb.position() + 3 * (1 << ((flags & 7) + 1)));
    }

    for (;;) {
      int b = bb.get();
      switch (b) {
      case INT_IMAGE:
        state = State.IMAGE_BEFORE_FLAGS;
        blockRemaining = 8;
        return;

      case INT_EXTENSION:
        parseExtension(bb);
        break;

      case 0: // some encoders add spurious NUL bytes between blocks, ignore
        break;

      case INT_TRAILER:
        // I'm not completely convinced it is an error to finish before
        // any images are found, but the right behaviour is certainly
        // undefined.
        throw new IOException("No image blocks found");

      default:
        throw new IOException("Unexpected block start byte " + b);
      }
    }
  }

  /**
   * Sub-blocks are read by their length byte until a zero length, so unknown extension types are
   * skipped whole.
   */
  private void parseExtension(ByteBuffer bb) {
    bb.order(ByteOrder.LITTLE_ENDIAN);
    // All extensions should pass unknown blocks.
    int type = bb.get() & 0xff;

    int blockIndex = 0;
    while (true) {
      int blockLength = bb.get() & 0xff;
      if (blockLength == 0) {
        break;
      }
      // The check covers the body only; the length byte of the next block, or the terminating
      // zero, can still underflow later and be retried.
      if (bb.remaining() < blockLength) {
        throw new BufferUnderflowException();
      }
      int blockEnd = bb.position() + blockLength;
      // Only a four-byte first block of a graphic control extension is read, taking the
      // little-endian delay after the packed byte.
      if (type == BT_GRAPHIC_CONTROL_EXTENSION && blockIndex == 0 && blockLength == 4) {
        bb.get(); // packed field
        int delayTime = bb.getShort() & 0xffff;
        if (delayTime > 0) {
          // Accumulate the delay in 1/100th sec units, with a minimum duration.
          pendingDelay = pendingDelay + Math.max(2, delayTime);
        }
      }
      bb.position(blockEnd);
      blockIndex++;
    }
  }

  /**
   * Skips image data by counting, which is why a block split across buffers needs no retry:
   * blockRemaining carries over to the next call.
   */
  private void parseImage(ByteBuffer bb) {
    assert state == State.IMAGE_BEFORE_FLAGS || state == State.IN_IMAGE_BLOCK;
    for (;;) {
      int skip = Math.min(bb.remaining(), blockRemaining);
      if (skip > 0) {
        blockRemaining = blockRemaining - skip;
        bb.position(bb.position() + skip);
      }
      if (!bb.hasRemaining()) {
        break;
      }

      switch (state) {
      case IMAGE_BEFORE_FLAGS: {
        int flags = bb.get();
        // One byte for the LZW minimum code size follows the flags, plus any local color table.
        blockRemaining = 1;
        if ((flags & 0x80) != 0) {
          // Local color table
          blockRemaining += 3 * (1 << 1 + (flags & 7));
        }
        state = State.IN_IMAGE_BLOCK;
        break;
      }

      case IN_IMAGE_BLOCK:
        // Each length byte gives the size of the next data block; a zero length ends the image.
        blockRemaining = bb.get() & 0xff;
        if (blockRemaining == 0) {
          state = State.AWAIT_IMAGE;
          return;
        }
        break;

      default:
        throw new Error("Invalid state in parseImage");
      }
    }
  }

  /**
   * Frames per second from the delays in hundredths of a second; with no frames, or a total that
   * is not positive, it is 10.
   */
  private double computeFps() {
    if (frames.isEmpty()) {
      return 10.0;
    }

    // NB delays are kept in 0.01s units, not ms.
    int totalFrameDuration;
    // frameDuration is one entry short, so the pending delay or, failing that, the last stored
    // duration supplies the missing one. With 3 frames, durations [5, 5] and no pending delay, the
    // total is 15 and the rate is 100 * 3 / 15 = 20.
    if (pendingDelay == 0) {
      totalFrameDuration = frameDuration.isEmpty() ? DEFAULT_DELAY : frameDuration.get(frameDuration.size() - 1);
    } else {
      totalFrameDuration = pendingDelay;
    }
    for (int i = 0; i < frameDuration.size(); i++) {
      totalFrameDuration = totalFrameDuration + frameDuration.get(i);
    }
    if (totalFrameDuration <= 0) {
      return 10.0;
    } else {
      return 100.0 * frames.size() / totalFrameDuration;
    }
  }
}
