/*
 * Holds a sample dependency box as raw bytes, one per sample after version and flags, and answers
 * whether a given sample is disposable.
 */
package com.albenex.pss.util.mp4;

import com.googlecode.mp4parser.AbstractFullBox;

import java.nio.ByteBuffer;

public class MySampleDependencyTypeBox extends AbstractFullBox {
    public static final String TYPE = "sdtp";

    private byte[] entries;

    public MySampleDependencyTypeBox() {
	super(TYPE);
    }

    protected long getContentSize() {
	return 4 + entries.length;
    }

    protected void getContent(ByteBuffer byteBuffer) {
	writeVersionAndFlags(byteBuffer);
	byteBuffer.put(entries);
    }

    public void _parseDetails(ByteBuffer content) {
	parseVersionAndFlags(content);
	entries = new byte[content.remaining()];
	content.get(entries);
    }

    public boolean isDisposable(int sample) {
	if (!isParsed()) {
	    parseDetails();
	}
	// Disposable means bits 3-2 of the sample's byte equal 2, so 0x08 and 0x48 pass while 0x04
	// fails. Any index outside the table gives false.
	return sample >= 0 && sample < entries.length && (entries[sample] & 0xc) == 8;
    }

    @Override
    public String toString() {
	if (!isParsed()) {
	    parseDetails();
	}
	return "MySampleDependencyTypeBox[entryCount=" + entries.length + "]";
    }

}
