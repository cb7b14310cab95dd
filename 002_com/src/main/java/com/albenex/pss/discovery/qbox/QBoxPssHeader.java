/*
 * Holds the PSS header that follows a QBox header, reading and writing it as a fixed 140-byte
 * block followed by an optional JSON payload whose length is stored inside that block. parse and
 * write walk the fields in the same order, so the two must be changed together. Flag getters
 * report a bit only when fileVersion is 2 or more, and the crypto scheme reads as NONE below
 * version 3. Several getters turn stored zeros into defaults or null, while toDump prints the raw
 * stored values.
 */
package com.albenex.pss.discovery.qbox;

import com.albenex.pss.discovery.util.CommsByteBuffer;
import com.albenex.pss.discovery.util.DataWriteBuffer;
import com.albenex.pss.discovery.util.Range;
import com.albenex.pss.discovery.util.StringUtil;

import java.awt.Rectangle;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QBoxPssHeader implements QBoxConstants {

    /**
     * Bit masks within the flags word. They are set unconditionally by setEnabled but read back
     * only through isEnabled, which ignores them for file versions below 2.
     */
    private static final int PSS_HEADER_FLAG_CONTAINS_VIDEO         = 1 << 0;
    private static final int PSS_HEADER_FLAG_CONTAINS_AUDIO         = 1 << 1;
    private static final int PSS_HEADER_FLAG_STREAMING              = 1 << 2;
    private static final int PSS_HEADER_FLAG_BURNED_DATE_TIME       = 1 << 3;
    private static final int PSS_HEADER_FLAG_BURNED_FRAME_COUNTER   = 1 << 4;
    private static final int PSS_HEADER_FLAG_NO_INDEX               = 1 << 5;
    private static final int PSS_HEADER_FLAG_BURNED_SERIAL          = 1 << 6;
    private static final int PSS_HEADER_FLAG_PRE_RECORD             = 1 << 7;
    private static final int PSS_HEADER_FLAG_CONTINUATION           = 1 << 8;
    private static final int PSS_HEADER_FLAG_RECORDING_CONTINUED    = 1 << 9;
    private static final int PSS_HEADER_FLAG_END_OF_RECORDING       = 1 << 10;

    public static final int PSS_CRYPTO_SCHEME_NONE       = 1;
    public static final int PSS_CRYPTO_SCHEME_LOG_CREDS  = 2;
    /**
     * The fields take 84 bytes: 48 for version, times, flags, ids, stream bytes and crypto scheme,
     * 8 for the CTS range, 8 for each rectangle, 4 for file start micros and 8 for recording
     * start. The remaining 56 padding bytes bring the block to 140, and any JSON follows it.
     */
    public static final int PSS_HEADER_BYTES             = 140;
    private static final int PSS_HEADER_USED_BYTES       = 84;
    private static final int PSS_HEADER_DUMMY_BYTES      = PSS_HEADER_BYTES - PSS_HEADER_USED_BYTES;
    /**
     * Zero-filled padding that a header built in code writes out. A parsed header keeps the
     * padding bytes it read instead.
     */
    private static final byte DUMMIES[]                  = new byte[PSS_HEADER_DUMMY_BYTES];

    private static final SimpleDateFormat DF = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");

    private int  fileVersion;
    private long recordingStartTimeSecs;
    private long recordingStartTimeMicros;
    private long fileStartTime;          // in seconds
    private long fileStartTimeMicros;    // in micro-seconds
    /**
     * Stored and written as an unsigned 32-bit value.
     */
    private long duration;               // in 90kHz ticks (i.e. seconds * 90000)
    private long flags;

    private int  basestationId = 0;
    private int  recorderId    = 0;
    private int  fieldTripId   = 0;
    private int  recordingId   = 0;
    private int  fileIndex     = 0;

    private short vStd;
    private short aStd;
    private int vFrameRateDivisor;
    private short input;
    private byte reserved;
    private int jsonLen;
    private int cryptoScheme;

    private Range<Long> ctsRange = new Range<Long>(0L, 0L);

    private Rectangle vCropRectangle    = new Rectangle();
    private Rectangle burnRectangle     = new Rectangle();

    /**
     * Must hold exactly PSS_HEADER_DUMMY_BYTES bytes, or write would not fill the 140-byte block.
     */
    private byte dummy[] = QBoxPssHeader.DUMMIES;

    private byte[] json;

    /**
     * Size of the whole serialized header: 140 + jsonLen, e.g. 140 + 20 = 160 for a 20-byte JSON
     * payload. write sizes its buffer with this.
     */
    public int getByteLength() {
        return PSS_HEADER_BYTES + jsonLen;
    }

    /**
     * Combines whole seconds with the microsecond part truncated to milliseconds: secs 1000,
     * micros 500999 gives 1000000 + 500 = 1000500 ms.
     */
    public long getRecordingStartTimeMillis() {
        return (this.recordingStartTimeSecs * 1000L) + (this.recordingStartTimeMicros / 1000L);
    }

    public Date getRecordingStartTimeDate() {
        return new Date(getRecordingStartTimeMillis());
    }

    public String getRecordingStartTimeStr() {
        // Formatted with the shared dd/MM/yyyy-HH:mm:ss pattern in the JVM's default time zone;
        // the milliseconds are not included.
        return DF.format(getRecordingStartTimeDate());
    }

    /**
     * Splits milliseconds into seconds and microseconds: 1000500 gives secs 1000 and micros 500 *
     * 1000 = 500000. Any sub-millisecond part read from a file is lost on this round trip.
     */
    public void setRecordingStartTimeMillis(long msSinceEpoch) {
        this.recordingStartTimeSecs = msSinceEpoch / 1000;
        this.recordingStartTimeMicros = (msSinceEpoch % 1000) * 1000;
    }

    public long getFileStartTimeMillis() {
        return (this.fileStartTime * 1000L) + (this.fileStartTimeMicros / 1000L);
    }

    public Date getFileStartTimeDate() {
        return new Date(getFileStartTimeMillis());
    }

    public String getFileStartTimeStr() {
        return DF.format(getFileStartTimeDate());
    }

    /**
     * Same split as setRecordingStartTimeMillis, applied to the file start fields.
     */
    public void setFileStartTimeMillis(long msSinceEpoch) {
        this.fileStartTime = msSinceEpoch / 1000;
        this.fileStartTimeMicros = (msSinceEpoch % 1000) * 1000;
    }

    /**
     * @param duration in 90kHz ticks (i.e. seconds * 90000).
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setDurationInSeconds(long duration_in_seconds) {
        // Converts whole seconds to ticks using MPEG_TICKS_PER_SEC, so 10 seconds becomes 10 *
        // MPEG_TICKS_PER_SEC.
        this.duration = duration_in_seconds * MPEG_TICKS_PER_SEC;
    }

    /**
     * @return duration in 90kHz ticks (i.e. seconds * 90000).
     */
    public long getDuration() {
        return duration;
    }

    public boolean containsVideoFlag() {
        return this.isEnabled(PSS_HEADER_FLAG_CONTAINS_VIDEO);
    }

    public boolean containsAudioFlag() {
        return this.isEnabled(PSS_HEADER_FLAG_CONTAINS_AUDIO);
    }

    public boolean burnedDateTimeFlag() {
        return this.isEnabled(PSS_HEADER_FLAG_BURNED_DATE_TIME);
    }

    public boolean burnedFrameCounterFlag() {
        return this.isEnabled(PSS_HEADER_FLAG_BURNED_FRAME_COUNTER);
    }

    public boolean burnedSerialFlag() {
        return this.isEnabled(PSS_HEADER_FLAG_BURNED_SERIAL);
    }

    /**
     * True if any of the three burn-in flags is set. Because of isEnabled, it is always false
     * below file version 2, which in turn makes getBurnRectangle return null.
     */
    public boolean burnedAnything() { return (burnedDateTimeFlag() || burnedFrameCounterFlag() || burnedSerialFlag()); }

    public boolean noIndex() {
        return this.isEnabled(PSS_HEADER_FLAG_NO_INDEX);
    }

    public boolean preRecord() {
        return this.isEnabled(PSS_HEADER_FLAG_PRE_RECORD);
    }

    public boolean continuation() {
        return this.isEnabled(PSS_HEADER_FLAG_CONTINUATION);
    }

    public boolean recordingContinued() {
        return this.isEnabled(PSS_HEADER_FLAG_RECORDING_CONTINUED);
    }

    public boolean endOfRecording() {
        return this.isEnabled(PSS_HEADER_FLAG_END_OF_RECORDING);
    }

    public boolean isStreamingFlag() {
        return this.isEnabled(PSS_HEADER_FLAG_STREAMING);
    }

    /**
     * The version check comes first: a version 1 header with bits set in flags still answers false
     * for every flag.
     */
    private boolean isEnabled(int flag) {
        return (this.fileVersion >= 2 && (this.flags & flag) != 0);
    }

    public int getFileVersion() {
        return fileVersion;
    }

    public void setStreamingEnabled(boolean enabled) {
        // Only enforced when assertions are enabled; otherwise the bit is stored even for version
        // 1 and is written out but never reported.
        assert (!enabled || (this.fileVersion >= 2));

        this.setEnabled(PSS_HEADER_FLAG_STREAMING, enabled);
    }

    public void setAudioEnabled(boolean enabled) {
        this.setEnabled(PSS_HEADER_FLAG_CONTAINS_AUDIO, enabled);
    }

    public void setVideoEnabled(boolean enabled) {
        this.setEnabled(PSS_HEADER_FLAG_CONTAINS_VIDEO, enabled);
    }

    public void setBurnedDateTime(boolean enabled) {
        this.setEnabled(PSS_HEADER_FLAG_BURNED_DATE_TIME, enabled);
    }

    public void setBurnedFrameCounter(boolean enabled) {
        this.setEnabled(PSS_HEADER_FLAG_BURNED_FRAME_COUNTER, enabled);
    }

    public void setBurnedSerial(boolean enabled) {
        this.setEnabled(PSS_HEADER_FLAG_BURNED_SERIAL, enabled);
    }

    public void setPreRecord(boolean enabled) {
        this.setEnabled(PSS_HEADER_FLAG_PRE_RECORD, enabled);
    }

    public void setContinuation(boolean enabled) {
        this.setEnabled(PSS_HEADER_FLAG_CONTINUATION, enabled);
    }

    public void setRecordingContinued(boolean enabled) {
        this.setEnabled(PSS_HEADER_FLAG_RECORDING_CONTINUED, enabled);
    }

    public void setEndOfRecording(boolean enabled) {
        this.setEnabled(PSS_HEADER_FLAG_END_OF_RECORDING, enabled);
    }

    public void setSkipIndex(boolean missing) {
        this.setEnabled(PSS_HEADER_FLAG_NO_INDEX, missing);
    }

    public void setFileVersion(int fileVersion) {
        this.fileVersion = fileVersion;
    }

    /**
     * The length is derived here so that getByteLength and write stay consistent with the array;
     * null clears it to 0. It is written as an unsigned short, so payloads longer than 65535 bytes
     * do not round-trip.
     */
    public void setJson(byte[] json) {
        this.json = json;
        this.jsonLen = (json == null ? 0 : json.length);
    }

    public void setCryptoScheme(int cryptoScheme) {
        this.cryptoScheme = cryptoScheme;
    }

    /**
     * The assertion requires stop to be greater than start. A null range is stored as 0..0, which
     * getCtsRange reports back as null.
     */
    public void setCtsRange(Range<Long> range) {
        assert (range == null || (range.getStart() >= 0 && range.getStop() >= 0 && range.getStop() > range.getStart()));

        if (range == null) range = new Range<Long>(0L, 0L);

        this.ctsRange = range;
    }

    /**
     * Assertions reject negative coordinates and sizes. Each value is later written as an unsigned
     * 16-bit field.
     */
    public void setVCropRectangle(Rectangle rectangle) {
        assert (rectangle != null);
        assert (rectangle.x >= 0);
        assert (rectangle.y >= 0);
        assert (rectangle.width >= 0);
        assert (rectangle.height >= 0);

        this.vCropRectangle = rectangle;
    }

    public void setBurnRectangle(Rectangle rectangle) {
        assert (rectangle != null);
        assert (rectangle.x >= 0);
        assert (rectangle.y >= 0);
        assert (rectangle.width >= 0);
        assert (rectangle.height >= 0);

        this.burnRectangle = rectangle;
    }

    /**
     * Sets or clears the bit without looking at fileVersion.
     */
    private void setEnabled(int flag, boolean enabled) {
        if (enabled) {
            this.flags |= flag;
        }
        else {
            this.flags &= ~flag;
        }
    }

    public int getBasestationId() {
        return basestationId;
    }

    public void setBasestationId(int basestationId) {
        this.basestationId = basestationId;
    }

    public int getRecorderId() {
        return recorderId;
    }

    public void setRecorderId(int recorderId) {
        this.recorderId = recorderId;
    }

    public int getFieldTripId() {
        return fieldTripId;
    }

    public void setFieldTripId(int fieldTripId) {
        this.fieldTripId = fieldTripId;
    }

    public int getRecordingId() {
        return recordingId;
    }

    public void setRecordingId(int recordingId) {
        this.recordingId = recordingId;
    }

    public int getFileIndex() {
        return fileIndex;
    }

    public void setFileIndex(int fileIndex) {
        this.fileIndex = fileIndex;
    }

    /**
     * A stored 0 is reported as 1, so a header that never set vStd still yields a non-zero value.
     * toDump prints the raw 0.
     */
    public short getVstd() {
        if (vStd == 0 )
            return 1;
        else
            return vStd;
    }

    /**
     * A stored 0 is reported as 2.
     */
    public short getAstd() {
        if (aStd == 0) {
            return 2;
        }
        else {
            return aStd;
        }
    }

    /**
     * A stored 0 is reported as 1, so callers can divide by the result without a zero check.
     */
    public int getVFrameRateDivisor() {
        if (vFrameRateDivisor == 0)
            return 1;
        else
            return vFrameRateDivisor;
    }

    public short getInput() {
        return input;
    }

    public int getCryptoScheme() {
        // Files below version 3 always report PSS_CRYPTO_SCHEME_NONE, whatever value was parsed.
        return (this.fileVersion < 3 ? PSS_CRYPTO_SCHEME_NONE : cryptoScheme);
    }

    public Range<Long> getCtsRange() {
        // 0..0 marks an unset range and is returned as null, including after setCtsRange(null).
        if (ctsRange.getStart() == 0L && ctsRange.getStop() == 0L)
            return null;
        else
            return ctsRange;
    }

    public Rectangle getBurnRectangle() {
        if (!this.burnedAnything())
            return null;

        // An all-zero rectangle counts as unset and also returns null.
        if (burnRectangle.width == 0 && burnRectangle.height == 0 && burnRectangle.x == 0 && burnRectangle.y == 0)
            return null;
        else
            return burnRectangle;
    }

    public byte[] getJson() {
        return json;
    }

    /**
     * Stream should be pointing to data immediately following a valid QBox header, which should be immediately followed
     * by the PSS header structure.
     */
    public static QBoxPssHeader parse(CommsByteBuffer buf) {
        // The read order must mirror write exactly. Note that fileStartTimeMicros sits after the
        // crop rectangle, not next to fileStartTime, and each rectangle is read width, height, x,
        // y.
        QBoxPssHeader hdr = new QBoxPssHeader();

        // The version is parsed but not checked here, so the later fields are read whatever their
        // meaning in older versions.
        hdr.fileVersion = buf.getSignedInt();
        hdr.fileStartTime = buf.getUnsignedInt();
        hdr.duration = buf.getUnsignedInt();
        hdr.flags = buf.getUnsignedInt();

        hdr.basestationId = buf.getSignedInt();
        hdr.recorderId = buf.getSignedInt();
        hdr.fieldTripId = buf.getSignedInt();
        hdr.recordingId = buf.getSignedInt();
        hdr.fileIndex = buf.getUnsignedIntAsInt();
        hdr.vStd = buf.getUnsignedByte();
        hdr.aStd = buf.getUnsignedByte();
        hdr.vFrameRateDivisor = buf.getUnsignedShort();
        hdr.input = buf.getUnsignedByte();
        hdr.reserved = buf.getSignedByte();
        hdr.jsonLen = buf.getUnsignedShort();
        hdr.cryptoScheme = buf.getSignedInt();

        long minCts = buf.getUnsignedInt();
        long nextCts = buf.getUnsignedInt();
        hdr.ctsRange = new Range<Long>(minCts, nextCts);

        hdr.vCropRectangle.width = buf.getUnsignedShort();
        hdr.vCropRectangle.height = buf.getUnsignedShort();
        hdr.vCropRectangle.x = buf.getUnsignedShort();
        hdr.vCropRectangle.y = buf.getUnsignedShort();

        hdr.fileStartTimeMicros = buf.getUnsignedInt();

        hdr.burnRectangle.width = buf.getUnsignedShort();
        hdr.burnRectangle.height = buf.getUnsignedShort();
        hdr.burnRectangle.x = buf.getUnsignedShort();
        hdr.burnRectangle.y = buf.getUnsignedShort();

        hdr.recordingStartTimeSecs = buf.getUnsignedInt();
        hdr.recordingStartTimeMicros = buf.getUnsignedInt();

        // Skips the 56 padding bytes and keeps them, so write re-emits them unchanged.
        hdr.dummy = buf.getBytes(PSS_HEADER_DUMMY_BYTES);

        // JSON is read only when jsonLen is non-zero; otherwise json stays null.
        if (hdr.jsonLen > 0) {
            hdr.json = buf.getBytes(hdr.jsonLen);
        }

        return hdr;
    }

    public void write(DataWriteBuffer db) throws IOException {
        // The buffer is exactly 140 + jsonLen bytes, so the field writes below must add up to that
        // size.
        CommsByteBuffer buf = CommsByteBuffer.allocate(this.getByteLength());

        buf.putSignedInt(fileVersion);
        buf.putUnsignedInt(fileStartTime);
        buf.putUnsignedInt(duration);
        buf.putUnsignedInt(flags);

        buf.putSignedInt(basestationId);
        buf.putSignedInt(recorderId);
        buf.putSignedInt(fieldTripId);
        buf.putSignedInt(recordingId);
        buf.putUnsignedInt(fileIndex);
        buf.putUnsignedByte(vStd);
        buf.putUnsignedByte(aStd);
        buf.putUnsignedShort(vFrameRateDivisor);
        buf.putUnsignedByte(input);
        // The signed reserved byte is written back as an unsigned byte.
        buf.putUnsignedByte(reserved);
        buf.putUnsignedShort(jsonLen);
        buf.putSignedInt(cryptoScheme);

        buf.putUnsignedInt(ctsRange.getStart());
        buf.putUnsignedInt(ctsRange.getStop());

        buf.putUnsignedShort(vCropRectangle.width);
        buf.putUnsignedShort(vCropRectangle.height);
        buf.putUnsignedShort(vCropRectangle.x);
        buf.putUnsignedShort(vCropRectangle.y);

        buf.putUnsignedInt(fileStartTimeMicros);

        buf.putUnsignedShort(burnRectangle.width);
        buf.putUnsignedShort(burnRectangle.height);
        buf.putUnsignedShort(burnRectangle.x);
        buf.putUnsignedShort(burnRectangle.y);

        buf.putUnsignedInt(recordingStartTimeSecs);
        buf.putUnsignedInt(recordingStartTimeMicros);

        // Padding keeps the fixed part at 140 bytes before the JSON payload.
        buf.putBytes(dummy);

        if (jsonLen > 0) {
            buf.putBytes(json);
        }

        db.write(buf.array());
    }

    public String toDump() {
        // Dumps the raw fields in hex and decimal. The seconds shown for duration come from an
        // integer division by 90000, and the millisecond suffixes from micros / 1000.
        String str = String.format(
            " version=%08x rec_start=%08x.%08x:%s.%03d file_start=%08x.%08x:%s.%03d duration=%08x:%ds",
            fileVersion,
            recordingStartTimeSecs, recordingStartTimeMicros,
            getRecordingStartTimeStr(), (recordingStartTimeMicros / 1000),
            fileStartTime, fileStartTimeMicros,
            getFileStartTimeStr(), (fileStartTimeMicros / 1000),
            this.duration, (this.duration / 90000));

        // Flag letters appear only for version 2 or later, matching what isEnabled reports. A
        // version 2 header with flags 0x3 prints flags=00000003:VA.
        if (fileVersion >= 2) {
            str += String.format(" flags=%08x", flags);
            if (flags != 0) {
                str += ":";
                if (this.containsVideoFlag()) {
                    str += "V";
                }
                if (this.containsAudioFlag()) {
                    str += "A";
                }
                if (this.isStreamingFlag()) {
                    str += "S";
                }
                if (this.burnedDateTimeFlag()) {
                    str += "D";
                }
                if (this.burnedFrameCounterFlag()) {
                    str += "C";
                }
                if (this.noIndex()) {
                    str += "i";
                }
                if (this.burnedSerialFlag()) {
                    str += "#";
                }
                if (this.preRecord()) {
                    str += 'P';
                }
                if (this.continuation()) {
                    str += '<';
                }
                if (this.recordingContinued()) {
                    str += '>';
                }
                if (this.endOfRecording()) {
                    str += '|';
                }
            }
        }

        // The CTS span is printed in ticks and again divided by 90, which gives milliseconds for a
        // 90 kHz clock. Raw vStd, aStd and divisor are shown, not the defaulted getter values.
        str += String.format(
            " basestation_id=%08x recorder_id=%08x field_trip_id=%08x recording_id=%08x file_index=%d cts=[%s..%s):%s/%smS vstd=%s vframeratedivisor=%s vcroprect=%sx%s+%s,%s burnrect=%sx%s+%s,%s astd=%s input=%s",
            basestationId, recorderId, fieldTripId, recordingId, fileIndex,
            ctsRange.getStart(), ctsRange.getStop(), (ctsRange.getStop() - ctsRange.getStart()),
            (ctsRange.getStop() - ctsRange.getStart()) / 90, vStd, vFrameRateDivisor,
            vCropRectangle.width, vCropRectangle.height, vCropRectangle.x, vCropRectangle.y,
            burnRectangle.width, burnRectangle.height, burnRectangle.x, burnRectangle.y,
            aStd, input);

            if (fileVersion >= 3) {
                str += " crypto_scheme=";
                // The scheme name, when known, is printed directly before the number: scheme 2
                // prints crypto_scheme=LOG_CREDS2. Unknown schemes print only the number.
                switch (cryptoScheme) {
                    case PSS_CRYPTO_SCHEME_NONE:
                        str += "NONE";
                        break;
                    case PSS_CRYPTO_SCHEME_LOG_CREDS:
                        str += "LOG_CREDS";
                        break;
                    default:
                 }
                str += cryptoScheme;
            }

            // The payload is decoded as UTF-8 for display.
            if (jsonLen > 0) { str += String.format(" json=\"%s\"", StringUtil.fromUtf8(json)); }

              return str;
          }

        @Override
    public String toString() {
        return "QBoxPssHeader: " + toDump();
    }

}
