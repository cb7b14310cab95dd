package com.albenex.pss.manager.model;

import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.qbox.QBoxPssHeaderExtraData;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.Ternary;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Information about a video that has just been downloaded and needs to processed
 */
public class VideoDownloadInfo {

    /**
     * The digest of the downloaded file
     */
    private byte[] fileDigest;

    /**
     * The digest of the downloaded file before the file was modified in any way, e.g. export to MP4.
     * Required for locating the relevant raw QBox file but only set when that file no longer exists
     * on disk.
     */
    private byte[] inputFileDigest;

    /**
     * If the contents of the file on disk does not match the downloaded contents, e.g. the
     * file has been re-encoded in some way, this field holds the information needed to map
     * one onto the other.
     */
    private DownloadedToStoredFileMapping inputFileMapping;

    /**
     * Any offset to apply to the timestamps in a re-encoded file.  This is
     * the negative of the time from the start of the file to the start of the MP4
     * file created by the recorder.
     */
    private Integer originalOffset;

    /**
     * Duration in milliseconds
     */
    private long duration;

    /**
     * Start time of video in UTC
     */
    private Date startTime;

    /**
     * Whether the video represents the last time of a recording
     * Contents from pre-and post-recordings are all counted as part of same recording.
     */
    private Boolean endOfRecording;

    /**
     * The file header for the downloaded QBox file.
     */
    private QBoxPssHeader qboxHeader;

    /**
     * Fields read from the file header when the object is constructed.
     */
    private int fileIndex;
    /**
     * These fields are filled from the QBox header when one is given; otherwise they keep their
     * defaults.
     */
    private boolean preRecord;
    private boolean routineRecording;
    private Date recordingStartTime;
    private int basestationId;
    private int recorderId;
    private int fieldTripId;
    private int recordingId;
    private int cfgPreRecordSecs;
    private short input;
    private byte burnFlags;
    private DeviceOperatorMetadata operator;
    private UUID recordingUuid;

    /** video frame width */
    private int frameWidth;

    /** video frame height */
    private int frameHeight;

    /**
     * The display aspect ratio of the video
     */
    private VideoDar dar;

    /**
     * ticks per frame in the video codec, normally 1
     */
    private int ticksPerFrame;

    /** fourcc code of how the video is encoded */
    private int videoCodec;

    /** fourcc code of how the audio is encoded, may be zero when there is no audio */
    private int audioCodec;

    /** image transform needed to display video correctly */
    private SimpleTransformMatrix transform;

    /** coordinates of the recorder when the video was shot */
    private GeoLocation location;

    /**
     * start--end CTS for video, measured relative to first complete frame
     */
    private Range<Long> ctsRange;

    /**
     * Bookmarks if any that have been placed on this video.
     */
    private List<BookmarkInfo> bookmarks;

    /**
     * Informs whether or not the frame rate check fails during video processing
     */
    private Ternary frameRateResult;

    /**
     * Informs whether an audio packet is encrypted during video processing
     */
    private Ternary audioCheckResult;

    /**
     * Any additional information discovered during video processing e.g. SD card serial number of device
     */
    private Map<String, Variant> additionalInformation;

    /**
     * Prerecord transition in ms
     */
    private long prerecordTransition;

    /**
     * Whether there are any notable gaps in the processed video
     */
    private boolean hasCorruptData;

    /**
     * Any key additional information about the asset e.g. maker, model, firmware
     */
    private String assetInfo;

    /**
     * Constructor
     *
     *
     * @param fileDigest a SHA-256 digest of the file
     * @param inputFileDigest a SHA-256 digest of the QBox input file before any omg-video modifications
     * @param inputFileMapping is the existing QBox input file on disk and is it mapped to the stored file in any way
     * @param originalOffset the millisecond offset to apply to timestamps in a re-encoded file
     * @param duration duration in milliseconds
     * @param startTime start time of video in UTC
     * @param endOfRecording whether the video contains the end of the recording, counting any post-recording period
     * @param qboxHeader the downloaded .qbox file's header
     * @param frameWidth video frame width
     * @param frameHeight video frame height
     * @param dar the display aspect ratio of the video
     * @param ticksPerFrame ticks per frame in the video codec, normally 1
     * @param videoCodec fourcc code of how video is encoded
     * @param audioCodec fourcc code of how audio is encoded, may be zero if there is no audio
     * @param transform image transform needed to display video correctly
     * @param location coordinates of the recorder when the video was shot
     * @param ctsRange start--end CTS for video, relative to the first complete frame
     * @param bookmarks Any bookmarks that have been placed on the video
     * @param frameRateResult is frame rate check valid?
     * @param audioCheckResult is audio encrypted?
     * @param additionalInformation Any additional information discovered during video processing e.g. SD card serial number of device
     * @param prerecordTransition prerecord transition in milliseconds relative to start of video
     * @param hasCorruptData Does processed video have any notable gaps in video due to cameras not producing video frams during app session?
     * @param assetInfo Any key-additional information about the asset e.g. maker, model, firmware
     * @param operator metadata detailing the operator of the device this video originated from
     * @param hasMetadataTrack Is there a metadata track present?
     */
    public VideoDownloadInfo(final byte[] fileDigest,
                final byte[] inputFileDigest,
                final DownloadedToStoredFileMapping inputFileMapping,
                final Integer originalOffset,
                final long duration,
                final Date startTime,
                final Boolean endOfRecording,
                final QBoxPssHeader qboxHeader,
                final int frameWidth,
                final int frameHeight,
                final VideoDar dar,
                final int ticksPerFrame,
                final int videoCodec,
                final int audioCodec,
                final SimpleTransformMatrix transform,
                final GeoLocation location,
                final Range<Long> ctsRange,
                final List<BookmarkInfo> bookmarks,
                final Ternary frameRateResult,
                final Ternary audioCheckResult,
                final Map<String, Variant> additionalInformation,
                final long prerecordTransition,
                final boolean hasCorruptData,
                final String assetInfo,
                final DeviceOperatorMetadata operator,
                final boolean hasMetadataTrack) {
        this(fileDigest, inputFileDigest, inputFileMapping, originalOffset, duration, startTime, endOfRecording,
            qboxHeader, frameWidth, frameHeight, dar, ticksPerFrame, videoCodec, audioCodec, transform, location,
            ctsRange, bookmarks, frameRateResult, audioCheckResult, additionalInformation, prerecordTransition, hasCorruptData, assetInfo,
            operator, hasMetadataTrack, null);
    }

    /**
     * Constructor
     *
     * @param fileDigest a SHA-256 digest of the file
     * @param inputFileDigest a SHA-256 digest of the QBox input file before any omg-video modifications
     * @param inputFileMapping is the existing QBox input file on disk and is it mapped to the stored file in any way
     * @param originalOffset the millisecond offset to apply to timestamps in a re-encoded file
     * @param duration duration in milliseconds
     * @param startTime start time of video in UTC
     * @param endOfRecording whether the video contains the end of the recording, counting any post-recording period
     * @param qboxHeader the downloaded .qbox file's header
     * @param frameWidth video frame width
     * @param frameHeight video frame height
     * @param dar the display aspect ratio of the video
     * @param ticksPerFrame ticks per frame in the video codec, normally 1
     * @param videoCodec fourcc code of how video is encoded
     * @param audioCodec fourcc code of how audio is encoded, may be zero if there is no audio
     * @param transform image transform needed to display video correctly
     * @param location coordinates of the recorder when the video was shot
     * @param ctsRange start--end CTS for video, relative to the first complete frame
     * @param bookmarks Any bookmarks that have been placed on the video
     * @param frameRateResult is frame rate check valid?
     * @param audioCheckResult is audio encrypted?
     * @param additionalInformation Any additional information discovered during video processing e.g. SD card serial number of device
     * @param prerecordTransition prerecord transition in milliseconds relative to start of video
     * @param hasCorruptData Does processed video have any notable gaps in video due to cameras not producing video frams during app session?
     * @param assetInfo Any key-additional information about the asset e.g. maker, model, firmware
     * @param operator metadata detailing the operator of the device this video originated from
     * @param hasMetadataTrack Is there a metadata track present?
     * @param recordingUuid unique identifier of the overall recording
     */
    public VideoDownloadInfo(final byte[] fileDigest,
                             final byte[] inputFileDigest,
                             final DownloadedToStoredFileMapping inputFileMapping,
                             final Integer originalOffset,
                             final long duration,
                             final Date startTime,
                             final Boolean endOfRecording,
                             final QBoxPssHeader qboxHeader,
                             final int frameWidth,
                             final int frameHeight,
                             final VideoDar dar,
                             final int ticksPerFrame,
                             final int videoCodec,
                             final int audioCodec,
                             final SimpleTransformMatrix transform,
                             final GeoLocation location,
                             final Range<Long> ctsRange,
                             final List<BookmarkInfo> bookmarks,
                             final Ternary frameRateResult,
                             final Ternary audioCheckResult,
                             final Map<String, Variant> additionalInformation,
                             final long prerecordTransition,
                             final boolean hasCorruptData,
                             final String assetInfo,
                             final DeviceOperatorMetadata operator,
                             final boolean hasMetadataTrack,
                             final UUID recordingUuid) {
        this.fileDigest = fileDigest;
        this.inputFileDigest = inputFileDigest;
        this.inputFileMapping = inputFileMapping;
        this.originalOffset = originalOffset;
        this.duration = duration;
        this.startTime = startTime;
        this.endOfRecording = endOfRecording;
        this.qboxHeader = qboxHeader;
        this.dar = dar;
        this.ticksPerFrame = ticksPerFrame;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        this.transform = transform;
        this.location = location;
        this.ctsRange = ctsRange;
        this.bookmarks = bookmarks;
        this.frameRateResult = frameRateResult;
        this.audioCheckResult = audioCheckResult;
        this.additionalInformation = additionalInformation;
        this.prerecordTransition = prerecordTransition;
        this.hasCorruptData = hasCorruptData;
        this.assetInfo = assetInfo;
        this.operator = operator;
        // When the header is present, readQboxHeader below overwrites this value with the one from
        // the header extra data.
        if (recordingUuid != null) {
            this.recordingUuid = recordingUuid;
        }

        if (qboxHeader != null) {
            // Must run before the burn flag and recording start logic below, which read what it
            // sets.
            readQboxHeader(qboxHeader);
        }

        // Applied after readQboxHeader because that call replaces burnFlags entirely.
        if (hasMetadataTrack) {
            // metadata track present
            this.burnFlags |= 8;
        }

        // The first file of a recording that is also its last supplies the recording start time
        // when the header gave none.
        if (this.recordingStartTime == null && endOfRecording != null && endOfRecording && 0 == this.fileIndex) {
            this.recordingStartTime = startTime;
        }
    }

    private void readQboxHeader(QBoxPssHeader header) {
        final QBoxPssHeaderExtraData extraData = header.decodeExtraData();
        // The file index from the extra data takes precedence over the plain header field.
        this.fileIndex = extraData.fileIndex != null ? extraData.fileIndex.intValue() : header.getFileIndex();
        this.preRecord = header.preRecord();
        // Zero means the header holds no recording start time, leaving the field null.
        if (header.getRecordingStartTimeMillis() != 0) {
            // we do not use the time zone skew / offset here
            this.recordingStartTime = new Date(header.getRecordingStartTimeMillis());
        }
        this.basestationId = header.getBasestationId();
        this.recorderId = header.getRecorderId();
        this.fieldTripId = header.getFieldTripId();
        this.recordingId = header.getRecordingId();
        this.cfgPreRecordSecs = (int) header.getCfgPreRecordSecs();
        this.input = header.getInput();
        this.routineRecording = header.isRoutineRecord();

        // Prefer the operator passed in over the one in the file header
        if (operator == null) {
            this.operator = extraData.operator;
        }
        this.recordingUuid = extraData.recordingUuid;

        // compute the burn flags from the header flags and the extra data, including the breq
        burnFlags = computeBurnFlags(header, extraData);
    }

    /**
     * Bit values: 1 and 4 for a burned overlay, 2 for a burn track, 4 for breq, and 8 set by the
     * constructor for a metadata track; 4 is shared by overlay and breq.
     */
    private byte computeBurnFlags(QBoxPssHeader qboxHeader, QBoxPssHeaderExtraData headerExtraData) {
        byte burnFlags = 0;
        if ((qboxHeader != null) && (qboxHeader.burnedDateTimeFlag() || qboxHeader.burnedFrameCounterFlag() || qboxHeader.burnedSerialFlag())) {
            // video with burned overlay
            burnFlags |= 5;
        }

        if (headerExtraData != null) {

            if (headerExtraData.isBurnTrackPresent()) {
                // burn track present
                burnFlags |= 2;
            }

            if (headerExtraData.configurationOpaque != null && headerExtraData.configurationOpaque.breq != null
                    && headerExtraData.configurationOpaque.breq) {
                // breq track present
                burnFlags |= 4;
            }

        }

        return burnFlags;
    }


    /**
     * Returns a SHA-256 digest of the file
     *
     * @return a SHA-256 digest of the file
     */
    public byte[] getFileDigest() {
        return fileDigest;
    }

    /**
     * Returns the SHA-256 digest of the original QBox file before omg-video processing
     * modified the contents in any way, e.g. MP4 export.
     *
     * <p>If the input file has not been modified in any way this method will return the result of {@link #getFileDigest()}.
     * If the input file has been modified then this method may return {@code null} if the original input
     * file no longer exists on disk.
     *
     * @return the SHA-256 digest of the original QBox file before omg-video processing or {@code null} if the file no longer exists
     */
    public byte[] getInputFileDigest() {
        // An identical mapping with no separate digest means the input file was the downloaded
        // file, so its digest is reused.
        if (inputFileMapping == DownloadedToStoredFileMapping.IDENTICAL && inputFileDigest == null) {
            return fileDigest;
        }
        else {
            return inputFileDigest;
        }
    }

    /**
     * Has the contents of the file on disk been modified in any way compared to what was downloaded?
     *
     * @return how has the file on disk been modified in any way compared to what was downloaded
     */
    public DownloadedToStoredFileMapping getInputFileMapping() {
        return inputFileMapping;
    }

    /**
     * If the file has been re-encoded then get the original offset required to map
     * from what was recorded to what is on disk.
     *
     * @return if the file has been re-encoded then the original offset required to map from what was recorded to what is on disk
     */
    public Integer getOriginalOffset() {
        return originalOffset;
    }

    /**
     * Returns duration in milliseconds
     *
     * @return duration in milliseconds
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Returns start time of video in UTC
     *
     *
     * @return start time of video in UTC
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * Does this video represent the end of a recording?
     *
     * <p>A recording cycle is made up of optional pre-recording period, main recording period and optional post-recording period.
     * This method returns whether the downloaded video represents the end of a recording cycle.
     *
     *
     * @return whether video represents end of recording cycle
     */
    public Boolean getEndOfRecording() {
        return endOfRecording;
    }

    /**
     * Returns the file header for the downloaded QBox file
     *
     * @return the file header for the downloaded QBox file
     */
    public QBoxPssHeader getQboxHeader() {
        return qboxHeader;
    }

    /**
     * Returns display aspect ratio of video
     *
     * @return display aspect ratio of video
     */
    public VideoDar getVideoDar() {
        return dar;
    }

    /**
     * Returns ticks per frame
     *
     * @return ticks per frame
     */
    public int getTicksPerFrame() {
        return ticksPerFrame;
    }

    /**
     * Returns frame width in pixels
     *
     * @return frame width in pixels
     */
    public int getFrameWidth() {
        return frameWidth;
    }

    /**
     * Returns frame height in pixels
     *
     * @return frame height in pixels
     */
    public int getFrameHeight() {
        return frameHeight;
    }

    /**
     * Returns FOURCC of how video is encoded
     *
     * @return FOURCC of how video is encoded
     */
    public int getVideoCodec() {
        return videoCodec;
    }

    /**
     * Returns FOURCC of how audio is encoded
     *
     * @return FOURCC of how audio is encoded
     */
    public int getAudioCodec() {
        return audioCodec;
    }

    /**
     * Returns the image transform needed to display video correctly
     *
     * @return the image transform needed to display video correctly
     */
    public SimpleTransformMatrix getTransform() {
        return transform;
    }

    /**
     * Returns the coordinates of the recorder when recording this video
     *
     * @return the coordinates of the recorder when recording this video
     */
    public GeoLocation getLocation() {
        return location;
    }

    /**
     * Gets presentation time offset range
     *
     * <p>start--end presentation timestamp (PTS) range for video, measured relative to first complete frame
     *
     * @return presentation time offset range
     */
    public Range<Long> getCtsRange() {
        return ctsRange;
    }

    /**
     * Gets the bookmarks that have been located in the video.
     *
     * @return the bookmarks
     */
    public List<BookmarkInfo> getBookmarks() {
        return bookmarks;
    }

    /**
     * Gets frame rate information
     *
     * @return frame rate information
     */
    public Ternary getFrameRateResult() {
        return frameRateResult;
    }

    /**
     * Gets audio status e.g. whether audio is encrypted
     *
     * @return audio status e.g. whether audio is encrypted
     */
    public Ternary getAudioCheckResult() {
        return audioCheckResult;
    }

    /**
     * Get any additional information discovered during video processing e.g. SD card serial number of device
     *
     * @return additional information discovered during video processing
     */
    public Map<String, Variant> getAdditionalInformation() {
        return additionalInformation;
    }

    /**
     * Get prerecord transition in milliseconds
     *
     * @return prerecord transition in milliseconds
     */
    public long getPrerecordTransition() {
        return prerecordTransition;
    }

    /**
     * Is there a hole in the video due to the camera not receiving any frames during the app session?
     *
     * @return is there a hole in the video due to the camera not receiving any frames during the app session?
     */
    public boolean hasCorruptData() {
        return hasCorruptData;
    }

    /**
     * Get any key additional information about the asset e.g. maker, model, firmware
     *
     * @return any key additional information about the asset e.g. maker, model, firmware
     */
    public String getAssetInfo() {
        return assetInfo;
    }

    public int getFileIndex() {
        return this.fileIndex;
    }

    public boolean getPreRecord() {
        return this.preRecord;
    }

    public boolean getRoutineRecording() {
        return this.routineRecording;
    }

    public Date getRecordingStartTime() {
        return this.recordingStartTime;
    }

    public int getBasestationId() {
        return this.basestationId;
    }

    public int getRecorderId() {
        return this.recorderId;
    }

    public int getFieldTripId() {
        return this.fieldTripId;
    }

    public int getRecordingId() {
        return this.recordingId;
    }

    public int getCfgPreRecordSecs() {
        return this.cfgPreRecordSecs;
    }

    public short getInput() {
        return this.input;
    }

    public byte getBurnFlags() {
        return this.burnFlags;
    }

    public DeviceOperatorMetadata getOperator() {
        return this.operator;
    }

    public UUID getRecordingUuid() {
        return this.recordingUuid;
    }

    /**
     * Gets a new video download information object without any details from a file, only the digest
     *
     * @param fileDigest the SHA-256 digest of the file
     * @return a new video download information object without any details from a file, only the digest
     */
    public static VideoDownloadInfo digestOnly(final byte[] fileDigest) {
        // Every other field is zero or null and no header is read, so header-derived fields keep
        // their defaults.
        return new VideoDownloadInfo(fileDigest, null, DownloadedToStoredFileMapping.IDENTICAL, null, 0L, null, null,
            null, 0, 0, null, 0, 0, 0, null, null, null, null, null, null, null, 0L, false, null, null, false);
    }
}
