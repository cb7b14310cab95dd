package com.albenex.pss.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Convert bytes to lines as delimited by newline ('\n' or '\r') to string in UTF-8 encoding.
 */
public class Utf8LineBuffer
{
  /**
   * Called once for each completed line. The buffer is passed so the consumer can ask for the
   * line's start offset and whether it was truncated.
   */
  public interface Utf8LineConsumer
  {
    void processLine( Utf8LineBuffer utf8LineBuffer, String line );
  }
  private static final byte[] UTF8_BOM = { (byte)0xEF, (byte)0xBB, (byte)0xBF };

  private final int maxLineLength;
  private final Utf8LineConsumer consumer;

  private byte[] buffer;
  private int pos;
  private long byteOffset;

  private long lineStartByteOffset;
  private boolean bomCheck = true;
  private boolean skipLineFeed;
  private boolean lineTooLong;

  public Utf8LineBuffer( final int maxLineLength, final Utf8LineConsumer consumer )
  {
    this.maxLineLength = maxLineLength;
    this.consumer = consumer;
    // Starts with at most 256 bytes and doubles as needed, never beyond maxLineLength.
    buffer = new byte[Math.min( maxLineLength, 256 )];
  }

  /**
   * Add bytes to this buffer. The consumer is called for each completed line.
   */
  public void feed( final ByteBuffer bytes )
  {
    final int remaining = bytes.remaining();
    // Consumes all remaining bytes, advancing the buffer's position.
    for ( int i = 0; i < remaining; ++i )
      feed( bytes.get() );
  }

  public void feed( final byte[] data )
  {
    for ( int i = 0; i < data.length; ++i )
    {
      final byte b = data[i];
      feed( b );
    }
  }

  public void feed( final byte[] data, final int offset, final int length )
  {
    final int end = offset + length;

    for ( int i = offset; i < end; ++i )
      feed( data[i] );
  }

  public void feed( final byte b )
  {
    // A CR ends the line straight away. It sets skipLineFeed so that the LF in a CRLF pair doesn't
    // also produce an empty line.
    if ( b == 0xd ) // '\r'
    {
      doProcessLine( true );
      skipLineFeed = true;
    }

    else if ( b == 0xa ) // '\n'
    {
      if ( skipLineFeed )
        skipLineFeed = false;

      else
        doProcessLine( true );
    }

    else if ( b < 0x20 /*space*/ && b >= 0 )
    {
      skipLineFeed = false;

      // Filter ASCII control characters, but not high-order bytes that may be part of the UTF-8 encoding
    }

    else
    {
      skipLineFeed = false;

      // Bytes beyond maxLineLength are dropped; the line is delivered cut short and flagged as too
      // long.
      if ( pos < maxLineLength )
      {
        if ( pos == 0 )
          lineStartByteOffset = byteOffset;

        else if ( pos >= buffer.length )
          buffer = Arrays.copyOf( buffer, Math.min( maxLineLength, buffer.length << 1 ) );

        buffer[pos++] = b;
      }

      else
        lineTooLong = true;
    }

    ++byteOffset;
  }

  /**
   * Force the line buffer to be flushed. Similar to receiving a newline character.
   */
  public void flush()
  {
    doProcessLine( false );
  }

  public long getCurrentLineStartOffset()
  {
    return lineStartByteOffset;
  }

  public boolean getCurrentLineTruncated()
  {
    return lineTooLong;
  }

  private void doProcessLine( final boolean fed )
  {
    int start = 0;

    if ( pos == 0 )
      lineStartByteOffset = byteOffset;

    // The byte order mark is checked only on the first line. Its 3 bytes are stripped, and the
    // start offset moves forward by 3.
    if ( bomCheck && pos >= UTF8_BOM.length && Arrays.equals( buffer, 0, UTF8_BOM.length, UTF8_BOM, 0, UTF8_BOM.length ) )
    {
      start = UTF8_BOM.length;
      lineStartByteOffset += UTF8_BOM.length;
    }

    // A flush with nothing pending resets the state without calling the consumer. An empty line
    // ended by CR or LF is still delivered.
    if ( start == pos && !fed ) // ignore extraneous calls to flush
    {
      pos = 0;
      bomCheck = false;
      lineTooLong = false;
      return;
    }

    // If truncation cut a multi-byte character in half, decoding replaces it with U+FFFD.
    final String line = new String( buffer, start, pos - start, StandardCharsets.UTF_8 );
    pos = 0;
    bomCheck = false;
    consumer.processLine( this, line );
    // Cleared only after the consumer returns, so getCurrentLineTruncated is correct during the
    // callback.
    lineTooLong = false;
  }
}
