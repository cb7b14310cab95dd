package com.albenex.pss.util.mp4;

import com.coremedia.iso.BoxParser;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * The media data ("mdat") box as the project reads it: like mp4parser's MediaDataBox it leaves the
 * data in the source, but it tells where the data is (offset, header size, size), so that callers
 * can read it from the file themselves.
 */
public class PssMediaDataBox implements Box {

    public static final String TYPE = "mdat";

    private Container parent;
    private DataSource dataSource;
    private long offset;
    private long size;
    private int headerSize;

    @Override
    public Container getParent() {
        return parent;
    }

    @Override
    public void setParent(Container parent) {
        this.parent = parent;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /** The size of the whole box, header included. */
    @Override
    public long getSize() {
        return size;
    }

    /** Where the box (its header) starts in the source. */
    @Override
    public long getOffset() {
        return offset;
    }

    /** The size of the box header (8, or 16 with a 64-bit size); the data follows it. */
    public int getHeaderSize() {
        return headerSize;
    }

    @Override
    public void getBox(WritableByteChannel writableByteChannel) throws IOException {
        // Writes the whole box, header included, straight from the source, which must still be
        // open.
        dataSource.transferTo(offset, size, writableByteChannel);
    }

    @Override
    public void parse(DataSource dataSource, ByteBuffer header, long contentSize, BoxParser boxParser) throws IOException {
        this.dataSource = dataSource;
        // The header buffer holds just the header bytes: 8, or 16 with a 64-bit size.
        this.headerSize = header.remaining();
        // parse() is called with the source just past the header, so the box starts headerSize
        // bytes back.
        this.offset = dataSource.position() - headerSize;
        // E.g. 1000 bytes of content after an 8-byte header: size 1008.
        this.size = contentSize + headerSize;
        // Skips the content without reading it, so the data stays in the source and the next box
        // is read from right after it.
        dataSource.position(dataSource.position() + contentSize);
    }

    @Override
    public String toString() {
        return "PssMediaDataBox[offset=" + offset + ";size=" + size + "]";
    }
}
