package com.albenex.pss.manager.util;

import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/// Class doing the understanding of the contents of an avi file.
/// This is a small parser on demand so data not of interest will be skipped.
/// In order to "undestand" an avi file the relevant parts are encoded in java
/// classes and this class contains the logic for parsing those and making
/// instances of the relevant parts.
public class AviParser {

    private static final Charset asciiCharset = StandardCharsets.US_ASCII;
    private static Log LOG = Log.makeLog();


    public static final int WAVE_FORMAT_ADPCM = 0x0002;


public enum TrackType{
    VIDEO,
    AUDIO,
    OTHER;
}


// Reads the RIFF header and the size of the first LIST (hdrl) section.
public int probeForHdrlSize(ByteBuffer avi)throws AviFormatException {
    // 20 bytes cover "RIFF", its size, "AVI ", "LIST" and the list size.
    if(avi.remaining() < 20) {
        throw new AviFormatException("Cannot possibly know hdrl length given a buffer of less than 20 bytes");
    }

    readExpectedFourCCOrDie(avi, "RIFF", "Avi file should start with RIFF");
    // RIFF size, not needed here
    readDwordAsInt(avi);

    readExpectedFourCCOrDie(avi, "AVI ", "RIFF type should be 'AVI '");
    readExpectedFourCCOrDie(avi, "LIST", "First object should be a list");
    // The returned size includes the 4-byte "hdrl" type that follows.
    return readDwordAsInt(avi);
}


@SuppressWarnings("unused")
public Hdrl parseHeader(ByteBuffer avi)throws AviFormatException{

    Hdrl hdrl = new Hdrl();

    final int hdrlsize = probeForHdrlSize(avi);
    // Any bytes read past the end of the buffer raise BufferUnderflowException, not
    // AviFormatException.
    if (hdrlsize > avi.remaining()) {
        // A short buffer is tolerated; parsing proceeds with what is available.
    }

    readExpectedFourCCOrDie(avi, "hdrl", "First list should be of type hdrl");

    // The chunk size is ignored; avih is read as exactly 14 dwords (56 bytes).
    readExpectedFourCCOrDie(avi, "avih", "First chunk of hdrl must be avih");
    // avih chunk size, not needed here
    readDwordAsInt(avi);

    hdrl.avih = parseAvih(avi);

    // dwStreams decides how many strl lists are read. They are read back to back, straight after
    // avih.
    for(int i = 0; i < hdrl.avih.dwStreams; i++) {
        hdrl.strls.add(parseStrl(avi));
    }

    return hdrl;
}


private Avih parseAvih(ByteBuffer avi) {
    Avih avih = new Avih();

    avih.dwMicroSecPerFrame    = readDwordAsInt(avi);
    avih.dwMaxBytesPerSec      = readDwordAsInt(avi);
    avih.dwPaddingGranularity  = readDwordAsInt(avi);
    avih.dwFlags               = readDwordAsInt(avi);
    avih.dwTotalFrames         = readDwordAsInt(avi);
    avih.dwInitialFrames       = readDwordAsInt(avi);
    avih.dwStreams             = readDwordAsInt(avi);
    avih.dwSuggestedBufferSize = readDwordAsInt(avi);
    avih.dwWidth               = readDwordAsInt(avi);
    avih.dwHeight              = readDwordAsInt(avi);

    for (int i = 0; i < avih.reserved.length; i++) {
        avih.reserved[i] = readDwordAsInt(avi);
    }

    return avih;
}


private Strl parseStrl(ByteBuffer avi) throws AviFormatException{
    Strl strl = new Strl();

    readExpectedFourCCOrDie(avi, "LIST", "Error parsing strl");
    final int strlSize = readDwordAsInt(avi);
    readExpectedFourCCOrDie(avi, "strl", "parseStrl expects strl as list type");

    // strlSize counts the 4-byte "strl" list type already read, hence the -4. A size of 0x100 ends
    // 0xFC bytes after the current position.
    final int maxPos = avi.position() + strlSize - 4;
    boolean indxParsed = false;
    TrackType trackType = null;

    String chunkName = null;
    int chunkSize = 0;
    while(avi.position() < maxPos) {
        chunkName = readFourCC(avi);
        chunkSize = readDwordAsInt(avi);
        // Dwords of 0x80000000 or more read as negative ints. They are rejected here so the
        // position never moves backwards.
        if(chunkSize < 0) {
            throw new AviFormatException("Invalid size for chunk " + chunkName + ": " + chunkSize);
        }
        // RIFF chunks are padded to an even length, so an odd size skips one more byte: a size of
        // 7 ends 8 bytes after the data start.
        final int chunkEndPosition = avi.position() + chunkSize + (chunkSize & 1);
        switch(chunkName){
        case "strh":
            strl.strh = parseStrh(avi, chunkSize);
            trackType = strl.strh.getTrackType();
            break;
        case "strf":
            // The strf layout depends on the track type from strh, so strh must come before strf
            // and indx in the list.
            if(trackType == null) {
                throw new AviFormatException("Got to stf before seeing a strh atom that tells us how to interpret this chunk");
            }
            if(trackType == TrackType.OTHER) {
                // TODO: Are other track types safe to ignore?
                break;
            }
            strl.strf = parseStrf(avi, chunkSize, trackType);
            break;
        case "indx":
            if(trackType == null) {
                throw new AviFormatException("Got to indx before seeing a strh atom that tells us what track type this index is for");
            }
            // For OTHER tracks the indx is counted as found but not parsed, so strl.indx stays
            // null.
            if(trackType != TrackType.OTHER) {
                strl.indx = parseIndx(avi, chunkSize, trackType);
            }
            indxParsed = true;
            break;
        case "strd":
        case "strn":
            // strd, Stream data: This contains information mainly used by drivers. The length and content is codec-specific.
            // strn, Stream name a name for the stream
            // Do nothing, these are optional pieces of info we don't care about.
            break;
        case "JUNK":
            // TODO: Are these safe to ignore?
        default:
            break;
        }
        // Seeking to the computed end after every chunk keeps the loop aligned, however many bytes
        // the chunk parser read. Skipped chunks and the extra strh bytes are passed over this way.
        avi.position(chunkEndPosition);
    }

    // Every strl must carry an indx super index, or the whole header parse fails.
    if(!indxParsed) {
        throw new AviFormatException("Didn't find indx inside strl");
    }

    return strl;
}


private Strh parseStrh(ByteBuffer avi, int chunkSize) {
    Strh strh = new Strh();

    strh.fccType               = readFourCC(avi);
    strh.fccHandler            = readFourCC(avi);
    strh.dwFlags               = readDwordAsInt(avi);
    strh.wPriority             = readWordAsInt(avi);
    strh.wLanguage             = readWordAsInt(avi);
    strh.dwInitialFrames       = readDwordAsInt(avi);
    strh.dwScale               = readDwordAsInt(avi);
    strh.dwRate                = readDwordAsInt(avi);
    strh.dwStart               = readDwordAsInt(avi);
    strh.dwLength              = readDwordAsInt(avi);
    strh.dwSuggestedBufferSize = readDwordAsInt(avi);
    strh.dwQuality             = readDwordAsInt(avi);
    strh.dwSampleSize          = readDwordAsInt(avi);
    for(int i = 0; i < strh.rect.length; i++) {
        // TODO: not sure this little endian logic is correct.
        strh.rect[i]           = readWordAsInt(avi);
    }

    return strh;
}


/*
 * From an entry in the super index we can know what chunk name to expect
 * to find the ix object from.
 */
public Ix parseIx(ByteBuffer avi, Indx indx) throws AviFormatException {
    Ix ix = new Ix();

    int trackNum;
    try {
        // The first two characters of the chunk id are the decimal stream number: "01wb" gives 1,
        // so the expected chunk is "ix01".
        trackNum = Integer.parseInt(indx.dwChunkId.substring(0, 2));
    } catch (NumberFormatException nfe) {
        throw new AviFormatException("dwChunkId was not valid: " + indx.dwChunkId);
    }
    final String expectedFourcc = String.format("ix%02d", trackNum);

    readExpectedFourCCOrDie(avi, expectedFourcc, "Super index entry should point to chunk named " + expectedFourcc);
    // ix chunk size, not needed here
    readDwordAsInt(avi);

    ix.wLongsPerEntry = readWordAsInt(avi);
    ix.bIndexSubType  = readByteAsInt(avi);
    ix.bIndexType     = readByteAsInt(avi);
    ix.nEntriesInUse  = readDwordAsInt(avi);

    // The ix chunk repeats the chunk id of the super index. It is only checked and is not stored
    // in ix.dwChunkId.
    readExpectedFourCCOrDie(avi, indx.dwChunkId, "Super index entry chunk id didnt match ix chunk id");
    ix.qwBaseOffset   = readQwordAsLong(avi);
    ix.dwReserved3    = readDwordAsInt(avi);

    // Each entry is 8 bytes (offset, size). A negative count reads no entries.
    for(int i = 0; i < ix.nEntriesInUse; i++) {
        Ix.Entry e = new Ix.Entry();
        e.dwOffset = readDwordAsInt(avi);
        e.dwSize   = readDwordAsInt(avi);
        ix.entries.add(e);
    }

    return ix;
}


private AudioStrf parseStrfAudio(ByteBuffer avi, int chunkSize) throws AviFormatException {
    AudioStrf strf = new AudioStrf();

    strf.wFormatTag      = readWordAsInt(avi);
    strf.nChannels       = readWordAsInt(avi);
    strf.nSamplesPerSec  = readDwordAsInt(avi);
    strf.nAvgBytesPerSec = readDwordAsInt(avi);
    strf.nBlockAlign     = readWordAsInt(avi);
    strf.wBitsPerSample  = readWordAsInt(avi);
    strf.cbSize          = readWordAsInt(avi);

    // cbSize extra format bytes are skipped. The caller also repositions to the chunk end.
    if(strf.cbSize > 0) {
        avi.position(avi.position() + strf.cbSize);
    }

    return strf;
}


private VideoStrf parseStrfVideo(ByteBuffer avi, int chunkSize) {
    // TODO: Do we have to deal with switching the height sign?
    //       Some encoders write a negative height.

    VideoStrf strf = new VideoStrf();

    strf.biSize              = readDwordAsInt(avi);
    strf.biWidth             = readDwordAsInt(avi);
    strf.biHeight            = readDwordAsInt(avi);
    strf.biPlanes            = readWordAsInt(avi);
    strf.biBitCount          = readWordAsInt(avi);
    strf.biCompression       = readDwordAsInt(avi);
    strf.biSizeImage         = readDwordAsInt(avi);
    strf.biXPelsPerMeter     = readDwordAsInt(avi);
    strf.biYPelsPerMeter     = readDwordAsInt(avi);
    strf.biClrUsed           = readDwordAsInt(avi);
    strf.biClrImportant      = readDwordAsInt(avi);

    return strf;
}


private Strf parseStrf(ByteBuffer avi, int chunkSize, TrackType trackType) throws AviFormatException {
    switch(trackType) {
    case VIDEO:
        return parseStrfVideo(avi, chunkSize);
    case AUDIO:
        return parseStrfAudio(avi, chunkSize);
    case OTHER:
    default:
        throw new AviFormatException("Don't know have to parse strf for track type " + trackType);
    }
}


private Indx parseIndx(ByteBuffer avi, int chunkSize, TrackType trackType) throws AviFormatException {
    Indx indx = new Indx();

    indx.wLongsPerEntry = readWordAsInt(avi);
    indx.bIndexSubType = readByteAsInt(avi);
    indx.bIndexType = readByteAsInt(avi);
    indx.nEntriesInUse = readDwordAsInt(avi);

    indx.dwChunkId = readFourCC(avi);
    for(int i = 0; i < 3; i++) {
        indx.dwReserved[i] = readDwordAsInt(avi);
    }

    for(int i = 0; i < indx.nEntriesInUse; i++) {
        Indx.Entry e = new Indx.Entry();
        e.qwOffset   = readQwordAsLong(avi);
        e.dwSize     = readDwordAsInt(avi);
        e.dwDuration = readDwordAsInt(avi);
        indx.entries.add(e);
    }

    return indx;
}


private static void readExpectedFourCCOrDie(ByteBuffer avi, String expected, String errorMessage) throws AviFormatException {
    String read = readFourCC(avi);
    if(!read.equals(expected)) {
        throw new AviFormatException(errorMessage + "; expected=" + expected + ", actual=" + read);
    }
}


private static String readFourCC(ByteBuffer avi) {
    byte[] fourcc = new byte[4];
    avi.get(fourcc);
    // Bytes outside US-ASCII decode to a replacement character, so such a fourcc never equals an
    // expected name.
    return new String(fourcc, asciiCharset);
}


/**
 * A byte of 0xFF gives -1.
 */
private static int readByteAsInt(ByteBuffer avi) {
    // sign extend result
    return avi.get();
}


private static int readWordAsInt(ByteBuffer avi) {
    byte[] word = new byte[2];
    avi.get(word);
    // The value is little-endian and unsigned: bytes 0x34 0x12 give 0x1234, always in 0..65535.
    return ((word[1] & 0xFF) << 8) | (word[0] & 0xFF);
}


private static int readDwordAsInt(ByteBuffer avi) {
    byte[] dword = new byte[4];
    avi.get(dword);
    // The value is little-endian. Values of 2^31 or more come out negative.
    return ((dword[3] & 0xFF) << 24) | ((dword[2] & 0xFF) << 16) | ((dword[1] & 0xFF) << 8) | (dword[0] & 0xFF);
}


private static long readQwordAsLong(ByteBuffer avi) {
    // The low dword comes first. The masks stop sign extension: low 0xFFFFFFFF and high 1 give
    // 0x1_FFFFFFFF.
    return (readDwordAsInt(avi) & 0xFFFFFFFFL) |
           ((readDwordAsInt(avi) & 0xFFFFFFFFL) << 32);
}


//
//==== File structures for parsed avi sections follow.


/*
 * As data is read in from the source file all pieces have their own class
 * here.
 * TODO: Not sure having the objects contain more logic would be undesirable
 *       at this stage.
 */

// The class Hdrl is a container section for structures specific for the file
public static class Hdrl{
    // The hdrl header section starts with an avih header,
    public Avih avih;
    // then followed by strl sections
    public List<Strl> strls = new ArrayList<>();
}


// Main avi header
public static class Avih{
    public int dwMicroSecPerFrame;    // frame display rate (or 0L),
    public int dwMaxBytesPerSec;      // max. transfer rate
    public int dwPaddingGranularity;  // pad to multiples of this size; normally 2K.
    public int dwFlags;               // the ever-present flags
    public int dwTotalFrames;         // # frames in file
    public int dwInitialFrames;
    public int dwStreams;
    public int dwSuggestedBufferSize;
    public int dwWidth;
    public int dwHeight;

    public int[] reserved = new int[4];
}


public static class Strl{
    public Strh strh;
    public Strf strf;
    // indx is required; parsing fails without it
    public Indx indx;
}



// Stream header
public static class Strh{
    public String fccType;
    public String fccHandler;
    public int dwFlags;
    public int wPriority;
    public int wLanguage;
    public int dwInitialFrames;
    public int dwScale; // THIS IS DIVIDED BY dwRate, AKA what we'd call timeBase, (time resolution of sample/frames is 1/rate)
    public int dwRate;
    public int dwStart;
    public int dwLength; // This is in units of dwScale so if TimeBase = (dwScale / dwRate) then this must be multiplied by TimeBase to become the stream duration.
    // How much memory to allocate for buffering the current stream is a rough guideline.
    public int dwSuggestedBufferSize;
    public int dwQuality;
    public int dwSampleSize;
    public int[] rect = new int[4];

    /**
     * The match is exact and case-sensitive. Any other fccType is OTHER.
     */
    public TrackType getTrackType() {
        if(fccType.equals("vids")) {
            return TrackType.VIDEO;
        }
        if(fccType.equals("auds")) {
            return TrackType.AUDIO;
        }
        return TrackType.OTHER;
    }
}

// strf holds information specific to the media type, such as
// BITMAPINFO for video or WAVEFORMATEX for audio data.
private static abstract class Strf{
    public TrackType type;
    public Strf(TrackType type){
        this.type = type;
    }
}

// strf for video streams.
public static class VideoStrf extends Strf{
    public VideoStrf(){
        super(TrackType.VIDEO);
    }
    public int biSize;
    public int biWidth;
    public int biHeight;
    public int biPlanes;
    public int biBitCount;
    public int biCompression;
    public int biSizeImage;
    public int biXPelsPerMeter;
    public int biYPelsPerMeter;
    public int biClrUsed;
    public int biClrImportant;
}

// strf for audio streams.
public static class AudioStrf extends Strf{
    public AudioStrf(){
        super(TrackType.AUDIO);
    }
    // nBlockAlign: block align depends on current data encoding so block align for
    //              mp4 is not the block align of pcm.
    public int wFormatTag;
    public int nChannels;
    public int nSamplesPerSec;
    public int nAvgBytesPerSec;
    public int nBlockAlign;
    public int wBitsPerSample;
    public int cbSize;
}


// The indx header section is only present for AVI2.0 or later
public static class Indx{
    public static class Entry{
        public long qwOffset;       // 64 bit offset to sub index chunk
        public int dwSize;         // 32 bit size of sub index chunk
        public int dwDuration;     // time span in stream ticks
    }
    public int wLongsPerEntry;    // size of each entry in aIndex ARRAY
    public int bIndexSubType;     // future use.
    public int bIndexType;        // one of AVI_INDEX_* codes
    public int nEntriesInUse;     // index of first unused member in aIndex array
    public String dwChunkId;        // fcc of what is indexed
    public int[] dwReserved = new int[3];   // meaning differs for each index
                                  // type/subtype. 0 if unused

    public List<Entry> entries = new ArrayList<>();
}


// This section is created by application when indx entry is encountered in order to parse keyframe positions.
public static class Ix{
    public static class Entry{
        public int dwOffset;      // relative to qwBaseOffset + 8
        private int dwSize;        // bit 31 is set for non-keyframe

        public boolean isKeyframe() {
            final int keyframeMask = 0x8000_0000;
            // Bit 31 clear means keyframe. A raw value of 0x80001000 is not a keyframe, and
            // getSize gives 0x1000.
            return (this.dwSize & keyframeMask) == 0;
        }
        public void setSize(int dwSize) {
            this.dwSize = dwSize;
        }
        public int getSize() {
            final int maxint = 0x7FFF_FFFF;
            return this.dwSize & maxint;
        }
    }

    public int wLongsPerEntry;    // == 2
    public int bIndexSubType;     // 0
    public int bIndexType;        // AVI_INDEX_OF_CHUNKS
    public int nEntriesInUse;     // > 0
    public String dwChunkId;        // fcc of what is indexed
    public long qwBaseOffset;     // 64 bit base offset from indx
    public int dwReserved3;       // 0

    public List<Ix.Entry> entries = new ArrayList<>();
}


public static class AviFormatException extends Exception{
    private static final long serialVersionUID = -4958935051447767135L;
    public AviFormatException(String message) {
        super(message);
    }
}



//===============================================
//========= TOOL /single test code
//===============================================

public static void main(String[] args){

    File file = new File("/tmp/pinnacle.avi");
    AviParser parser = new AviParser();
    try (RandomAccessFile raf = new RandomAccessFile(file, "r");) {

        // The whole file is loaded into one array, so its length must fit in an int.
        final ByteBuffer buf = ByteBuffer.allocate((int)raf.length());
        raf.read(buf.array());
        // read fills the backing array without moving the buffer position, so parsing starts at
        // byte 0.
        buf.rewind();

        parser.dumpAviLayout(buf);

    } catch(IOException | AviParser.AviFormatException e) {
        e.printStackTrace();
    }
}


//===============================================
//========= TOOL /single test code
//===============================================

/*
 *  Intended for use for dumping info from a file.
 */
private void dumpFor(ByteBuffer avi, int size) throws IOException {
    final long maxOffset = avi.position() + size;

    long offset;
    // Sibling items are walked until size bytes are consumed. LIST items recurse.
    while((offset=avi.position()) < maxOffset) {
        String fourcc = readFourCC(avi);
        if("LIST".equals(fourcc)) {
            dumpList(avi, offset);
        } else {
            dumpChunk(avi, fourcc, offset);
        }
    }
}


private void dumpList(ByteBuffer avi, long offset) throws IOException {
    final int size = readDwordAsInt(avi);
    final String fourcc = readFourCC(avi);
    LOG.info("AviList: offset=0x%x, fourcc=%s, size=0x%x,", offset, fourcc, size);
    // The list size includes the 4-byte type just read.
    dumpFor(avi, size - 4);
}


private void dumpChunk(ByteBuffer avi, String chunkName, long offset) throws IOException {
    int size = readDwordAsInt(avi);
    if (size < 0) {
        throw new IOException("Invalid size for chunk " + chunkName + ": " + size);
    }
    size += (size & 1); // apply odd size correction
    LOG.info("AviChunk: offset=0x%x, name=%s, size=0x%x, skipping data...", offset, chunkName, size);
    avi.position(avi.position() + size);
}


private void dumpAviLayout(ByteBuffer avi) throws AviFormatException, IOException {
        this.parseHeader(avi);
        LOG.info("header goes here");

        readExpectedFourCCOrDie(avi, "LIST", "after hdrl");
        dumpList(avi, avi.position());

        // TODO: We are not supposed to have any other more sections between "movi" and "idx1"
        //       but eventually we can no longer assume this will always be the case.
}

}
