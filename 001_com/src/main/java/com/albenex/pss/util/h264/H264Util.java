/*
 * Static helpers for H.264 streams: converting between length-prefixed (MP4) and start-code (Annex
 * B) NAL framing over Netty ByteBuf and NIO ByteBuffer, splitting Annex B data into NAL payloads,
 * spotting IDR frames, and turning profile and level values and avc1 codec strings into text or
 * numbers. The remaining methods go through H264ExtraData to decode an H264Sps and read frame size
 * and pixel format from it. When the SPS cannot be decoded they fall back to a default value or
 * leave fields null. No method keeps state between calls.
 */
package com.albenex.pss.util.h264;

import com.albenex.codecserver.ColourRange;
import com.albenex.codecserver.PixelFormat;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.codec.PixelFormatAndRange;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class H264Util {

    private static final Log LOG = Log.makeLog();
    /**
     * Convert AVC1/MP4 formatted H264 buffer to AnnexB format.  Useful to
     * convert MP4 formatted bitstream to something that can be streamed to browser or to feed ffmpeg.
     *
     * @param buffer Input AVC1/MP4 formatted H264 buffer.  Buffer is assumed to be valid, i.e. it is made of valid MP4
     * H264 NAL and starts with a MP4 formatted NAL.
     * @return AnnexB formatted H264 buffer, i.e with NALs separated by AnnexB header
     */
    public static ByteBuf toAnnexB(ByteBuf buffer)
    {
        // Each iteration reads a 4-byte big-endian length and emits the shared start code followed
        // by a slice of that many bytes, so NAL bytes are not copied and the input's reader index
        // ends after the last complete NAL; fewer than 4 trailing bytes stay unread. Both parts
        // are retained so the composite holds its own reference, and a length beyond the readable
        // bytes makes readSlice throw.
        List<ByteBuf> buffers=new ArrayList<>();
        while(buffer.isReadable(4))
        {
            int lengthCode = buffer.readInt();
            buffers.add(H264Constants.START_CODE_PREFIX.retain());
            buffers.add(buffer.readSlice(lengthCode).retain());
        }
        return Unpooled.wrappedBuffer(buffers.toArray(new ByteBuf[buffers.size()]));
    }

    /**
     * Inserts a 4-byte big-endian length before each NAL in the given list, which must be mutable
     * and is left holding the prefixes. Walking from the end means an insertion never shifts an
     * element not yet visited: [A,B] becomes [A,lenB,B], then [lenA,A,lenB,B]. The NAL buffers are
     * wrapped, not copied, and their positions are not moved.
     */
    public static ByteBuf toLengthCodedBuffer(List<ByteBuffer> nals)
    {
        for(int i=nals.size()-1;i>=0;i--) {
            ByteBuffer len = ByteBuffer.allocate(4);
            len.order(ByteOrder.BIG_ENDIAN);
            len.putInt(nals.get(i).remaining());
            len.flip();
            nals.add(i, len);
        }

        return Unpooled.wrappedBuffer(nals.toArray(new ByteBuffer[nals.size()]));
    }

    /**
     * Copies every NAL into one new heap buffer behind its 4-byte big-endian length. put()
     * consumes each input, leaving its position at its limit, and the result is flipped ready for
     * reading.
     */
    public static ByteBuffer toLengthCodedByteBuffer(List<ByteBuffer> nals)
    {
        int size=0;
        for(ByteBuffer bb:nals) {
            size+=4+bb.remaining();
        }

        ByteBuffer result=ByteBuffer.allocate(size);
        for(ByteBuffer bb:nals) {
            result.putInt(bb.remaining());
            result.put(bb);
        }

        result.flip();
        return result;
    }

    /**
     * Only four profile numbers have names. Bit 0 of constraints selects Constrained Baseline for
     * profile 66, and any other profile gives "Unknown " plus the number.
     */
    public static String profileToString(int profile, int constraints)
    {
        boolean constrained = (constraints & 1) != 0;

        switch(profile)
        {
            case 66:
                return constrained ? "Constrained Baseline" : "Baseline";
            case 77:
                return "Main";
            case 88:
                return "Extended";
            case 100:
                return "High";
        }

        return "Unknown " + profile;
    }

    public static String levelToString(int level, int constraints)
    {
        boolean level1bConstraint = (constraints & 4) != 0;

        // Level 10 with bit 2 of constraints set is level 1b; otherwise the two decimal digits
        // become major.minor, so 31 gives "3.1".
        if(level==10 && level1bConstraint)
        {
            return "1b";
        }

        return (level/10) + "." + (level%10);
    }

    public static String profileLevelToString(int profileLevel)
    {
        int profile = (profileLevel>>16) & 0xff;
        int constraints = (profileLevel>>8) & 0xff;
        int level = profileLevel & 0xff;

        return String.format("H.264 %s@%s", profileToString(profile, constraints), levelToString(level, constraints));
    }

    public static boolean isH264CodecString(String codecString)
    {
        // The length check fixes where the two-digit fields sit, which codecStringToProfile and
        // codecStringToLevel rely on.
        return !StringUtil.isEmpty(codecString) &&
                codecString.length()==H264Constants.CODEC_STRING_LENGTH &&
                codecString.startsWith("avc1.") &&
                StringUtil.isHex(codecString.substring("avc1.".length()));
    }

    /**
     * Parses the two hex digits after "avc1.", so "avc1.64001f" gives 100; a string that has not
     * passed isH264CodecString can make substring or parseInt throw.
     */
    public static int codecStringToProfile(String clientCodecString)
    {
        int start = "avc1.".length();
        return Integer.parseInt(clientCodecString.substring(start, start+2), 16);
    }

    public static int codecStringToLevel(String clientCodecString)
    {
        // Skips the profile and constraint digits, so "avc1.64001f" gives 0x1f, that is 31.
        int start = "avc1.".length()+4;
        return Integer.parseInt(clientCodecString.substring(start, start+2), 16);
    }

    /**
     * Integer.toHexString writes lowercase digits with no leading zeros.
     */
    public static String getCodecString(H264ExtraData ed) {
        return "avc1."+Integer.toHexString(ed.getProfileLevel());
    }

    /**
     * Returns null when the bytes cannot be parsed as extra data or give a zero profile and level.
     */
    public static String getCodecString(byte[] codecDataBytes) {

        H264ExtraData codecData=H264ExtraData.fromCodecExtraData(codecDataBytes);
        if(codecData==null) {
            return null;
        }
        int profileLevel=codecData.getProfileLevel();
        return profileLevel==0?null:"avc1."+Integer.toHexString(profileLevel);
    }

    /**
     * Leaves data just past a 0x01 that follows at least two zero bytes, i.e. after a 3- or 4-byte
     * start code, or at the limit when none is found; a 0x01 after fewer zeros falls through and
     * resets the count.
     */
    private static void avcFindStartCode(ByteBuffer data)
    {
        int zeroCount=0;
        while(data.remaining()>0) {

            switch(data.get())
            {
                case 0:
                    zeroCount++;
                    break;
                case 1:
                    if (zeroCount>=2)
                    {
                        return;
                    }
                // intentionally no break;
                default:
                    zeroCount = 0;
            }
        }
    }

    public static List<ByteBuffer> parseAnnexBNalUnits(ByteBuffer data) {

        // Works on a slice so the caller's position is untouched, and the returned NALs are slices
        // sharing its bytes. Bytes before the first start code are dropped, and input with no
        // start code gives an empty list.
        data = data.slice();
        int limit = data.limit();
        List<ByteBuffer> result = new ArrayList<>();

        avcFindStartCode(data);
        while(data.remaining()!=0){
            int start = data.position();
            avcFindStartCode(data);
            int nextNalStart = data.position();
            // When another start code was found the position sits just past its 0x01. Example: 00
            // 00 01 65 AA 00 00 01 41 yields 65 AA and then 41. The last NAL runs to the limit
            // untrimmed.
            if (data.position() < data.limit()) {
                // step back over the start code and any trailing zero bytes
                do {
                    data.position(data.position()-1);
                } while(data.position()>start && data.get(data.position()-1) == 0);
            }

            // The limit is narrowed only for slice() and then restored, and the position jumps to
            // the next NAL's first byte.
            data.limit(data.position());
            data.position(start);
            result.add(data.slice());
            data.limit(limit);
            data.position(nextNalStart);
        }

        return result;
    }

    public static List<ByteBuffer> parseAnnexBNalUnitsOrSingleNalUnit(ByteBuffer data) {

        // Anything not starting with 00 00 01 or 00 00 00 01 is returned whole, as the only
        // element of an immutable list.
        if(data.remaining()<4 ||
                data.get(data.position())!=0 ||
                data.get(data.position()+1)!=0 ||
                (data.get(data.position()+2)!=0 || data.get(data.position()+3)!=1) && data.get(data.position()+2)!=1 ) // 000001 or 00000001 ?
        {
            return List.of(data);
        }

        return parseAnnexBNalUnits(data.slice());
    }

    /**
     * Walks length-prefixed NALs with absolute reads, so the reader index does not move. The byte
     * after each 4-byte length is the NAL header, whose low 5 bits give the type. The first slice
     * decides the result, other NAL types are skipped by their length, and a buffer with no slice
     * gives false.
     */
    public static boolean isIframe(ByteBuf frame) {
        int pos = frame.readerIndex();
        // At least 6 bytes must remain from pos: the length, the header and one more.
        while(pos + 5 < frame.writerIndex()) {
            int ntype = frame.getUnsignedByte(pos + 4) & 0x1f;
            if(ntype == 5) { // IDR slice
                return true;
            }

            if(ntype == 1) { // non-IDR slice
                return false;
            }

            int lengthCode = frame.getInt(pos);
            pos += lengthCode + 4;
        }
        return false;
    }

    /**
     * Same walk as the ByteBuf version, from position to limit, leaving the position unchanged.
     */
    public static boolean isIframe(ByteBuffer frame) {
        int pos = frame.position();
        while(pos + 5 < frame.limit()) {
            int ntype = frame.get(pos + 4) & 0x1f;
            if(ntype == 5) { // IDR slice
                return true;
            }

            if(ntype == 1) { // non-IDR slice
                return false;
            }

            int lengthCode = frame.getInt(pos);
            pos += lengthCode + 4;
        }
        return false;
    }

    /**
     * Any failure along the way ends in YUVJ420P with JPEG range, including missing or undecodable
     * extra data, an IOException and a luma depth other than 8.
     */
    public static PixelFormatAndRange computePixelFormat(byte[] extraData) {

        H264ExtraData ed=H264ExtraData.fromCodecExtraData(extraData);
        if(ed!=null) {
            try {
                H264Sps sps = ed.decodeSps();
                if (sps != null) {
                    PixelFormatAndRange pf = sps.computePixelFormat();
                    if (pf != null)
                        return pf;
                }
            } catch (IOException ignored) {
            }
        }
        return new PixelFormatAndRange(PixelFormat.YUVJ420P, ColourRange.JPEG); // good enough
    }

    /**
     * Uses the SPS size only when both sides are positive; otherwise, and on any decode failure,
     * returns defaultSize.
     */
    public static Dimension computeDimension(byte[] extraData, Dimension defaultSize) {
        H264ExtraData ed=H264ExtraData.fromCodecExtraData(extraData);
        if(ed!=null) {
            try {
                H264Sps sps = ed.decodeSps();
                if (sps != null && sps.frameWidth>0 && sps.frameHeight>0)
                    return new Dimension(sps.frameWidth, sps.frameHeight);
            } catch (IOException ignored) {
            }
        }
        return defaultSize;
    }

    /**
     * An undecodable SPS is logged and leaves frame size and pixel format null, while the raw
     * extra data bytes are still passed on; a null extraData leaves all three null. A fixed 25.0
     * is passed for every stream.
     */
    public static VideoStreamMetadata extraDataToVideoMetadata(H264ExtraData extraData, VideoDar dar) {
        Dimension frameSize=null;
        byte[] extraDataBytes=null;
        PixelFormatAndRange pf=null;
        if(extraData!=null) {
            try {
                H264Sps sps = extraData.decodeSps();
                if(sps==null) {
                    LOG.info("Cannot decode H264 extra data SPS");
                }
                else {
                    frameSize = new Dimension(sps.frameWidth, sps.frameHeight);
                    pf = sps.computePixelFormat();
                }
            } catch (IOException e) {
                LOG.error(e, "Error decoding Rtsp H264 SPS");
            }

            extraDataBytes=extraData.toExtraData();
        }
        VideoStreamMetadata vsm = new VideoStreamMetadata(Codec.H264, frameSize, dar, 25.0, extraDataBytes);
        if(pf!=null)
            vsm.setPixelFormat(pf.pixelFormat, pf.range);
        return vsm;
    }
}
