/*
 * Composes a redaction project's original clip into one MP4, then stores it as a video file and
 * adds a new clip to the incident. The constructor works out the clip's start and end offsets and
 * its duration from the clip times and its video files, picks the target format and registers the
 * progress step. doRun gathers the inputs, either one list of whole files or video and audio lists
 * built from a multi-file manifest, and builds a single ffmpeg command in applyCommandArgs. It
 * runs that command, may run a second stream-copy pass that resets rotation metadata, and hands
 * the result to processCombinedFile. That method streams the file into storage and updates the
 * database. Project existence is checked between stages, and any failure records an error message
 * and a status on the project.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionProgressStage;
import com.albenex.pss.manager.logic.download.DownloadPipe;
import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.lock.SystemLockOwner;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.FunctionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class ConcatenateAndClipForRedactionTask extends ExportTask implements InterruptibleTask
{
    /**
     * Used only for the time estimate in the constructor. For example, 150,000,000 bytes is 1.2e9
     * bits, which takes 1000 ms at this rate, so the estimate is 1150 ms.
     */
    private static final int FFMPEG_CONCAT_RATE = 1200000000; // 1.2 Gbps in bits per second

    private static final Log LOG = Log.makeLog();

    /**
     * Marked volatile so that a write from the thread calling interrupt is seen by the thread
     * running doRun.
     */
    private volatile boolean interrupted = false;

    /**
     * Create a temp file for the composed and clipped video.
     */
    protected ExportTempFile clippedAndConcatenatedMp4;

    /**
     * Create a temp file for the intermediate output before rotation metadata is removed.
     */
    protected ExportTempFile intermediateMp4;

    private final RedactionProject project;
    /**
     * Offset in milliseconds from the first video file's start to the clip's start. It is null
     * when the two times are equal.
     */
    private final Long clipStartTimeMs;
    /**
     * Measured from the first file's start, not from the last file's. It is null when the clip
     * ends exactly where the last file ends.
     */
    private final Long clipEndTimeMs;
    private final Integer videoSourceIndex;
    private final Integer audioSourceIndex;
    private final IncidentVideoClip clip;

    /**
     * Set per file in processStandardVideo, or from the builder in processMultiFileVideo. A value
     * of zero means no video input is added to the command.
     */
    private int videoConcatCount;

    /**
     * Only processMultiFileVideo sets this. On the standard path it stays zero, so no separate
     * audio input is added.
     */
    private int audioConcatCount;

    /**
     * Output length in seconds. It feeds the -t option, the progress step size and the file specs.
     */
    private double durationInSeconds;

    private final TargetVideoFormat format;

    public ConcatenateAndClipForRedactionTask(ExportTaskHelper helper, RedactionProject project)
    {
        super(helper);
        // Registration lets the helper reach interrupt(), which sets the flag that doRun checks.
        helper.registerInterruptibleTask(this);

        this.project = project;
        this.clip = project.getOriginalClip();
        this.videoSourceIndex = this.clip.getVideoStreamIndex();
        // Audio falls back to stream 0 when the project names none. The video index may stay null,
        // and the later specs replace null with 0.
        this.audioSourceIndex = project.getAudioStreamIndex() != null ? project.getAudioStreamIndex() : 0;
        List<VideoFile> videoFiles = clip.getVideoFiles();

        // The offset is clamped at 0 when the clip starts before the first file. For example, a
        // file starting at 10:00:00.000 and a clip starting at 10:00:05.500 give 5500.
        if (!DateUtil.areEqual(videoFiles.get(0).getStartTimeStamp(), clip.getStartTimeStamp()))
        {
            clipStartTimeMs = Math.max(0L, clip.getStartTimeStamp().getTime() - videoFiles.get(0).getStartTimeStamp().getTime());
        }
        else
        {
            clipStartTimeMs = null;
        }

        // If the clip's end is before the last video's end time, then we need to clip it
        if (!DateUtil.areEqual(videoFiles.get(videoFiles.size() - 1).getEndTimeStamp(), clip.getEndTimeStamp()))
        {
            // For example, files 10:00:00–10:01:00 and 10:01:00–10:02:00 with a clip ending at
            // 10:01:30 give 90000.
            clipEndTimeMs = clip.getEndTimeStamp().getTime() - videoFiles.get(0).getStartTimeStamp().getTime();
        }
        else
        {
            clipEndTimeMs = null;
        }

        // The unclipped duration is the sum of the file durations. The branches below replace it
        // when either end is clipped.
        this.durationInSeconds = videoFiles.stream().mapToDouble(VideoFile::getDurationInSeconds).sum();

        if (clipStartTimeMs != null || clipEndTimeMs != null)
        {
            // With start 5500 and end 90000 the duration is 84.5 s. With only a start offset, 5.5
            // s is taken off the sum. With only an end offset, the duration is 90 s, because that
            // offset already counts from the first file's start.
            if (clipStartTimeMs != null && clipEndTimeMs != null)
            {
                durationInSeconds = (clipEndTimeMs - clipStartTimeMs) / 1000.0d;
            }
            else if (clipStartTimeMs != null)
            {
                durationInSeconds -= clipStartTimeMs / 1000.0d;
            }
            else
            {
                durationInSeconds = clipEndTimeMs / 1000.0d;
            }
        }

        EvidenceExportConvertedTargetVideoFormatEvaluator targetFormatEvaluator = new EvidenceExportConvertedTargetVideoFormatEvaluator(helper, new ExportVideoFileAccessorProvider(helper), clip, videoFiles.get(0));
        this.format = targetFormatEvaluator.get();

        // The summed input size is used as the size estimate for both temp files and as the basis
        // of the time estimate.
        long inputSize = videoFiles.stream().mapToLong(FileSpaceObject::safeGetSize).sum();
        this.clippedAndConcatenatedMp4 = new ExportTempFile(this, false, "clipped and concatenated video", inputSize, true);
        this.intermediateMp4 = new ExportTempFile(this, false, "intermediate video", inputSize, true);

        long encodingTimeEstimateInMillis = 150L + Math.round(1000.0 * inputSize * 8.0d /* inputSize is in bytes */ / FFMPEG_CONCAT_RATE);

        // Progress units are tenths of a second, so an 84.5 s output gives 845 units.
        addProgressStep("Creating video file", (int) (durationInSeconds * 10), encodingTimeEstimateInMillis);
    }

    public ExportTempFile getOutput()
    {
        return this.clippedAndConcatenatedMp4;
    }

    @Override
    protected void doRun() throws InterruptedException, IOException
    {
        try
        {
            // A copy is taken so the list used here is independent of later changes to the clip's
            // list.
            ArrayList<VideoFile> videos = new ArrayList<>(clip.getVideoFiles());
            // If any file is multi-file, the manifest path is taken. That path uses only the first
            // file.
            boolean hasMultiFile = videos.stream().anyMatch(VideoFile::isMultiFile);
            // Collects the local paths of every input file. Being a set, a path added twice is
            // kept only once.
            HashSet<String> inputs = new HashSet<>();
            VideoProcessingResult processVideoResult = hasMultiFile ? processMultiFileVideo(inputs) : processStandardVideo(inputs);
            File intermediateFile = intermediateMp4.getTargetFile("intermediate", ".mp4");
            File combinedFile = clippedAndConcatenatedMp4.getTargetFile("concat", ".mp4");
            ExportFfmpegCommand ffmpeg = mkFfmpegCommand();

            if (!inputs.isEmpty())
            {
                ffmpeg.addInputs(inputs);
            }

            // The clip's transform chooses the filter for the main pass. The first file's
            // transform decides whether the intermediate output is probed for leftover rotation.
            SimpleTransformMatrix clipTransform = project.getOriginalClip().getTransform();
            SimpleTransformMatrix videoTransform = videos.get(0).getTransform();

            applyCommandArgs(processVideoResult, ffmpeg, intermediateFile, clipTransform);
            // Both checks happen before the long ffmpeg run. This is the only point where the
            // interrupt flag is read.
            validateProject();
            checkInterrupted();

            LOG.info("Composing file %s", combinedFile.getPath());
            ffmpeg.run();

            // Remove rotation metadata if a transform was applied
            if (videoTransform == SimpleTransformMatrix.IDENT || !videoHasTransform(intermediateFile))
            {
                // Use file as-is
                Files.move(intermediateFile.toPath(), combinedFile.toPath());
            }
            else
            {
                ExportFfmpegCommand ffmpegTransformRemoval = mkFfmpegCommand();
                ffmpegTransformRemoval.add("-i", intermediateFile.getPath());
                ffmpegTransformRemoval.add("-c", "copy");
                ffmpegTransformRemoval.add("-metadata:s:v:0", "rotate=0");
                ffmpegTransformRemoval.outputFile(combinedFile);
                LOG.info("Removing rotation metadata from %s to %s", intermediateFile.getPath(), combinedFile.getPath());
                validateProject();
                ffmpegTransformRemoval.run();
            }

            // The size of the finished file becomes the size used for the space reservation and
            // for the download pipe's progress.
            processCombinedFile(combinedFile, combinedFile.length(), videos);
        }
        catch (Throwable e)
        {
            // Interruption maps to CANCELLING and every other failure maps to ANALYSIS_ERROR. The
            // status and message are recorded before the exception is rethrown to the caller.
            boolean isInterrupted = e instanceof InterruptedException;
            this.project.setErrorMessage(e.getMessage());
            helper.getLogic().calipsaRedactionLogic().updateProjectStatusInDbIfChanged(this.project, isInterrupted ? ProjectStatus.CANCELLING : ProjectStatus.ANALYSIS_ERROR);
            throw e;
        }
    }

    /**
     * Feeds the file through a download pipe that has no storage file and only no-op callbacks,
     * just to parse its video info. It returns true when the parsed transform is not identity. Any
     * error is logged and treated as "no transform", so doRun then moves the file as-is.
     */
    boolean videoHasTransform(File intermediateFile)
    {
        try
        {
            // Process video and create DownloadPipeState object
            DownloadPipe pipe = DownloadPipe.create(PssFileType.MP4, null, false, bytesWritten -> {
            }, n -> {
            }, null, 0L, null, null,
                    helper.getLogic(), null, "", null, null, true);
            try (InputStream in = Files.newInputStream(intermediateFile.toPath()))
            {
                // The callback can only return a value, so feed failures are wrapped in an Error.
                // That Error reaches the outer catch.
                FunctionUtil.applyToStream(in, bytes ->
                {
                    try
                    {
                        pipe.feed(bytes);
                        return true;
                    }
                    catch (Exception ex)
                    {
                        throw new Error("Download pipe error", ex);
                    }
                });
                // The end of input is signalled before the info is read. shutdown runs in the
                // finally block whether or not feeding succeeded.
                pipe.bytesExhausted();
            }
            finally
            {
                pipe.shutdown();
            }
            VideoDownloadInfo info = pipe.getVideoInfo(false);
            return info.getTransform() != SimpleTransformMatrix.IDENT;
        }
        catch (Throwable e)
        {
            LOG.error("Error processing video file for transform calculation", e);
            return false;
        }
    }

    @Override
    protected void updateProgress(int progress)
    {
        super.updateProgress(progress);
        // Every progress change is also sent to the redaction logic, reported as the
        // CREATE_COMPOSITION stage with the task's percentage.
        helper.getLogic().calipsaRedactionLogic().fireUpdateRedactionProjectProgress(project, CalipsaRedactionProgressStage.CREATE_COMPOSITION, getPercentageProgress());
    }

    @Override
    public void interrupt()
    {
        // This only sets the flag. doRun notices it once, just before starting ffmpeg.
        this.interrupted = true;
    }

    private void checkInterrupted() throws InterruptedException
    {
        if (this.interrupted)
        {
            // doRun's catch turns this exception into the CANCELLING status.
            throw new InterruptedException("Composite task for redaction was interrupted");
        }
    }

    /**
     * Result of processing video concatenation.
     */
    private static class VideoProcessingResult
    {
        /**
         * Either a single media file or a concat list ending in .txt. applyCommandArgs tells the
         * two apart by that suffix.
         */
        public File videoIncludesFile;
        /**
         * Set only on the multi-file path.
         */
        public File audioIncludesFile;
        /**
         * Set when any source's audio codec cannot be copied into MP4.
         */
        boolean transcodeAudio;
        /**
         * When true, this forces audio transcoding in applyCommandArgs whatever transcodeAudio
         * says.
         */
        boolean smoothAudioTimestamps;

    }

    /**
     * Process a standard (non-multifile) video for ffmpeg concatenation.
     *
     * @param inputs the set to add input files to
     * @return result containing the include file(s)
     */
    VideoProcessingResult processStandardVideo(HashSet<String> inputs) throws IOException
    {
        VideoProcessingResult result = new VideoProcessingResult();
        List<VideoFile> inputVideoFiles = new ArrayList<>();

        for (VideoFile video : clip.getVideoFiles())
        {
            // Counted once per file, so the count equals the list size. A count of 1 means a
            // single plain input.
            videoConcatCount++;
            inputVideoFiles.add(video);

            if (!isAcceptableAudioForMp4(video.getAudioCodec()))
            {
                result.transcodeAudio = true;
            }
        }

        // Always true on this path, so standard videos always have their audio re-encoded to AAC.
        result.smoothAudioTimestamps = true;

        // A clip with no files leaves videoIncludesFile null, and videoConcatCount is then zero.
        if (!inputVideoFiles.isEmpty())
        {
            result.videoIncludesFile = createConcatFileList(inputVideoFiles, inputs);
        }

        return result;
    }

    /**
     * Process a multifile video for ffmpeg concatenation.
     *
     * @param inputs the set to add input files to
     * @return result containing the include file(s) for video and audio
     */
    VideoProcessingResult processMultiFileVideo(HashSet<String> inputs) throws IOException
    {
        VideoProcessingResult result = new VideoProcessingResult();
        // Only the first file is read; its manifest supplies the pieces to join.
        VideoFile video = clip.getVideoFiles().get(0);
        // The start offset is converted to seconds (5500 becomes 5.5) and goes with the clipped
        // duration. Null stream indexes become 0.
        ExportVideoFileSpec videoSpec = new ExportVideoFileSpec(video, null,
                clipStartTimeMs != null ? clipStartTimeMs / 1000.0d : 0.0d,
                durationInSeconds, null,
                videoSourceIndex != null ? videoSourceIndex : 0,
                audioSourceIndex != null ? audioSourceIndex : 0);

        // The last argument is true for the video builder and false for the audio builder. Each
        // writes its own input file and adds its paths to the shared inputs set.
        WatchGuardVideoFfmpegConcatBuilder videoBuilder = new WatchGuardVideoFfmpegConcatBuilder(inputs, this, videoSpec, true);
        videoBuilder.processManifest(videoSpec.startOffset, videoSpec.duration);
        videoConcatCount = videoBuilder.getConcatFileCount();
        result.videoIncludesFile = videoBuilder.generateInputFile();

        WatchGuardVideoFfmpegConcatBuilder audioBuilder = new WatchGuardVideoFfmpegConcatBuilder(inputs, this, videoSpec, false);
        audioBuilder.processManifest(videoSpec.startOffset, videoSpec.duration);
        audioConcatCount = audioBuilder.getConcatFileCount();
        // transcodeAudio and smoothAudioTimestamps stay false on this path, so applyCommandArgs
        // copies the audio stream.
        result.audioIncludesFile = audioBuilder.generateInputFile();

        return result;
    }

    /**
     * Builds the main pass: the start seek, the video and optional audio inputs, the transform
     * filter, duration, codec options and the output. The output goes to the file passed in, which
     * doRun gives as the intermediate file. The -ss and concat demuxer flags are added just before
     * the input they belong to.
     */
    void applyCommandArgs(VideoProcessingResult result, ExportFfmpegCommand ffmpeg, File combinedFile, SimpleTransformMatrix transform)
    {
        if (clipStartTimeMs != null || clipEndTimeMs != null)
        {
            // Locale.ROOT keeps a '.' decimal separator. For example, 5500 ms becomes "5.500".
            // When only the end is clipped, this gives "0.000".
            ffmpeg.add("-ss", String.format(Locale.ROOT, "%.3f", (clipStartTimeMs == null ? 0L : clipStartTimeMs) / 1000.0d));
        }

        if (videoConcatCount > 0)
        {
            // A single plain file is a direct input. A .txt list needs the concat demuxer, and
            // "-safe 0" lets that list contain absolute paths.
            if (videoConcatCount == 1 && !StringUtil.endsWithIgnoreCase(result.videoIncludesFile.getPath(), ".txt"))
            {
                // Only use -i for a single file if it's not a concat file
                ffmpeg.add("-i", result.videoIncludesFile.getPath());
            }
            else
            {
                ffmpeg.add("-safe", "0", "-f", "concat");
                ffmpeg.inputSingleFile(result.videoIncludesFile);
            }
        }

        if (audioConcatCount > 0)
        {
            // On the multi-file path the audio comes from its own list and is handled the same way
            // as the video.
            if (audioConcatCount == 1 && !StringUtil.endsWithIgnoreCase(result.audioIncludesFile.getPath(), ".txt"))
            {
                // Only use -i for a single file if it's not a concat file
                ffmpeg.add("-i", result.audioIncludesFile.getPath());
            }
            else
            {
                ffmpeg.add("-safe", "0", "-f", "concat");
                ffmpeg.inputSingleFile(result.audioIncludesFile);
            }
        }

        // Returns true when a video filter was added. Filtered video cannot be stream-copied, so
        // it must be re-encoded.
        boolean transformed = transform(ffmpeg, transform);

        if (clipStartTimeMs != null || clipEndTimeMs != null)
        {
            // Output duration, for example "84.500". It is added only when some clipping applies.
            ffmpeg.add("-t", String.format(Locale.ROOT, "%.3f", durationInSeconds));
        }

        if (transformed)
        {
            // Re-encodes to H.264 baseline at CRF 20 with the peak rate capped at the target
            // bitrate. The buffer is at least 2,000,000, so a bitrate of 1,500,000 gets a
            // 2,000,000 buffer and 4,000,000 gets 4,000,000.
            ffmpeg.add("-vcodec", "h264");

            ffmpeg.add("-fps_mode", "vfr");
            ffmpeg.add("-enc_time_base", "1:150");

            ffmpeg.add("-profile:v", "baseline");
            ffmpeg.add("-preset", "fast");
            ffmpeg.add("-crf", "20");
            ffmpeg.add("-maxrate:v", Integer.toString(this.format.getBitrate()));
            ffmpeg.add("-bufsize:v", Integer.toString(Math.max(2000000, this.format.getBitrate())));
            ffmpeg.add("-video_track_timescale", "90000");
        }
        ffmpeg.add("-pix_fmt", "yuv420p");
        ffmpeg.add("-g", "50");
        if (!transformed)
        {
            // Without a filter, the video stream is copied unchanged.
            ffmpeg.add("-c:v", "copy");
        }

        boolean transcodeAudio = result.transcodeAudio;

        if (result.smoothAudioTimestamps)
        {
            // Let ffmpeg clean up audio timestamps
            transcodeAudio = true;
            ffmpeg.add("-filter:a", "asetpts=NB_CONSUMED_SAMPLES/SR/TB");
        }

        ffmpeg.add("-c:a", transcodeAudio ? "aac" : "copy");

        // Clear rotation metadata
        ffmpeg.add("-metadata:s:v:0", "rotate=0");

        ffmpeg.add("-threads", "auto");

        ffmpeg.outputFile(combinedFile);
    }
    
    /**
     * Maps the clip transform to one ffmpeg video filter. Identity and unknown values add nothing
     * and return false, which leaves the video stream copied.
     */
    boolean transform(ExportFfmpegCommand ffmpeg, SimpleTransformMatrix transform)
    {
        switch (transform)
        {
            case IDENT:
                // Identity transform; do nothing
                break;
            case ROT_90:
                ffmpeg.add("-vf", "transpose=1");
                return true;
            case ROT_180:
                ffmpeg.add("-vf", "hflip,vflip");
                return true;
            case ROT_270:
                ffmpeg.add("-vf", "transpose=2");
                return true;
            case HFLIP:
                ffmpeg.add("-vf", "hflip");
                return true;
            case VFLIP:
                ffmpeg.add("-vf", "vflip");
                return true;
            case ROT_90_VFLIP:
                ffmpeg.add("-vf", "transpose=3");
                return true;
            case ROT_270_VFLIP:
                ffmpeg.add("-vf", "transpose=0");
                return true;
            default:
                LOG.warn("Unknown transform matrix %s", transform);
                break;
        }

        return false;
    }

    /**
     * Creates a file list file for ffmpeg concat demuxer.
     *
     * @param inputFiles the list of video files to concatenate
     * @param inputs     the set to add input files to
     * @return the file to use as input (either a concat file or the single video file)
     */
    File createConcatFileList(List<VideoFile> inputFiles, HashSet<String> inputs) throws IOException
    {
        if (inputFiles.isEmpty())
        {
            return null;
        }

        // A single file returns its own local path. Because that path does not end in .txt,
        // applyCommandArgs uses a plain -i input.
        if (inputFiles.size() == 1)
        {
            VideoFile video = inputFiles.get(0);
            String path = addVideoFile(inputs, video);
            return new File(path);
        }

        // Otherwise a concat demuxer list is written with one "file '<path>'" line per video, in
        // clip order.
        File fileList = getExportTempFile("filelist", ".txt");

        try (PrintWriter writer = new PrintWriter(fileList))
        {
            for (VideoFile video : inputFiles)
            {
                String path = addVideoFile(inputs, video);
                writer.println("file '" + path + "'");
            }
        }

        return fileList;
    }

    /**
     * Add a video file to the input set and return its path.
     *
     * @param inputs the set to add input files to
     * @param video  the video file to add
     * @return the path of the video file
     */
    String addVideoFile(HashSet<String> inputs, VideoFile video) throws IOException
    {
        // Every file gets the same spec, built from the clip offset and duration. accessVideo
        // supplies a local path, which is also recorded as an ffmpeg input.
        ExportVideoFileSpec videoSpec = new ExportVideoFileSpec(video, null,
                clipStartTimeMs != null ? clipStartTimeMs / 1000.0d : 0.0d,
                durationInSeconds, null,
                videoSourceIndex != null ? videoSourceIndex : 0,
                audioSourceIndex != null ? audioSourceIndex : 0);
        ExportVideoFileAccessor accessor = accessVideo(videoSpec);
        String path = accessor.getLocalPath();
        inputs.add(path);
        return path;
    }

    /**
     * Builds a pipe that writes the composed MP4 into the given store file and counts written
     * bytes in the live stats. Progress is sent as the COMPOSITION_DOWNLOAD_PIPE stage only when
     * the whole percentage changes. For example, 50,000,000 of 200,000,000 bytes reports 25. The
     * starting value of -1 makes the first callback always report.
     */
    DownloadPipe createDownloadPipe(Long videoSize, IncidentVideoClip original, Device source, String filename, ExclusiveFileStoreFile file) throws IOException
    {
        AtomicInteger lastPctReported = new AtomicInteger(-1);
        return DownloadPipe.create(PssFileType.MP4, null, false, bytesWritten ->
        {
            int currentPct = (int) (bytesWritten.longValue() * 100.0 / videoSize.longValue());
            if (currentPct != lastPctReported.get())
            {
                helper.getLogic().calipsaRedactionLogic().fireUpdateRedactionProjectProgress(project, CalipsaRedactionProgressStage.COMPOSITION_DOWNLOAD_PIPE, currentPct);
                lastPctReported.set(currentPct);
            }
        }, n -> helper.getLogic().getLiveStatsTracker().trackFootageBytesWritten(n), file, videoSize,
                original.getStartTimeStamp(), original.getEndTimeStamp(),
                helper.getLogic(), source, filename, null,
                null, false);
    }

    /**
     * Streams the composed file into the video's exclusive store file, which try-with-resources
     * closes on exit. It returns the bytes written to storage together with the parsed video info.
     * Any failure, including the Error thrown for feed problems, is rethrown as an Error.
     */
    DownloadPipeState runDownloadPipeOnComposedFile(Path downloadFile, Long videoSize, VideoFile videoFile, IncidentVideoClip original, Device source, String filename)
    {
        LOG.info("Running download pipe on composed file %s", downloadFile.toString());
        try
        {
            // Open the ExclusiveFileStoreFile for the video
            try (ExclusiveFileStoreFile file = helper.getLogic().getExclusiveFileStoreFile(videoFile))
            {
                DownloadPipe downloadPipe = createDownloadPipe(videoSize, original, source, filename, file);

                try (InputStream in = Files.newInputStream(downloadFile))
                {
                    FunctionUtil.applyToStream(in, bytes ->
                    {
                        try
                        {
                            downloadPipe.feed(bytes);
                            return true;
                        }
                        catch (Exception ex)
                        {
                            throw new Error("Download pipe error", ex);
                        }
                    });
                    downloadPipe.bytesExhausted();
                }
                finally
                {
                    downloadPipe.shutdown();
                }

                return new DownloadPipeState(downloadPipe.getBytesWrittenToStorage(), downloadPipe.getVideoInfo(true));
            }
        }
        catch (Throwable e)
        {
            throw new Error("Failed to process composed media file", e);
        }
    }

    /**
     * Process the combined file and update the database.
     *
     * @param combinedFile    the combined file
     * @param videoSize       size of composed file
     * @param sourceVideoFiles list of source video files
     */
    void processCombinedFile(File combinedFile, Long videoSize, List<VideoFile> sourceVideoFiles) throws IOException
    {
        // The composed file is recorded under the default prep device named in the init settings.
        Device source = helper.getLogic().deviceLogic().getSource(helper.getLogic().getInitSettings().getCalipsaRedactionDefaultPrepDevice());
        // The name is built from the video id and the job signature. A rerun of the same job
        // therefore finds the same record in createOrUpdateVideoFile.
        String filename = String.format("%s_%s.mp4", project.getVideoId(), helper.getJob().getSignature());

        VideoFile videoFile = null;

        try
        {
            validateProject();
            videoFile = createOrUpdateVideoFile(source, filename, sourceVideoFiles);

            // A complete, non-deleted record found under that name is reused. In that case the
            // download and the metadata update are skipped.
            if (!videoFile.isFileSpaceObjectComplete())
            {
                try
                {
                    // Space for the composed size is reserved before any bytes are written to
                    // storage.
                    helper.getLogic().reserveSpaceForDeviceFile(videoFile, videoSize, null);

                }
                catch (Throwable e)
                {
                    throw new Error("Failed to reserve space for video file", e);
                }
                DownloadPipeState state = runDownloadPipeOnComposedFile(combinedFile.toPath(), videoSize, videoFile, clip, source, filename);

                if (state == null)
                {
                    throw new Error("Failed to process media file. No state.");
                }

                VideoDownloadInfo info = state.getVideoInfo();
                // The returned entity is the reloaded, updated one and replaces the earlier
                // reference.
                videoFile = updateVideoMetadata(videoFile, info, state);
            }

            validateProject();

            Incident incident = helper.getIncident();
            IncidentVideoClip composedClip = createNewClipAndUpdateIncident(source, this.clip, videoFile, incident);

            try (PssHibernateThreadContext ctxt = helper.getLogic().getOuterContext(true))
            {
                // The project is reloaded by id. If it was deleted meanwhile, the context still
                // commits and an Error follows, which the catch below turns into cleanup and an
                // IOException.
                RedactionProject proj = ctxt.db.redactionProjects.getInitialized(this.project.getId());
                if (proj != null)
                {
                    proj.setLastUpdatedTimestamp(DateUtil.getNow());
                    proj.setComposedClip(composedClip);
                    proj.setExportJobId(null);
                    proj.setErrorMessage(null); // Clear any previous error
                    // Listeners are notified only after the commit succeeds.
                    ctxt.onCommit(() -> helper.getLogic().calipsaRedactionLogic().fireComposedClipCreated(proj));
                }
                ctxt.commit();
                if (proj == null)
                {
                    throw new Error("Redaction project no longer exists.");
                }
            }
        }
        catch (Throwable e)
        {
            // On any failure, a persisted video file is deleted before the error is rethrown as an
            // IOException. doRun's catch then records that IOException on the project.
            if (videoFile != null && !videoFile.isTransient())
            {
                LOG.info("Cleaning up video file %s after error : %s", videoFile.getName(), e.getMessage());
                helper.getLogic().videoLogic().deleteVideos(List.of(videoFile), null, null, SystemLockOwner.getInstance());
            }
            throw new IOException(e);
        }
    }

    /**
     * Looks up a video by source and name. If none exists, a new one is created. If one exists and
     * is neither deleted nor incomplete, it is returned untouched. Otherwise the existing record
     * is revived: its deletion time is cleared, its content flags are reset, its sources are
     * linked and its clip metadata is applied. Only a new record is saved explicitly; changes to
     * an existing one are committed through the context.
     */
    VideoFile createOrUpdateVideoFile(Device source, String filename, List<VideoFile> sourceVideoFiles)
    {
        LOG.info("Creating video file for composed clip %s", filename);
        try (PssHibernateThreadContext ctxt = helper.getLogic().getOuterContext(true))
        {
            VideoFile videoFile = ctxt.db.videoFiles.find(source, filename, true, false);
            boolean newVideo = false;
            if (videoFile == null)
            {
                videoFile = new VideoFile(source, filename, null, this.clip.getStartTimeStamp(), this.clip.getEndTimeStamp(), null,
                        false, null, 0, 0, this.project.getOwner());
                newVideo = true;
            }
            else if (videoFile.getDeletionTimeStamp() == null && videoFile.isFileSpaceObjectComplete())
            {
                ctxt.commit();
                return videoFile;
            }

            videoFile.setDeletionTimeStamp(null);
            videoFile.setContentOkay(false);
            videoFile.setContentLocal(false);
            videoFile.setSourceVideoFiles(sourceVideoFiles);
            AuditLocation location = ctxt.db.auditLocation.findOrCreate(AuditLocation.calipsa(Basestation.LOCAL));
            videoFile.update(clip.getOperator(), location, null, null, null, clip.getRecordingIdentifier(), null, DateUtil.getNow(), null, null, null,
                    null, null, null, null, null, null, null, clip.getOwner(), null, null, null, null);
            if (newVideo)
            {
                ctxt.db.videoFiles.save(videoFile);
            }
            ctxt.commit();
            return videoFile;
        }
        catch (Throwable e)
        {
            throw new Error("Failed to create or update video file", e);
        }
    }

    /**
     * Reloads the file by id in a fresh context and applies the parsed duration and stream
     * details. It marks the content as present and local, and corrects the reserved size when the
     * bytes written differ. Update events and vault notification happen after the context closes.
     */
    VideoFile updateVideoMetadata(VideoFile videoFile, VideoDownloadInfo info, DownloadPipeState state)
    {
        LOG.info("Updating video file metadata for composed clip %s", videoFile.getName());
        VideoFile vf;
        try (PssHibernateThreadContext ctxt = helper.getLogic().getOuterContext(true))
        {
            vf = ctxt.db.videoFiles.get(videoFile.getId());
            vf.updateTimes(null, null, null, false, info.getDuration());
            vf.update(null, null, info.getEndOfRecording(), null, null, info.getRecordingUuid(), null,
                    DateUtil.getNow(), null, info.getFrameWidth(), info.getFrameHeight(),
                    info.getVideoDar(), info.getTicksPerFrame(), info.getTransform(),
                    info.getVideoCodec(), info.getAudioCodec(), info.getFrameRateResult(),
                    info.getAudioCheckResult(), null, null, null, info.getPrerecordTransition(), info.getRoutineRecording());

            vf.setContentOkay(true);
            vf.setContentLocal(true);

            if (vf.getSize().longValue() != state.getBytesWrittenToStorage())
            {
                helper.getLogic().reservationHelper().doUpdateFileSpaceObjectSize(ctxt, vf, state.getBytesWrittenToStorage());
            }

            ctxt.commit();
        }
        helper.getLogic().videoLogic().fireUpdateEventsForVideos(List.of(vf));
        helper.getLogic().replicationLogic().recordNotifyableChangeAndNotifyVault();
        return vf;
    }

    /**
     * Creates a clip over the composed file with the original clip's start and end times, appends
     * it to the incident and saves the incident. It then writes an audit entry under the job
     * owner's user.
     */
    IncidentVideoClip createNewClipAndUpdateIncident(Device source, IncidentVideoClip original, VideoFile videoFile, Incident incident)
    {
        LOG.info("Creating new clip for composed clip %s", videoFile.getName());
        try
        {
            IncidentVideoClip clip = new IncidentVideoClip(source, original.getStartTimeStamp(), original.getEndTimeStamp(), List.of(videoFile), 0, 0);
            List<IncidentVideoClip> clips = incident.getClips();
            clips.add(clip);
            helper.getLogic().updateIncident(incident, null, null, null, null, null);
            AuditSession auditSession = new AuditSession(helper.getLogic().getAuditEntryUser(PssUserOrGroup.user(Credentials.forAppUser(helper.getJob().getOwner().getUsername()), null), null), null);
            helper.getLogic().log(AuditLog.incidentEvent(AuditEntry.EventType.REDACTION_PROJECT_COMPOSITION, auditSession, incident, String.format("Created composition clip for project %s (%s)", this.project.getProjectName(), this.project.getId())));
            return clip;
        }
        catch (Throwable e)
        {
            throw new Error("Failed to create new clip and update incident", e);
        }
    }

    /**
     * Throws an Error rather than InterruptedException. A deleted project therefore ends in
     * ANALYSIS_ERROR, not CANCELLING.
     */
    void validateProject()
    {
        if (getHelper().getLogic().calipsaRedactionLogic().projectExists(this.project.getId()))
        {
            return;
        }
        throw new Error("Redaction project no longer exists. May have been cancelled.");
    }

    /**
     * AAC, MP2, MP3 and AC3 streams can be copied. Any other id sets transcodeAudio in
     * processStandardVideo.
     */
    private boolean isAcceptableAudioForMp4(int audioCodec)
    {
        // Audio codec ids that can be copied into an MP4 without transcoding
        return switch (audioCodec)
        {
            case Codec.AAC_ID, Codec.MP2_ID, Codec.MP3_ID, Codec.AC3_ID -> true;
            default -> false;
        };
    }
}
