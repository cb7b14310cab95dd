package com.albenex.pss.qbox;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AudioStd;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.model.VideoStd;
import com.albenex.pss.util.CommsByteBuffer;
import com.albenex.pss.util.DataWriteBuffer;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonParseException;

import java.awt.Rectangle;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**Container for pss header as inserted by qbox**/
public class QBoxPssHeader implements QBoxConstants {

    //log
    private static final Log LOG=Log.makeLog();

    //
    // Header bit fields
    //
    /** Set if the PSS will contain some video. */
    private static final int PSS_HEADER_FLAG_CONTAINS_VIDEO       =(1<<0);
    /** Set if the PSS will contain some audio. */
    private static final int PSS_HEADER_FLAG_CONTAINS_AUDIO       =(1<<1);
    /** Streaming flag. */
    private static final int PSS_HEADER_FLAG_STREAMING    =(1<<2);
    /** Set if any date time was burned as an overlay. */
    private static final int PSS_HEADER_FLAG_BURNED_DATE_TIME     =(1<<3);
    /** Set if any frame counter was burned as an overlay. */
    private static final int PSS_HEADER_FLAG_BURNED_FRAME_COUNTER =(1<<4);
    /** Set if there is no index */
    private static final int PSS_HEADER_FLAG_NO_INDEX             =(1<<5);
    /** Set if any serial number was burned as an overlay. */
    private static final int PSS_HEADER_FLAG_BURNED_SERIAL        =(1<<6);
 
 
    private static final int PSS_HEADER_FLAG_PRE_RECORD=128;
    private static final int PSS_HEADER_FLAG_CONTINUATION=256;
    private static final int PSS_HEADER_FLAG_RECORDING_CONTINUED=512;
    private static final int PSS_HEADER_FLAG_END_OF_RECORDING=1024;
    private static final int PSS_HEADER_FLAG_CONTAINS_PRE_RECORD=2048;
    private static final int PSS_HEADER_FLAG_CONTAINS_PRERECORD_RECORD_TRANSITION=(1<<12);
    private static final int PSS_HEADER_FLAG_HAS_FRAGMENT_INDEX=(1<<13);
    private static final int PSS_HEADER_FLAG_ROUTINE_RECORDING=(1<<14);

    /** PSS will not be encoded. */
    public static final int PSS_CRYPTO_SCHEME_NONE=1;
    /** PSS will be encoded with the log credentials scheme. */
    public static final int PSS_CRYPTO_SCHEME_LOG_CREDS=2;

    /**
     * Fixed part of the header is always 140 bytes; parse and write both consume the same field
     * sequence, so reordering any read or put breaks files written by the recorder.
     */
    private static final int PSS_HEADER_BYTES=140;
    //bytes before dummy
    private static final int PSS_HEADER_USED_BYTES=96;
    /**
     * The 96 bytes of named fields are followed by 44 reserved bytes (140-96), read into and
     * written back from dummy so the fixed part stays 140 bytes.
     */
    private static final int PSS_HEADER_DUMMY_BYTES=(PSS_HEADER_BYTES-PSS_HEADER_USED_BYTES);
    /**
     * Shared zero-filled default for the reserved area of headers built in code rather than
     * parsed.
     */
    private static final byte[] DUMMIES=new byte[(PSS_HEADER_DUMMY_BYTES)];
    /**
     * SimpleDateFormat is not thread-safe; this shared instance must not be used concurrently from
     * several threads.
     */
    private static final SimpleDateFormat DF=new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");

    //
    // Format of the PSS header as written by the qbox recorder
    //
    // general header
    private int fileVersion;

    /**
     * Stored on the wire as an unsigned 32-bit value, so times past the 32-bit seconds range
     * cannot be written.
     */
    private long recordingStartTimeSecs;  //Epoch time in seconds when recording commenced
    private long recordingStartTimeMicros; //Fractions of seconds in microseconds

    /**
     * Kept only for round-tripping and readback; not used in any computation here.
     */
    private long cfgPreRecordSecs;//number of seconds of pre-record presented in the file
    /**
     * Carried through parse and write unchanged; no getter reads it.
     */
    private long prerecordRecordTransitionCts;//cts in PSS when record starts
    /** Start of this PSS file.  Epoch time. */
    private long fileStartTime;
    private long fileStartTimeMicros;

    /** Duration of this PSS file in mpegtick=1/90000 secs*/
    private long duration;
    /**
     * Held as long so all 32 unsigned bits from the header fit without sign loss.
     */
    private long flags;  /** bitfield */

    // tab / id space
    private int basestationId;    /** Basestation tab id */
    private int recorderId;  /** Recorder tab id */

    private int fieldTripId;          /** field trip id.  E.g. 1,2,3...*/
    private int recordingId;       /** id of this recording on the recorder.  E.g. 1,2,3... */
    private int fileIndex;      /** index of this file for this recording */

    // media characteristics
    /** Video standard. To convert to a combination of horizontal resolution, vertical resolution, and frame rate see {@link VideoStd#forInt(int)}*/
    private short vStd;
    /** Audio standard. See {@link AudioStd}*/
    private short aStd;
    /** Divide playback frame rate by this value */
    private int vFrameRateDivisor;
    /** Audio input channel configuration */
    private short input;
    /** Rotation angle of the source video in degrees*/
    private short rotation;

    /** Length of json following */
    private int jsonLen;
    /** Crypto scheme */
    private int cryptoScheme;

    /**
     * An all-zero range is the "unset" marker; getCtsRange turns it into null.
     */
    private Range<Long> ctsRange=new Range<>(0L,0L);
    private Rectangle vCropRectangle=new Rectangle();
    private Rectangle burnRectangle=new Rectangle();
    private long fragmentIndexOffset;

    // reserved bytes after the used part of the header
    private byte[] dummy=DUMMIES;
    /**
     * Stays null when the header declares no json; jsonLen must equal its length for write to size
     * the buffer correctly.
     */
    private byte[] json;

    /** Size of the header, including json, within a PSS media file. */
    public int getByteLength() {
        // Example: with 20 bytes of json the header occupies 160 bytes.
        return PSS_HEADER_BYTES+jsonLen;
    }

    /** return the recording start time as a millis since epoch */
    public long getRecordingStartTimeMillis() {
        // Example: 1000 secs and 250000 micros give 1000250 ms; sub-millisecond precision is
        // dropped.
        return (recordingStartTimeSecs*1000)+(recordingStartTimeMicros/1000);
    }

    /** Readback the recording start time as a Date. */
    public Date getRecordingStartTimeDate(){
        return new Date(getRecordingStartTimeMillis());
    }

    /** Readback the recording start time as a String. */
    public String getRecordingStartTimeStr(){
        return QBoxPssHeader.DF.format(getRecordingStartTimeDate());
    }

    /** Set the recording start time (millis since epoch). */
    public void setRecordingStartTimeMillis(long v) {
        this.recordingStartTimeSecs=(v/1000);
        // Example: 1234567 ms gives 1234 secs and 567000 micros. Negative input would give
        // negative parts, which the unsigned wire fields cannot hold.
        this.recordingStartTimeMicros=((v%1000)*1000);
    }

    /** Return the file start time as a millis since epoch */
    public long getFileStartTimeMillis(){
        return (fileStartTime*1000)+(fileStartTimeMicros/1000);
    }

    /** Readback the file start time as a Date. */
    public Date getFileStartTimeDate(){
        return new Date(getFileStartTimeMillis());
    }

    /** Readback the file start time as a String. */
    public String getFileStartTimeStr(){
        return QBoxPssHeader.DF.format(getFileStartTimeDate());
    }

    /** Set the file start time (millis since epoch) */
    public void setFileStartTimeMillis(long v){
        this.fileStartTime=(v/1000);
        this.fileStartTimeMicros=((v%1000)*1000);
    }

    /** Set duration in mpeg_ticks */
    public void setDuration(long ticks) {
        this.duration=ticks;
    }

    /** Compute duration in mpegticks for you given the duration in seconds. */
    public void setDurationInSeconds(long secs) {
        // Example: 10 seconds gives 900000 ticks at 90 kHz.
        this.duration=secs*MPEG_TICKS_PER_SEC;
    }

    /** get duration in mpegticks */
    public long getDuration() {
        return duration;
    }

    /**
     * Is enabled when this pss file contains some video.
     */
    public boolean containsVideoFlag() {
        return isEnabled(PSS_HEADER_FLAG_CONTAINS_VIDEO);
    }

    public boolean containsAudioFlag() {
        return isEnabled(PSS_HEADER_FLAG_CONTAINS_AUDIO);
    }

    public boolean burnedDateTimeFlag() {
        return isEnabled(PSS_HEADER_FLAG_BURNED_DATE_TIME);
    }

    public boolean burnedFrameCounterFlag() {
        return isEnabled(PSS_HEADER_FLAG_BURNED_FRAME_COUNTER);
    }

    public boolean burnedSerialFlag() {
        return isEnabled(PSS_HEADER_FLAG_BURNED_SERIAL);
    }

    /** true if anything burned on video */
    public boolean burnedAnything() {
        return burnedDateTimeFlag()||burnedFrameCounterFlag()||burnedSerialFlag();
    }

    public boolean noIndex() {
        return isEnabled(PSS_HEADER_FLAG_NO_INDEX);
    }

    public boolean preRecord() {
        return isEnabled(PSS_HEADER_FLAG_PRE_RECORD);
    }

    public boolean continuation() {
        return isEnabled(PSS_HEADER_FLAG_CONTINUATION);
    }

    public boolean recordingContinued() {
        return isEnabled(PSS_HEADER_FLAG_RECORDING_CONTINUED);
    }

    public boolean endOfRecording() {
        return isEnabled(PSS_HEADER_FLAG_END_OF_RECORDING);
    }

    public boolean containsPrerecord() {
        return isEnabled(PSS_HEADER_FLAG_CONTAINS_PRE_RECORD);
    }

    public boolean containsPrerecordRecordTransition() {
        return isEnabled(PSS_HEADER_FLAG_CONTAINS_PRERECORD_RECORD_TRANSITION);
    }

    public boolean hasFragmentIndex(){
        return isEnabled(PSS_HEADER_FLAG_HAS_FRAGMENT_INDEX);
    }

    public boolean isRoutineRecord(){
        return isEnabled(PSS_HEADER_FLAG_ROUTINE_RECORDING);
    }

    public boolean isStreamingFlag() {
        return isEnabled(PSS_HEADER_FLAG_STREAMING);
    }

    // flags are only meaningful from file version 2
    private boolean isEnabled(int field) {
        // Bits set with setEnabled on a version 0 or 1 header are stored and written but read back
        // as false.
        return this.fileVersion >=2 && (this.flags & field)!=0;
    }

    //
    // setters
    //

    public int getFileVersion(){
        return this.fileVersion;
    }

    /** Update is streaming flag. */
    public void setStreamingEnabled(boolean b) {
        // Streaming may only be turned on for version 2 or later, where flags are honoured.
        assert !b || this.fileVersion >=2;
        setEnabled(PSS_HEADER_FLAG_STREAMING,b);
    }
    
    /** Has audio track? */
    public void setAudioEnabled(boolean b) {
        setEnabled(PSS_HEADER_FLAG_CONTAINS_AUDIO,b);
    }
    
    /** Has video track? */
    public void setVideoEnabled(boolean b) {
        setEnabled(PSS_HEADER_FLAG_CONTAINS_VIDEO,b);
    }
    
    public void setBurnedDateTime(boolean b) {
        setEnabled(PSS_HEADER_FLAG_BURNED_DATE_TIME,b);
    }
    
    public void setBurnedFrameCounter(boolean b) {
        setEnabled(PSS_HEADER_FLAG_BURNED_FRAME_COUNTER,b);
    }
    
    public void setBurnedSerial(boolean b) {
        setEnabled(PSS_HEADER_FLAG_BURNED_SERIAL,b);
    }
    
    public void setPreRecord(boolean b) {
        setEnabled(PSS_HEADER_FLAG_PRE_RECORD, b);
    }
    
    public void setContinuation(boolean b) {
        setEnabled(PSS_HEADER_FLAG_CONTINUATION,b);
    }
    
    public void setRecordingContinued(boolean b) {
        setEnabled(PSS_HEADER_FLAG_RECORDING_CONTINUED,b);
    }
    
    public void setEndOfRecording(boolean b) {
        setEnabled(PSS_HEADER_FLAG_END_OF_RECORDING,b);
    }

    /** Update the skip index flag to specified value. */
    public void setSkipIndex(boolean b) {
        setEnabled(PSS_HEADER_FLAG_NO_INDEX,b);
    }

    public void setFileVersion(int v){
        this.fileVersion=v;
    }
    
    
    public void setVStd(short vstd) {
        this.vStd=vstd;
    }
    
    public void setAStd(short astd) {
        this.aStd=astd;
    }
    
    public void setJson(byte[] json) {
        this.json=json;
        // Keeps jsonLen in step with the array so getByteLength and write agree; null clears both.
        this.jsonLen=(json==null ? 0 : json.length);
    }
    
    public void setCryptoScheme(int v){
        this.cryptoScheme=v;
    }

    /** Set the CTS range. null clears it. */
    public void setCtsRange(Range<Long> ctsRange) {
        // A non-null range must be non-negative and non-empty; only the all-zero range means
        // unset.
        assert ctsRange==null || (ctsRange.getStart()>=0 && ctsRange.getStop()>=0 && ctsRange.getStop()>ctsRange.getStart());
        if (ctsRange==null) {
            ctsRange=new Range<>(0L,0L);
        }   
        this.ctsRange=ctsRange;
    }


    /** Size of input video mpeg crop. */
    public void setVCropRectangle(Rectangle v){
        assert v!=null;
        assert v.x>=0 && v.y>=0 && v.width>=0 && v.height>=0;
        this.vCropRectangle=v;
    }

    /** Size of burn mpeg crop. */
    public void setBurnRectangle(Rectangle v){
        assert v!=null;
        assert v.x>=0 && v.y>=0 && v.width>=0 && v.height>=0;
        this.burnRectangle=v;
    }

    /**
     * Sets or clears one bit without disturbing the others.
     */
    private void setEnabled(int field,boolean b){
        if (b) {
            this.flags|=field;
        }else{
            this.flags&=~field;
        }
    }

    //
    // read-only getter properties
    //

    public int getBasestationId(){
        return this.basestationId;
    }

    public int getRecorderId(){
        return this.recorderId;
    }

    public int getFieldTripId(){
        return this.fieldTripId;
    }

    public int getRecordingId(){
        return this.recordingId;
    }

    public int getFileIndex(){
        return this.fileIndex;
    }

    public short getVstd(){
        //defaults to PAL when unset
        if (this.vStd==0) {
           // A zero video standard means unset and is reported as PAL.
           return (short)VideoStd.PAL.value;
        }else{
          return this.vStd;
        }
    }

    /** Retrieve DAR from header.  If none can be retrieved, the supplied default is returned. */
    public VideoDar getDar(final VideoDar dflt){
        final short vstd=getVstd();
        // getVstd never returns 0, but VideoStd.forInt may still reject the code, in which case
        // the default is used.
        if (vstd>0) {
            final VideoStd stdObj=VideoStd.forInt(vstd);
            if (stdObj!=null) {
                return VideoDar.from(stdObj.dar.width,stdObj.dar.height);
            }
        }
        return dflt;
    }

    /** Retrieve #ticks on mpeg clock that the media timestamps between frames must be spaced apart.  If none can be
     * retrieved, the supplied default is returned.
     */
    public int getTicksPerFrame(final int dflt){
        final short vstd=getVstd();
        if (vstd>0) {
            final VideoStd stdObj=VideoStd.forInt(vstd);
            if (stdObj!=null) {
                int ticksPerFrame=stdObj.mpegTicksPerFrame;
                // A divisor of 0 or 1 leaves the standard's spacing unchanged; example: 3600 ticks
                // with divisor 2 becomes 7200.
                if (this.vFrameRateDivisor>1) {
                    ticksPerFrame*=this.vFrameRateDivisor;
                }
                return ticksPerFrame;
            }
        }
        return dflt;
    }

    
    public short getAstd(){
        //defaults to AAC when unset
        if (this.aStd==0) {
           return (short) AudioStd.AAC.value;
        }else{
           return aStd;
        }
    }
    
    /** Get divisor for v frame rate. Minimum is 1. */
    public int getVFrameRateDivisor(){
        return this.vFrameRateDivisor==0 ? 1 : this.vFrameRateDivisor;
    }
    
    public short getInput(){
        return this.input;
    }
    
    public short getRotation(){
        return this.rotation;
    }
    
    public int getCryptoScheme(){
        // crypto scheme is only present from file version 3
        if (this.fileVersion >=3) {
            return this.cryptoScheme;
        }else{
           return PSS_CRYPTO_SCHEME_NONE;
        }
    }

    /** Get range of cts associated with this pss.  null if not supported. */
    public Range<Long> getCtsRange(){
        //an all-zero range means no cts range is set
        if (this.ctsRange.getStart()==0 && this.ctsRange.getStop()==0) {
            return null;
        }else{
            return this.ctsRange;
        }
    }

    /** Size of input video mpeg crop. */
    public Rectangle getVCropRectangle(){
        // An all-zero crop means unset; the full frame size of the video standard is reported
        // instead, or null if the standard is unknown.
        if (this.vCropRectangle.width==0 && this.vCropRectangle.height==0 && this.vCropRectangle.x==0 && this.vCropRectangle.y==0) {
            final VideoStd videoStd=VideoStd.forInt(getVstd());
            if (videoStd==null) {
                return null;
            }else{
                return new Rectangle(videoStd.getSize());
            }
        }else{
            return this.vCropRectangle;
        }
    }

    /** Size of burn mpeg crop. */
    public Rectangle getBurnRectangle(){
        //report if burning anything, otherwise return null
        if (!burnedAnything()) {
            // Without any burned-overlay flag the burn rectangle is ignored even when set.
            return null;
        }
        if (this.burnRectangle.width==0 && this.burnRectangle.height==0 && this.burnRectangle.x==0 && this.burnRectangle.y==0) {
            //not set
            return null;
        }else{
           return this.burnRectangle;
        }
    }

    /** Readback number of seconds of pre-record that pss contains. */
    public long getCfgPreRecordSecs(){
        return this.cfgPreRecordSecs;
    }

    public byte[] getJson(){
        return this.json;
    }

    public QBoxPssHeaderExtraData decodeExtraData(){
        // Fewer than two bytes cannot hold a JSON object, so an empty extra-data object is
        // returned without parsing.
        if (this.json==null || this.json.length<2) {
            return new QBoxPssHeaderExtraData();
        }
        try {
            return MetadataGsonBuilder.createSimpleGson().fromJson(new String(this.json,StandardCharsets.UTF_8),QBoxPssHeaderExtraData.class);
        }catch(final JsonParseException ex) {
            QBoxPssHeader.LOG.error(ex,"Failed to parse json in QBoxPssHeader");
            return new QBoxPssHeaderExtraData();
        }
    }

    public static QBoxPssHeader parse(final CommsByteBuffer buffer){
        final QBoxPssHeader pss=new QBoxPssHeader();
        // Reads must follow the exact field order and widths used by write.
        pss.fileVersion=buffer.getSignedInt();

        pss.fileStartTime=buffer.getUnsignedInt();
        pss.duration=buffer.getUnsignedInt();
        pss.flags=buffer.getUnsignedInt();
        pss.basestationId=buffer.getSignedInt();
        pss.recorderId=buffer.getSignedInt();
        pss.fieldTripId=buffer.getSignedInt();
        pss.recordingId=buffer.getSignedInt();
        // File index is read as a 32-bit unsigned value into an int.
        pss.fileIndex=buffer.getUnsignedIntAsInt();
        pss.vStd=buffer.getUnsignedByte();
        pss.aStd=buffer.getUnsignedByte();
        pss.vFrameRateDivisor=buffer.getUnsignedShort();
        pss.input=buffer.getUnsignedByte();
        pss.rotation=buffer.getUnsignedByte();

        // Unsigned 16 bits, so embedded json can be at most 65535 bytes.
        pss.jsonLen=buffer.getUnsignedShort();

        pss.cryptoScheme=buffer.getSignedInt();

        final long minCts=buffer.getUnsignedInt();
        final long nextCts=buffer.getUnsignedInt();
        pss.ctsRange=new Range<>(minCts,nextCts);

        pss.vCropRectangle.width=buffer.getUnsignedShort();
        pss.vCropRectangle.height=buffer.getUnsignedShort();
        pss.vCropRectangle.x=buffer.getUnsignedShort();
        pss.vCropRectangle.y=buffer.getUnsignedShort();

        pss.fileStartTimeMicros=buffer.getUnsignedInt();

        pss.burnRectangle.width=buffer.getUnsignedShort();
        pss.burnRectangle.height=buffer.getUnsignedShort();
        pss.burnRectangle.x=buffer.getUnsignedShort();
        pss.burnRectangle.y=buffer.getUnsignedShort();

        pss.recordingStartTimeSecs=buffer.getUnsignedInt();
        pss.recordingStartTimeMicros=buffer.getUnsignedInt();

        pss.cfgPreRecordSecs=buffer.getUnsignedInt();
        pss.prerecordRecordTransitionCts=buffer.getUnsignedInt();

        //fragment index
        pss.fragmentIndexOffset=buffer.getUnsignedInt();

        //dummy
        pss.dummy=buffer.getBytes(PSS_HEADER_DUMMY_BYTES);

        //json
        if (pss.jsonLen>0) {
            // The json follows directly after the 140 fixed bytes.
            pss.json=buffer.getBytes(pss.jsonLen);
        }
        return pss;
    }

    /** Dump struct to output stream. */
    public void write(final DataWriteBuffer db) throws IOException {
        // Buffer is sized from jsonLen, so json and jsonLen must match or the puts will not fill
        // it exactly.
        final CommsByteBuffer buffer=CommsByteBuffer.allocate(getByteLength());
        buffer.putSignedInt(this.fileVersion);
        buffer.putUnsignedInt(this.fileStartTime);
        buffer.putUnsignedInt(this.duration);
        buffer.putUnsignedInt(this.flags);
        buffer.putSignedInt(this.basestationId);
        buffer.putSignedInt(this.recorderId);
        buffer.putSignedInt(this.fieldTripId);
        buffer.putSignedInt(this.recordingId);
        buffer.putUnsignedInt(this.fileIndex);
        buffer.putUnsignedByte(this.vStd);
        buffer.putUnsignedByte(this.aStd);
        buffer.putUnsignedShort(this.vFrameRateDivisor);
        buffer.putUnsignedByte(this.input);
        buffer.putUnsignedByte(this.rotation);
        // jsonLen above 65535 cannot fit this unsigned 16-bit field.
        buffer.putUnsignedShort(this.jsonLen);
        buffer.putSignedInt(this.cryptoScheme);

        buffer.putUnsignedInt(this.ctsRange.getStart());
        buffer.putUnsignedInt(this.ctsRange.getStop());
        buffer.putUnsignedShort(this.vCropRectangle.width);
        buffer.putUnsignedShort(this.vCropRectangle.height);
        buffer.putUnsignedShort(this.vCropRectangle.x);
        buffer.putUnsignedShort(this.vCropRectangle.y);

        buffer.putUnsignedInt(this.fileStartTimeMicros);

        buffer.putUnsignedShort(this.burnRectangle.width);
        buffer.putUnsignedShort(this.burnRectangle.height);
        buffer.putUnsignedShort(this.burnRectangle.x);
        buffer.putUnsignedShort(this.burnRectangle.y);

        buffer.putUnsignedInt(this.recordingStartTimeSecs);
        buffer.putUnsignedInt(this.recordingStartTimeMicros);
        buffer.putUnsignedInt(this.cfgPreRecordSecs);
        buffer.putUnsignedInt(this.prerecordRecordTransitionCts);
        buffer.putUnsignedInt(this.fragmentIndexOffset);

        // dummy must be exactly 44 bytes to keep the json at offset 140.
        buffer.putBytes(this.dummy);
        //json
        if (this.jsonLen>0) {
            buffer.putBytes(this.json);
        }

        db.write(buffer.array());
    }

    /** Single-line human readable dump. */
    public String toDump(){
        String s="";
        // Duration is shown in raw ticks and whole seconds (ticks/90000).
        s+=String.format(" version=%08x rec_start=%08x.%08x:%s.%03d file_start=%08x.%08x:%s.%03d duration=%08x:%ds",
                this.fileVersion,this.recordingStartTimeSecs,this.recordingStartTimeMicros,getRecordingStartTimeStr(),(this.recordingStartTimeMicros/1000),
                this.fileStartTime,this.fileStartTimeMicros,getFileStartTimeStr(),(this.fileStartTimeMicros/1000),this.duration,(this.duration/90000L));
        if (this.fileVersion >=2) {
            s+=String.format(" flags=%08x",this.flags);
            if (this.flags!=0) {
                s+=":";
                if (containsVideoFlag()) {
                    s+="V";
                }
                if (containsAudioFlag()) {
                    s+="A";
                }
                if (isStreamingFlag()) {
                    s+="S";
                }
                if (burnedDateTimeFlag()) {
                    s+="D";
                }
                if (burnedFrameCounterFlag()) {
                    s+="C";
                }
                if (noIndex()) {
                    s+="i";
                }
                if (burnedSerialFlag()) {
                    s+="#";
                }
                // P shows either the pre-record flag or the contains-pre-record flag.
                if (preRecord() || containsPrerecord()) {
                    s+="P";
                }
                if (continuation()) {
                    s+="<";
                }
                if (recordingContinued()) {
                    s+=">";
                }
                if (endOfRecording()) {
                    s+="|";
                }
            }
        }

        s+=String.format(" basestation_id=%08x recorder_id=%08x field_trip_id=%08x recording_id=%08x file_index=%d cts=[%s..%s):%s/%smS vstd=%s vframeratedivisor=%s vcroprect=%sx%s+%s,%s burnrect=%sx%s+%s,%s astd=%s input=%s rotation=%s",
                this.basestationId,this.recorderId,this.fieldTripId,this.recordingId,this.fileIndex,this.ctsRange.getStart(),this.ctsRange.getStop(),
                (this.ctsRange.getStop()-this.ctsRange.getStart()),((this.ctsRange.getStop()-this.ctsRange.getStart())/90),
                this.vStd,this.vFrameRateDivisor,
                this.vCropRectangle.width,this.vCropRectangle.height,this.vCropRectangle.x,this.vCropRectangle.y,
                this.burnRectangle.width,this.burnRectangle.height,this.burnRectangle.x,this.burnRectangle.y,
                this.aStd,this.input,this.rotation);

        if (this.fileVersion >=3) {
            s+=" crypto_scheme=";
            switch(this.cryptoScheme){
                // Falls through, so NONE also appends LOG_CREDS before the numeric scheme.
                case PSS_CRYPTO_SCHEME_NONE:{
                   s+="NONE";
                   //NO BREAK
                }
                case PSS_CRYPTO_SCHEME_LOG_CREDS:{
                   s+="LOG_CREDS";
                   break;
                }
            }
            s+=this.cryptoScheme;
        }

        if (this.jsonLen>0) {
            s+=String.format(" json=\"%s\"",StringUtil.fromUtf8(this.json));
        }
        return s;
    }

    @Override
    public String toString(){
        return "QBoxPssHeader: "+toDump();
    }

}
