/*
 * Buffers writes and passes them to the wrapped stream in chunks of exactly the drip size. A
 * shorter chunk goes out only when flush forces out the remainder; FilterOutputStream's close
 * calls that flush.
 */
package com.albenex.pss.util.io;

import com.albenex.pss.util.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that regularises writes to a fixed size.
 *
 */
public class DripFeedOutputStream extends FilterOutputStream {
	private static final Log LOG = Log.makeLog();
	
	private final byte[] dripBuffer;
	/**
	 * Bytes waiting in dripBuffer; this stays below its length between calls because a full buffer
	 * is sent at once.
	 */
	private int count;
	
  public DripFeedOutputStream(OutputStream os, int dripSize) {
    super(os);
    if (dripSize <= 0) {
      throw new IllegalArgumentException("Drip size <= 0");
    }
    dripBuffer = new byte[dripSize];
  }
	
	public int getDripSize() {
	  return dripBuffer.length;
	}
	
	@Override
	public synchronized void write(int b) throws IOException {
		dripBuffer[count++] = (byte) b;
		flushBuffer(false);
	}
	
	@Override
	public synchronized void write(byte b[], int off, int len) throws IOException {
	  while (len > 0) {
	    int capacity = dripBuffer.length - count;
	    if (capacity > len) {
	      capacity = len;
	    }
	    // With drip size 4, count 0 and len 10, two 4-byte chunks go out directly and 2 bytes
	    // wait; with count 1, 3 bytes first fill and send the buffer.
	    if (capacity == dripBuffer.length) {
	      // Send the buffer directly
	      out.write(b, off, capacity);
	    } else {
	      System.arraycopy(b, off, dripBuffer, count, capacity);
	      count += capacity;
	      flushBuffer(false);
	    }
      len -= capacity;
      off += capacity;
	  }
	}

	@Override
	public synchronized void flush() throws IOException {
	  flushBuffer(true);
	  out.flush();
	}
	
	@Override
	public String toString() {
	  return String.format("DripFeedOS [c=%d, size=%d]", count, getDripSize());
	}
	
	private synchronized void flushBuffer(boolean force) throws IOException {
		if (count > 0 
		    && (force || count ==  dripBuffer.length)) {
		  try {
		    LOG.trace("Flushing %d bytes", count);
		    out.write(dripBuffer, 0, count);
		  } finally {
		    // Reset even when the write throws, so those bytes are dropped, not retried.
		    count = 0;		    
		  }
		}
	}
	
}
