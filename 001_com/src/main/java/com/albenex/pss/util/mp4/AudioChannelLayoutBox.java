/*
 * Reads and writes the "chan" full box, which holds a layout tag, a channel bitmap, a description
 * count and any trailing description bytes, all as unsigned 32-bit values apart from the raw tail.
 * The getters parse lazily on first use. setNumChannels overwrites the fields so the box can be
 * built from scratch instead of parsed.
 */
package com.albenex.pss.util.mp4;

import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.googlecode.mp4parser.AbstractFullBox;

import java.nio.ByteBuffer;

/**
 * This box tells media players how the audio channels map onto speakers
 * (a single centre channel for mono, front left/right for stereo).
 */
public class AudioChannelLayoutBox extends AbstractFullBox {
    public static final String TYPE = "chan";

    /**
     * Unsigned 32-bit values held in longs so that values up to 2^32-1 stay positive.
     */
    private long channelLayoutTag, channelBitmap, channelDescriptionCount;
    private byte[] channelDescriptions;

    public AudioChannelLayoutBox() {
        super(TYPE);
    }

    @Override
    protected long getContentSize() {
        // 16 is 4 bytes of version and flags plus three 4-byte fields.
        return 16 + (channelDescriptions == null ? 0: channelDescriptions.length);
    }


    public void setNumChannels(int channelCount) {
        channelLayoutTag = 1L<<16; // Layout given by the channel bitmap
        if (channelCount == 1) {
            channelBitmap = 1L<<2; // Centre speaker only
        } else {
            // Bits 0 and 1 set gives bitmap 3. Any count other than 1, including 0, gets this
            // layout.
            channelBitmap = (1L<<0) + (1L<<1);
            // Channel 0 = FrontLeft
            // Channel 1 = FrontRight
        }
        // Dropping the descriptions shrinks the content to 16 bytes, matching getContentSize.
        channelDescriptionCount = 0;
        channelDescriptions = null;
    }

    public long getChannelLayoutTag() {
        if (!isParsed()) {
            parseDetails();
        }
        return channelLayoutTag;
    }

    public long getChannelBitmap() {
        if (!isParsed()) {
            parseDetails();
        }
        return channelBitmap;
    }

    @Override
    public void _parseDetails(ByteBuffer content) {
        parseVersionAndFlags(content);
        channelLayoutTag = IsoTypeReader.readUInt32(content);
        channelBitmap = IsoTypeReader.readUInt32(content);
        channelDescriptionCount = IsoTypeReader.readUInt32(content);
        // Trailing bytes are kept raw so that getContent writes them back exactly.
        if (content.remaining() > 0) {
            channelDescriptions = new byte[content.remaining()];
            content.get(channelDescriptions);
        }
    }

    @Override
    protected void getContent(ByteBuffer byteBuffer) {
        writeVersionAndFlags(byteBuffer);
        IsoTypeWriter.writeUInt32(byteBuffer, channelLayoutTag);
        IsoTypeWriter.writeUInt32(byteBuffer, channelBitmap);
        IsoTypeWriter.writeUInt32(byteBuffer, channelDescriptionCount);
        if (channelDescriptions != null) {
            byteBuffer.put(channelDescriptions);
        }
    }

    @Override
    public String toString() {
        // Calling the getters makes sure the box is parsed before printing.
        return "AudioChannelLayoutBox[tag=" + getChannelLayoutTag()
                + ";bitmap=" + getChannelBitmap() + "]";
    }

}
