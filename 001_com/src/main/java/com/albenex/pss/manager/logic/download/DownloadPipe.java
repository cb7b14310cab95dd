/*
 * Builds and drives a chain of byte processors that each downloaded chunk passes through on its
 * way to the output file. Construction assembles the filter list in a fixed order: the feeder
 * first, an optional raw copy, type-specific parsers or a converter, digesters, and finally the
 * writer to storage. Callers push chunks with feed and call bytesExhausted once the source ends.
 * Only after that should they read getVideoInfo and the byte counters, because these report state
 * that the processors fill in while bytes flow.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DownloadedToStoredFileMapping;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.download.BmpProcessor;
import com.albenex.pss.manager.model.download.ByteProcessingPipe;
import com.albenex.pss.manager.model.download.ChargeLogProcessor;
import com.albenex.pss.manager.model.download.CsxBookmarksProcessor;
import com.albenex.pss.manager.model.download.CsxFileProcessor;
import com.albenex.pss.manager.model.download.DashZipProcessor;
import com.albenex.pss.manager.model.download.DigestProcessor;
import com.albenex.pss.manager.model.download.FfmpegConverterProcessor;
import com.albenex.pss.manager.model.download.GpsFilter;
import com.albenex.pss.manager.model.download.GpsFixFileProcessor;
import com.albenex.pss.manager.model.download.GpsLogProcessor;
import com.albenex.pss.manager.model.download.JpegProcessor;
import com.albenex.pss.manager.model.download.MediaFileMetadataProcessor;
import com.albenex.pss.manager.model.download.Mp3Processor;
import com.albenex.pss.manager.model.download.Mp4BoxProcessor;
import com.albenex.pss.manager.model.download.Mp4RecoveryProcessor;
import com.albenex.pss.manager.model.download.PssEventLogProcessor;
import com.albenex.pss.manager.model.download.PssFrameRateProcessor;
import com.albenex.pss.manager.model.download.PssQBoxProcessor;
import com.albenex.pss.manager.model.download.VideoFileTypeProbeProcessor;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.Ternary;
import com.albenex.pss.util.media.AudioQualityCheck;
import com.albenex.pss.util.mp4.Mp4Builder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

/**
 * Constructs a pipe for processing download stream bytes on their way to storage.
 */
public class DownloadPipe {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final DownloadPipeOutputFile file;
    private final PssFileType type;
    private final MediaFileConversionInfo conversion;
    private final boolean computeInputDigest;
    private final GeoFixEntry.GeoLocationSource locationSource;

    /**
     * Built from the finished filter list at the end of the constructor.
     */
    private final ByteProcessingPipe pipe;
    /**
     * Always the first filter; feed offers each chunk here before the pipe runs.
     */
    private final ByteProcessingPipe.ProducerFromBytes feeder;
    /**
     * Bytes pass through the processors in list order, so the position at which each one is added
     * or inserted matters.
     */
    private final List<ByteProcessingPipe.PipeProcessor> filters = new ArrayList<>();
    /**
     * Forwarded only to the final ConsumerToStream.
     */
    private final boolean readOnly;

    /**
     * Source of the metadata reported by getVideoInfo. It is set during construction, or, for
     * PSS/MP4 without conversion, only once the type probe has seen enough bytes, so it can still
     * be null afterwards.
     */
    private MediaFileMetadataProcessor mediaFilter;
    private PssFrameRateProcessor frameRateCheck;
    private Mp4RecoveryProcessor mp4recontainer;
    private DigestProcessor outputDigestProcessor;
    private DigestProcessor inputDigestProcessor;
    /**
     * Stays null unless bytesExhausted ran the audio check.
     */
    private Ternary audioCheckResult;

    /**
     * Private; instances come from create, which passes every argument through unchanged.
     */
    private DownloadPipe(PssFileType type, MediaFileConversionInfo conversion, boolean computeInputDigest,
            Consumer<Long> progress, Consumer<Long> onTransferProgress,
            DownloadPipeOutputFile file, long length, Date startTimestamp, Date endTimestamp,
            Logic logic, Device device, String localFilename,
            GeoFixEntry.GeoLocationSource locationSource, GpsFilter gpsFilter, boolean readOnly) throws IOException {
        this.logic = logic;
        this.file = file;
        this.type = type;
        // A conversion that is not actually required is dropped, so later code can treat
        // conversion == null as "no ffmpeg step".
        this.conversion = conversion != null && conversion.isConversionRequired() ? conversion : null;
        this.computeInputDigest = computeInputDigest;
        this.locationSource = locationSource;
        this.feeder = new ByteProcessingPipe.ProducerFromBytes();
        this.readOnly = readOnly;

        // The filter list has to be complete before it is handed to the ByteProcessingPipe below.
        addFilters(file, length, startTimestamp, endTimestamp, logic, device, localFilename, onTransferProgress, gpsFilter);
        this.pipe = new ByteProcessingPipe(progress, onTransferProgress, filters, length);
    }

    /**
     * The order is feeder, optional tee, type processors, digest, and the writer last, so the
     * writer stores the bytes as left by every processor before it.
     */
    private void addFilters(DownloadPipeOutputFile file, long length, Date startTimestamp, Date endTimestamp,
            Logic logic, Device device, String localFilename,
            Consumer<Long> onWriteProgress, GpsFilter gpsFilter) throws IOException {
        filters.add(feeder);
        setupVerbatimCopyIfRequired(file);
        if (type.isMedia()) {
            addMediaFilters(length, startTimestamp, endTimestamp);
        } else {
            if (type == PssFileType.PSS_EVENT_LOG) {
                filters.add(new PssEventLogProcessor(logic, device, localFilename));
            } else if (type == PssFileType.GPS_LOG) {
                filters.add(new GpsLogProcessor(logic, locationSource, device, localFilename, true, gpsFilter));
            } else if (type == PssFileType.GPS_DB_FIX) {
                filters.add(new GpsFixFileProcessor(logic, locationSource, device, localFilename));
            } else if (type == PssFileType.CSX_BOOKMARKS) {
                filters.add(new CsxBookmarksProcessor(logic, device, localFilename));
            } else if (type == PssFileType.POWER_LOG) {
                filters.add(new ChargeLogProcessor(logic, device, localFilename));
            }
            // Non-media types get a digester only for DIGEST_ONLY or when the caller asked for a
            // digest. It is kept as outputDigestProcessor so that getVideoInfo can return a
            // digest-only result.
            if (type == PssFileType.DIGEST_ONLY || computeInputDigest) {
                outputDigestProcessor = new DigestProcessor(DigestController.createDigester(DigestController.DEFAULT_DIGEST_TYPE));
                filters.add(outputDigestProcessor);
            }
        }
        filters.add(new ByteProcessingPipe.ConsumerToStream(file, onWriteProgress, readOnly));
    }

    /**
     * Mirrors the raw download into the originals directory when one is configured, using the
     * file-store-relative path. For example, "a/b.mp4" becomes <originals>\a\b.mp4 on Windows,
     * because '/' is replaced by the platform separator.
     */
    private void setupVerbatimCopyIfRequired(DownloadPipeOutputFile file) throws IOException {
        String verbatimCopyDir = logic != null ? logic.getInitSettings().getDownloadOriginalsPath() : null;
        if (verbatimCopyDir != null) {
            File f = new File(verbatimCopyDir, file.getPathRelativeToFileStoreRoot().replace('/', File.separatorChar));
            File dir = f.getParentFile();
            // A missing parent directory that cannot be created aborts construction with an
            // IOException rather than silently skipping the copy.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Failed to create directory " + dir);
            }
            // Placed directly after the feeder, so the copy receives the bytes before any
            // conversion or recontainering.
            filters.add(new ByteProcessingPipe.TeePipeProcessor(f));
        }
    }

    /**
     * durationMs is the end minus the start timestamp, for example 61000 - 1000 = 60000 ms. It is
     * null if either timestamp is missing, and it is used only by Mp4BoxProcessor.
     */
    private void addMediaFilters(long length, Date startTimestamp, Date endTimestamp) throws IOException {
        Long durationMs;
        if (endTimestamp != null && startTimestamp != null) {
            durationMs = endTimestamp.getTime() - startTimestamp.getTime();
        } else {
            durationMs = null;
        }
        // Remembers the slot after the feeder and tee, so that an input digester can later be
        // inserted ahead of the conversion and the parsers and hash the bytes exactly as
        // downloaded.
        int firstFilterIndex = filters.size();
        // The converter goes before the media processors, so they see converted output, not
        // downloaded bytes.
        addConversionFilter(filters);
        switch (type) {
            case PSS:
            case MP4:
                if (conversion == null) {
                    // Without conversion, the actual container is decided by probing the bytes.
                    // The probe supplies the processors once it knows the type: for PSS an input
                    // digest, box parsing, a frame-rate check and an MP4 recontainer; for MP4 a
                    // box processor; for anything else none.
                    filters.add(new VideoFileTypeProbeProcessor() {
                        @Override
                        public List<ByteProcessingPipe.PipeProcessor> getNewProcessorsForFileType(PssFileType probedType) {
                            ArrayList<ByteProcessingPipe.PipeProcessor> processors = new ArrayList<>();

                            switch (probedType) {
                                case PSS:
                                    // The probe path creates its own input digester, because
                                    // mediaFilter is still null when the check after the switch
                                    // runs during construction.
                                    inputDigestProcessor = new DigestProcessor(DigestController.createDigester(DigestController.DEFAULT_DIGEST_TYPE));
                                    processors.add(inputDigestProcessor);

                                    PssQBoxProcessor qbp = new PssQBoxProcessor();
                                    mediaFilter = qbp;
                                    processors.add(mediaFilter);
                                    frameRateCheck = new PssFrameRateProcessor();
                                    processors.add(frameRateCheck);
                                    mp4recontainer = new Mp4RecoveryProcessor(Mp4Builder.FileType.MP4, (int) length, startTimestamp, qbp, false);
                                    processors.add(mp4recontainer);

                                    break;
                                case MP4:
                                    mediaFilter = new Mp4BoxProcessor(durationMs);
                                    processors.add(mediaFilter);
                                    break;
                                default:
                            }

                            return processors;
                        }
                    });
                } else { // conversion to MP4 only
                    mediaFilter = new Mp4BoxProcessor(durationMs);
                    filters.add(mediaFilter);
                }
                break;
            // Recovery parses in recovery mode, checks the frame rate and rebuilds the container,
            // writing MP4 for MP4_RECOVER and MOV for MOV_RECOVER.
            case MP4_RECOVER:
            case MOV_RECOVER:
                PssQBoxProcessor qbp = new PssQBoxProcessor();
                qbp.setRecoveryMode(true);
                mediaFilter = qbp;
                filters.add(mediaFilter);
                frameRateCheck = new PssFrameRateProcessor();
                filters.add(frameRateCheck);
                Mp4Builder.FileType recoveryFileType = type == PssFileType.MP4_RECOVER ? Mp4Builder.FileType.MP4 : Mp4Builder.FileType.MOV;
                mp4recontainer = new Mp4RecoveryProcessor(recoveryFileType, (int) length, startTimestamp, qbp, false);
                filters.add(mp4recontainer);

                break;
            case UNSUPPORTED_MEDIA:
            case DIGEST_ONLY:
                // no additional processing beyond what has been already taken care of
                break;
            case CSX:
                mediaFilter = new CsxFileProcessor(length, startTimestamp);
                filters.add(mediaFilter);
                break;
            case JPEG:
                mediaFilter = new JpegProcessor();
                filters.add(mediaFilter);
                break;
            case BMP:
                mediaFilter = new BmpProcessor();
                filters.add(mediaFilter);
                break;
            case MP3:
                mediaFilter = new Mp3Processor();
                filters.add(mediaFilter);
                break;
            case DASHZIP:
                // Requires a non-null logic, which is dereferenced here unconditionally.
                mediaFilter = new DashZipProcessor(logic.getDownloadTempDir(), logic.getInitSettings().getFrameReadTimeoutSeconds());
                filters.add(mediaFilter);
                break;
            default:
                // Any type not listed is treated as a programming error and raises an Error, not
                // an IOException.
                throw new Error("Can't construct download pipeline for file type " + type);
        }
        // if we are probing file type, we take care of digesting input file there
        // otherwise the input is digested separately only when the stored file differs from the downloaded one
        if (mediaFilter != null && mediaFilter.getFileMapping() != DownloadedToStoredFileMapping.IDENTICAL) {
            inputDigestProcessor = new DigestProcessor(DigestController.createDigester(DigestController.DEFAULT_DIGEST_TYPE));
            filters.add(firstFilterIndex, inputDigestProcessor);
        }
        // Appended after every media processor and just before the writer, which addFilters adds
        // next, so it hashes exactly what is stored.
        outputDigestProcessor = new DigestProcessor(DigestController.createDigester(DigestController.DEFAULT_DIGEST_TYPE));
        filters.add(outputDigestProcessor);
    }

    /**
     * Requires logic to be non-null whenever a conversion is set.
     */
    private void addConversionFilter(List<ByteProcessingPipe.PipeProcessor> processors) throws FileNotFoundException, IOException {
        if (conversion != null) {
            processors.add(new FfmpegConverterProcessor(logic.getInitSettings(), logic.getDownloadTempDir(), conversion));
        }
    }

    /**
     * Each call queues one chunk and then lets the processors advance over whatever bytes are
     * available.
     */
    public void feed(byte[] bytes) throws IOException {
        feeder.offer(bytes);
        pipe.process();
    }

    /**
     * Checks audio only for video types with logic present, the check not disabled in settings, a
     * parsed mediaFilter, and an audio codec that Codec recognises.
     */
    private boolean isAudioCheckRequired() {
        return logic != null && type.isVideoFile() && !logic.getInitSettings().getSkipAudioQualityCheck() && mediaFilter != null && Codec.forDbValue(mediaFilter.getAudioCodec()) != null;
    }

    /**
     * Returns OTHER when the store offers no direct-access file or reading fails, and the actual
     * check result otherwise.
     */
    private Ternary doAudioCheck() {
        Ternary result = Ternary.OTHER; // to return value for unexpected error, where we could not check audio due to other problems

        try {
            File local = this.file.getDirectAccessFile();
            if (local != null) {
                AudioQualityCheck ac = new AudioQualityCheck(this.logic.getInitSettings(), local);
                result = ac.checkAudio();
                if (result.equals(Ternary.FALSE)) {
                    LOG.warn("Unacceptable audio quality: %s", ac.getProblem());
                } else if (result.equals(Ternary.OTHER)) {
                    LOG.warn("Unable to sample audio quality: %s", ac.getProblem());
                }
            }
        } catch (IOException e) {
            LOG.error(e, "Audio quality check failed");
        }
        return result;
    }

    public void bytesExhausted() throws IOException {
        // The pipe is flushed first so that the output file is complete before the audio check
        // reads it from disk.
        pipe.bytesExhausted();
        if (isAudioCheckRequired()) {
            audioCheckResult = doAudioCheck();
        }
    }

    /**
     * Prefers the CTS range span (start 500, stop 10500 gives 10000), then the recontainer's
     * estimate, then the parser's own duration. Requires mediaFilter to be non-null.
     */
    private long getDuration() {
        Range<Long> ctsRange = mediaFilter.getCtsRange();
        if (ctsRange != null) {
            return ctsRange.getStop() - ctsRange.getStart();
        } else if (mp4recontainer != null) {
            return mp4recontainer.getEstimatedDuration();
        } else {
            return mediaFilter.getDuration();
        }
    }

    public long getBytesWrittenToStorage() {
        return pipe.getBytesWrittenToStorage();
    }

    public VideoDownloadInfo getVideoInfo(boolean getAdditionalInfo) {
        // Without a parser, non-MP4 types return a digest-only info or null. An MP4 gets an empty
        // PssQBoxProcessor that is stored in the field, so default metadata is reported now and on
        // later calls.
        if (mediaFilter == null) {
            if (type != PssFileType.MP4) {
                if (outputDigestProcessor != null) {
                    return VideoDownloadInfo.digestOnly(outputDigestProcessor.getDigest());
                }
                return null;
            } else {
                // fall back to an empty processor so default metadata can be reported
                mediaFilter = new PssQBoxProcessor();
            }
        }

        int frameWidth = mediaFilter.getFrameWidth();
        int frameHeight = mediaFilter.getFrameHeight();

        Integer originalOffset = null;
        DownloadedToStoredFileMapping fileMapping;
        // A mapping back to the downloaded bytes is reported only when a digest was requested and
        // there was no conversion. A recontainered file maps as MDAT, with the offset of the mdat
        // content, only on a perfect fit; otherwise it has no mapping.
        if (computeInputDigest) {
            if (conversion == null) {
                if (mp4recontainer != null) {
                    fileMapping = mp4recontainer.wasPerfectMdatFit() ? DownloadedToStoredFileMapping.MDAT : null;
                    if (fileMapping == DownloadedToStoredFileMapping.MDAT) {
                        originalOffset = mp4recontainer.getMdatContentOffset();
                    }
                } else {
                    fileMapping = mediaFilter.getFileMapping();
                }
            } else {
                // converted output cannot be mapped back to the downloaded bytes
                fileMapping = null;
            }
        } else {
            fileMapping = null;
        }
        // outputDigestProcessor is set on every media path, so it is non-null here. A missing
        // frame-rate check reports OTHER, and audioCheckResult is null if the audio check never
        // ran.
        return new VideoDownloadInfo(outputDigestProcessor.getDigest(),
                inputDigestProcessor == null ? null : inputDigestProcessor.getDigest(),
                fileMapping, originalOffset, getDuration(),
                mediaFilter.getStartTime(), mediaFilter.getEndOfRecording(), mediaFilter.getPssHeader(),
                frameWidth, frameHeight, mediaFilter.getDar(),
                mediaFilter.getTicksPerFrame(), mediaFilter.getVideoCodec(), mediaFilter.getAudioCodec(),
                mediaFilter.getTransform(), mediaFilter.getLocation(), mediaFilter.getCtsRange(), mediaFilter.getBookmarks(),
                frameRateCheck == null ? Ternary.OTHER : frameRateCheck.hasFrameLoss(),
                audioCheckResult,
                getAdditionalInfo ? mediaFilter.getAdditionalInformation() : null,
                mediaFilter.getPrerecordTransition(), mediaFilter.hasCorruptData(),
                null, null, false
        );
    }

    public long getBytesRead() {
        return pipe.getBytesRead();
    }

    public long getBytesExpected() {
        return pipe.getBytesExpected();
    }

    public void shutdown() {
        pipe.shutdown();
    }

    public static DownloadPipe create(PssFileType type, MediaFileConversionInfo conversion, boolean computeInputDigest,
            Consumer<Long> progress, Consumer<Long> onTransferProgress,
            DownloadPipeOutputFile file, long length, Date startTimestamp, Date endTimestamp,
            Logic logic, Device device, String localFilename,
            GeoFixEntry.GeoLocationSource locationSource, GpsFilter gpsFilter,
            boolean readOnly) throws IOException {
        return new DownloadPipe(type, conversion, computeInputDigest, progress, onTransferProgress, file, length, startTimestamp, endTimestamp,
                logic, device, localFilename, locationSource, gpsFilter, readOnly);
    }
}
