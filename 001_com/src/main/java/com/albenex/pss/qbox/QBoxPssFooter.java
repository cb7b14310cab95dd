/*
 * Reads and writes a fixed 128-byte recording footer, optionally followed by JSON text whose
 * length is stored in the footer. parse fills the fields from a CommsByteBuffer in a fixed order,
 * and write emits them in the same order into a buffer sized by getByteLength, so the two must be
 * changed together. The flags word is read through bit tests. Start times are kept as seconds plus
 * microseconds and converted to milliseconds on demand, and toDump renders everything as one line.
 */
package com.albenex.pss.qbox;

import com.albenex.pss.util.CommsByteBuffer;
import com.albenex.pss.util.DataWriteBuffer;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QBoxPssFooter {

    /**
     * Single-bit masks tested against the flags word by isEnabled; several can be set at once.
     */
    private static final int PSS_FOOTER_FLAG_RECORDING_CONTINUED = 1;
    private static final int PSS_FOOTER_FLAG_END_OF_RECORDING = 2;
    private static final int PSS_FOOTER_FLAG_CONTAINS_PRERECORD_RECORD_TRANSITION = 4;
    private static final int PSS_FOOTER_FLAG_HAS_FRAGMENT_INDEX = 8;

    /**
     * The reserved block fills the 66 bytes left after the 62 used ones; parse reads it and write
     * copies it back.
     */
    private static final int PSS_FOOTER_BYTES = 128;
    private static final int PSS_FOOTER_USED_BYTES = 62;
    private static final int PSS_FOOTER_DUMMY_BYTES = PSS_FOOTER_BYTES - PSS_FOOTER_USED_BYTES;
    private static final byte[] DUMMIES = new byte[PSS_FOOTER_DUMMY_BYTES];
    
    /**
     * Shared by every instance; as a SimpleDateFormat it formats in the JVM default time zone.
     */
    private static final SimpleDateFormat DF = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");
 

    private int fileVersion;
    private long recordingStartTimeSecs;
    private long recordingStartTimeMicros;
    private long fileStartTimeSecs;
    private long fileStartTimeMicros;
    private long flags;
    
    private int basestationId;
    private int recorderId;
    
    private int fieldTripId;
    private int recordingId;
    
    private int fileIndex;
    /**
     * Defaults to 0..0 so toDump and write have a range to read on a footer not built by parse.
     */
    private Range<Long> ctsRange = new Range<Long>(0l,0l);
    private long prerecordTransition;
    private long fragmentIndexOffset;

    /**
     * Defaults to the shared zero array so write still emits the full reserved block.
     */
    private byte[] reserved = DUMMIES;
    private int jsonLen;
    private byte[] json;
    
    /**
     * The fixed part plus the JSON text: a jsonLen of 20 gives 148.
     */
    public int getByteLength() {
        return PSS_FOOTER_BYTES + jsonLen;
    }
    
    public int getFileVersion() {
        return fileVersion;
    }
    
    public boolean recordingContinued() {
        return isEnabled(PSS_FOOTER_FLAG_RECORDING_CONTINUED);
    }
    
    public boolean endOfRecording() {
        return isEnabled(PSS_FOOTER_FLAG_END_OF_RECORDING);
    }
    
    public boolean containsPrerecordTransition() {
        return isEnabled(PSS_FOOTER_FLAG_CONTAINS_PRERECORD_RECORD_TRANSITION);
    }
    
    public boolean hasFragmentIndex() {
        return isEnabled(PSS_FOOTER_FLAG_HAS_FRAGMENT_INDEX);
    }

    private boolean isEnabled(int flag) {
        return (flags & flag) != 0;
    }
    
    /**
     * Whole seconds scaled to milliseconds plus microseconds truncated to milliseconds: 1000
     * seconds and 250999 micros give 1000250.
     */
    public long getRecordingStartTimeMillis() {
        return (recordingStartTimeSecs * 1000) + (recordingStartTimeMicros / 1000);
    }
    
    public Date getRecordingStartTimeDate() {
        return new Date(getRecordingStartTimeMillis());
    }
    
    public String getRecordingStartTimeStr() {
        return DF.format(getRecordingStartTimeDate());
    }
    
    public long getFileStartTimeMillis() {
        return (fileStartTimeSecs * 1000) + (fileStartTimeMicros / 1000);
    }
    
    public Date getFileStartTimeDate() {
        return new Date(getFileStartTimeMillis());
    }
    
    public String getFileStartTimeStr() {
        return DF.format(getFileStartTimeDate());
    }
    
    public int getBasestationId() {
        return basestationId;
    }
    
    public int getRecorderId() {
        return recorderId;
    }
    
    public int getFieldTripId() {
        return fieldTripId;
    }
    
    public int getRecordingId() {
        return recordingId;
    }
    
    public int getFileIndex() {
        return fileIndex;
    }
    
    public Range<Long> getCtsRange() {
        return ctsRange;
    }

    public void setCtsRange(Range<Long> ctsRange) {
       this.ctsRange = ctsRange;
    }
    
    public long getPrerecordTransition() {
        return prerecordTransition;
    }
    
    public long getFragmentIndexOffset() {
        return fragmentIndexOffset;
    }
    
    public byte[] getJson() {
        return json;
    }

    
    /**
     * Field order here defines the layout and must match write; fileIndex comes through
     * getUnsignedIntAsInt to fit the int field.
     */
    public static QBoxPssFooter parse(CommsByteBuffer buffer) {
        QBoxPssFooter pss = new QBoxPssFooter();
        pss.fileVersion = buffer.getSignedInt();
        pss.flags= buffer.getUnsignedInt();
        pss.recordingStartTimeSecs = buffer.getUnsignedInt();
        pss.recordingStartTimeMicros = buffer.getUnsignedInt();
        pss.fileStartTimeSecs = buffer.getUnsignedInt();
        pss.fileStartTimeMicros = buffer.getUnsignedInt();
        pss.basestationId = buffer.getSignedInt();
        pss.recorderId = buffer.getSignedInt();
        pss.fieldTripId = buffer.getSignedInt();
        pss.recordingId = buffer.getSignedInt();
        pss.fileIndex = buffer.getUnsignedIntAsInt();
            
        long minCts = buffer.getUnsignedInt();
        long nextCts = buffer.getUnsignedInt();
        // The second value becomes the range's stop, which toDump prints as the open end of [..).
        pss.ctsRange = new Range<Long>(minCts,nextCts);
       
        pss.prerecordTransition = buffer.getUnsignedInt();
        pss.fragmentIndexOffset = buffer.getUnsignedInt();
       
    
        pss.reserved = buffer.getBytes(PSS_FOOTER_DUMMY_BYTES);
        pss.jsonLen = buffer.getUnsignedShort();
        // With a zero length no JSON is read and json stays null.
        if(pss.jsonLen > 0) {
            pss.json = buffer.getBytes(pss.jsonLen);
        }
        return pss;
    }
    
    public void write(DataWriteBuffer db) throws IOException {
        // Sized by getByteLength for the fixed part plus the JSON, so the whole backing array is
        // written in one call at the end.
        CommsByteBuffer buffer = CommsByteBuffer.allocate(getByteLength());
        buffer.putSignedInt(fileVersion);
        buffer.putUnsignedInt(flags);
        buffer.putUnsignedInt(recordingStartTimeSecs);
        buffer.putUnsignedInt(recordingStartTimeMicros);
        buffer.putUnsignedInt(fileStartTimeSecs);
        buffer.putUnsignedInt(fileStartTimeMicros);
        buffer.putSignedInt(basestationId);
        buffer.putSignedInt(recorderId);
        buffer.putSignedInt(fieldTripId);
        buffer.putSignedInt(recordingId);
        buffer.putUnsignedInt(fileIndex);
        
        buffer.putUnsignedInt(ctsRange.getStart());
        buffer.putUnsignedInt(ctsRange.getStop());
        buffer.putUnsignedInt(prerecordTransition);
        buffer.putUnsignedInt(fragmentIndexOffset);
       
    
        buffer.putBytes(reserved);
        buffer.putUnsignedShort(jsonLen);
        // Matches parse: the JSON bytes follow only when the length is positive.
        if(jsonLen > 0) {
            buffer.putBytes(json);
        }
        db.write(buffer.array());
    }
    
    public String toDump() {

        String s = String.format(" version=%08x flags=%08x",fileVersion,flags);
        // Only the continued and end bits become letters after the colon, so flags 3 shows ":CE".
        if(flags != 0) {
            s += ":";
            if(recordingContinued()) {
                s += "C";
            }
            if(endOfRecording()) {
                s += "E";
            }
        }
        // Times print as hex seconds.micros, then the formatted date with its milliseconds. The
        // cts span is shown in ticks and then divided by 90 for milliseconds, so 90000 ticks show
        // as 1000mS.
        s += String.format(" rec_start=%08x.%08x:%s.%03d file_start=%08x.%08x:%s.%03d basestation_id=%08x recorder_id=%08x field_trip_id=%08x recording_id=%08x file_index=%d cts=[%s..%s):%s/%smS",
                recordingStartTimeSecs,recordingStartTimeMicros,
                getRecordingStartTimeStr(),recordingStartTimeMicros / 1000,
                fileStartTimeSecs,fileStartTimeMicros,
                getFileStartTimeStr(),fileStartTimeMicros / 1000,
                basestationId,
                recorderId,
                fieldTripId,
                recordingId,
                fileIndex,
                ctsRange.getStart(),
                ctsRange.getStop(),
                ctsRange.getStop() - ctsRange.getStart(),
                ((ctsRange.getStop() - ctsRange.getStart()) / 90));

        if(jsonLen > 0) {
            // The JSON bytes are decoded as UTF-8 for display.
            s += String.format(" json=\"%s\"",StringUtil.fromUtf8(json));
        }
        
        return s;
    }
                    
    @Override
    public String toString() {
        return "QBoxPssFooter: "+toDump();
    }
}
