/*
 * Splits bytes written to it into lines and keeps only the most recent ones, so toString gives a
 * log's tail. Bytes gather in a buffer until CR, LF, flush or close turn them into a String line.
 * A count of all lines, compared with those still kept, shows whether any were dropped.
 */
package com.albenex.pss.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.apache.commons.collections.buffer.CircularFifoBuffer;

/**
 * Captures the tail of a log from an OutputStream.
 *
 */
public class CaptureLogTailOutputStream extends OutputStream {
	private static final int DEFAULT_NUMBER_OF_LINES = 10000;
	private static final int INITIAL_SIZE = 128; 
	private static final int CR = 0x0d;
	private static final int LF = 0x0a;
	private static final String ELLIPSIS = "...\n";
	
	private final ByteArrayOutputStream buffer;
	private final Charset outputCharset;
	private final CircularFifoBuffer logLine;
	
	private int totalLinesProcessed = 0;
	byte lastReceivedByte;

  public CaptureLogTailOutputStream() {
    this(StandardCharsets.UTF_8, DEFAULT_NUMBER_OF_LINES);
  }

  public CaptureLogTailOutputStream(Charset outputCharset, int numberOfLines) {
    this.buffer = new ByteArrayOutputStream(INITIAL_SIZE);
    this.outputCharset = outputCharset;
    this.logLine = new CircularFifoBuffer(numberOfLines);
  }

  @Override
  public void write(int cc) throws IOException {
    byte c = (byte) cc;
    if (c == LF || c == CR) {
      // CR always ends a line, but LF ends one only after a non-EOL byte: "a\r\nb" and "a\n\nb"
      // both give lines a and b, while "a\r\rb" gives a, an empty line, then b.
      if (c == CR
          || (lastReceivedByte != CR && lastReceivedByte != LF)) {
        processBuffer();
      }
    } else {
      buffer.write(cc);
    }

    lastReceivedByte = c;
  }

  @Override
  public void flush() {
    // A pending partial line becomes a full line, so writing "ab", flushing, then writing "c\n"
    // gives the two lines ab and c.
    if (buffer.size() > 0) {
      processBuffer();
    }
  }

  @Override
  public void close() throws IOException {
    if (buffer.size() > 0) {
      processBuffer();
    }
    super.close();
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    int offset = off;
	int blockStartOffset = offset;
	int remaining = len;
	while (remaining > 0) {
	  // Collect characters up to EOL
	  while (remaining > 0
	      && b[offset] != LF 
	      && b[offset] != CR) {
	    offset++;
	    remaining--;
	  }
	  int blockLength = offset - blockStartOffset;
	  if (blockLength > 0) {
	    buffer.write(b, blockStartOffset, blockLength);
	    // Without this reset, an LF left over from an earlier call would make the next LF in this
	    // array be ignored.
	    lastReceivedByte = 0;
	  }
	  // Collect up remaining EOL characters.
	  while (remaining > 0
	      && (b[offset] == LF
	          || b[offset] == CR)) {
	    write(b[offset]);
	    offset++;
	    remaining--;
	  }
	  blockStartOffset = offset;
	}		
  }

  protected void processBuffer() {
    String line;
    if (outputCharset == null) {
      line = buffer.toString();
    } else {
      line = buffer.toString(outputCharset);
    }
    logLine.add(line);
    totalLinesProcessed++;
    buffer.reset();
  }

  public boolean isLogTruncated() {
    // With room for 3 lines and 5 processed, size is 3, so the log counts as truncated.
    return totalLinesProcessed > logLine.size();
  }

  @Override
  public String toString() {
    return isLogTruncated() ? (ELLIPSIS + convertBufferToString()) : convertBufferToString();
  }

  public byte[] toByteArray() {
    return toString().getBytes();
  }

  private String convertBufferToString() {
    // Lines are joined with LF and have no trailing LF; the original terminators were never
    // stored.
    return logLine.stream().collect(Collectors.joining("\n")).toString();
  }


}
