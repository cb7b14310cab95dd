package com.albenex.pss.util.mp4;

import com.coremedia.iso.IsoTypeWriter;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfig;

import java.nio.ByteBuffer;

/**
 * ExtraDataAudioSpecificConfig is an implementation of an
 * MPEG 4 Part 3 AudioSpecificConfig which does not have a
 * specific implementation. It will copy the extra metadata
 * directly to the output.
 */
public class ExtraDataAudioSpecificConfig extends AudioSpecificConfig {
    private byte[] extraData;

    public ExtraDataAudioSpecificConfig(byte[] extraData) {
        this.extraData = extraData;
    }

    public int getSize() {
        // One tag byte and one length byte precede the data.
        return extraData.length + 2;
    }

    @Override
    public ByteBuffer serialize() {
        ByteBuffer bb = ByteBuffer.allocate(extraData.length + 2);
        bb.put((byte) 5);
        // The length is written as one unsigned byte, so extra data is expected to be at most 255
        // bytes.
        IsoTypeWriter.writeUInt8(bb, extraData.length);
        bb.put(extraData);
        bb.flip();
        return bb;
    }
}
