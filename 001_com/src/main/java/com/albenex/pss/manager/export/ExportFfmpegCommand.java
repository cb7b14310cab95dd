package com.albenex.pss.manager.export;

import com.coremedia.iso.Hex;
import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.mediaserver.TimecodeTrackElementType;
import com.albenex.pss.mediaserver.burnin.BurninFormatter;
import com.albenex.pss.mediaserver.burnin.BurninFormatterFactory;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;
import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFileInputFile;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilter;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterArg;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterChain;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterLink;
import com.albenex.pss.util.redact.AudioRedactCommand;
import com.albenex.pss.util.redact.RedactFilterInBetweeningCommand;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Assembles and runs an FFmpeg command, given an 
 * {@link ExportTask} and {@link ExportTaskHelper}.
 */
public class ExportFfmpegCommand extends FfmpegCommandBuilder {

  private static final Log LOG = Log.makeLog();

  private final ExportTask task;

  private final ExportTaskHelper helper;

  /**
   * The aspect ratio we assume for the user-supplied overlay.  When the
   * overlay aspect ratio is kept, this determines how much padding is
   * placed on the left of the target area.
   */
  private static final double OVERLAY_ASPECT_RATIO = 16d / 9;

  public ExportFfmpegCommand(ExportTask task, ExportTaskHelper helper) {
    super(helper.getInitSettings());

    this.task = task;
    this.helper = helper;
  }

  /**
   * Runs the ffmpeg command.
   * @throws InterruptedException
   * @throws IOException
   */
  public void run() throws InterruptedException, IOException {

    // In a simulated run the ffmpeg command is never run, but a stub output file is still created
    // so later steps find a file at the expected path.
    if (this.helper.shouldRunTaskEvenForSimulatedRun()) {
      // A progress monitor is only built when the task has a current progress step; otherwise null
      // is passed.
      run(null, this.task.getCurrentProgressStep() == null ? null : this.task.makeProgressMonitor());
    } else {
      FileUtil.createStubFile(this.outputFile);
    }
  }

  /**
   * Retrieves a single file video source for a task.
   * @param spec  The spec for the input file to retrieve.
   * @return  An {@link AvFileInputFile} identifying the input files.
   * @throws IOException
   */
  public AvFileInputFile getSourceSingleFile(ExportVideoFileSpec spec) throws IOException {

    // Hardware decoding is only requested when the helper allows it and the stored video codec
    // value is 2; any other codec is decoded in software.
    addInputArgs(spec.startOffset, spec.duration, this.task.helper.shouldUseHardwareAcceleration() && spec.videoFile.getVideoCodec() == Codec.H264_ID);
    return inputSingleFile(this.task.accessVideo(spec).getLocalPath(), FileType.FILE);
  }

  public AvFileInputFile getSourceMultiFile(ExportVideoFileSpec spec, boolean video) throws IOException {

    PssFileType fileType = spec.videoFile.getFileType();
    // Only WatchGuard events are supported as multi-file sources; anything else fails before any
    // ffmpeg arguments are added.
    if (fileType != PssFileType.WATCHGUARD_EVENT) {
      throw new IOException("Unsupported video type for multifile export: " +fileType);    
    }

    // Set up the multi-file concat
    WatchGuardVideoFfmpegConcatBuilder concat = new WatchGuardVideoFfmpegConcatBuilder(inputs, this.task, spec, video);
    // The manifest must be processed before the concat file is generated and before the segment
    // lead-in time is read below.
    concat.processManifest(spec.startOffset, spec.duration);
    File concatFile = concat.generateInputFile();
    // The concat list file is recorded as an input of this command, alongside whatever the concat
    // builder has added itself.
    inputs.add(concatFile.getPath());

    // Tell FFMPEG about it
    addInputArgs(spec.startOffset - concat.getSegmentTimeBeforeClipStarts(), spec.duration, this.task.helper.shouldUseHardwareAcceleration() && spec.videoFile.getVideoCodec() == Codec.H264_ID);
    // "-safe 0" lets the concat demuxer accept the absolute paths written into the list file.
    add("-f", "concat", "-safe", "0", "-i", concatFile.getAbsolutePath());
    return filters().newFile();
  }

  /**
   * Steps 1 and 2 of generating a command file: make a new file
   * and install the sendcmd filter as a source for the provided data stream.
   */
  public File createSendCmdFilter(String name, AvFilterChain filters) {

    File cmdFile = this.task.getExportTempFile(name, ".txt");
    // The sendcmd filter is added now so it sits before the filters it drives; the file itself is
    // filled in later, once the instance names are known.
    filters.add(new AvFilter("sendcmd").addArg(new AvFilterArg("f", cmdFile.getPath())));

    return (cmdFile);
  }

  /**
   * Writes a redact command file.
   * <ol>
   * <li>Step through annotation track, adding any redactions we find.</li>
   * <li>Add the watermark, which will appear throughout the clip</li>
   * </ol>
   *
   * @param cmdFile         The file that will hold our commands
   * @param redactFilterName  The name of the filter to send redaction info to.
   * @param cropFilterName  The name of the crop filter to send crop commands to.
   * @param displayAspectRatio  The aspect ratio of the video, for text scaling.
   * @param spec            The spec of the video to export, which will determine
   *                        the parts of the video to export.
   * @param watermark       The watermark text to apply, or <tt>null</tt> if
   *                        there is none.
   * @param watermarkArea   Tells us where to render the watermark.
   * @throws FileNotFoundException
   */
  private void createRedactCmdList(File cmdFile, String redactFilterName, String cropFilterName,
    Dimension displayAspectRatio, ExportVideoFileSpec spec, String watermark, Rectangle2D.Double watermarkArea) throws FileNotFoundException {

    Rectangle2D.Double crop = null;
    if (spec.annotation != null) {
      crop = spec.annotation.getStaticCrop();
    }
    RedactFilterInBetweeningCommand cmd = new RedactFilterInBetweeningCommand(
            new VideoCropAndTransform(spec.getTransform(), crop),
            displayAspectRatio
    );

    try (PrintWriter writer = new PrintWriter(cmdFile)) {
      if (spec.annotation != null) {
        int commandCount = 0;
        // The annotation track is rewound and walked keyframe by keyframe up to half a second past
        // the clip duration, so a change near the end is still written.
        spec.annotation.setTime(0);
        while (spec.annotation.getTime() < spec.duration + 0.5) {
          spec.annotation.getVideoRedactions(cmd, this.helper.getTimecodeTrackElementsForOverride());
          if (watermark != null) {
            cmd.addWatermark(watermark, watermarkArea);
          }
          // Nothing is written until the first redaction appears; after that every keyframe gets a
          // command so that regions can be cleared again.
          if (commandCount > 0 || cmd.hasRedactions()) {
            // Commands are sent 10 microseconds early, clamped at 0, so they take effect on the
            // keyframe's own frame rather than the next one.
            double reportTime = Math.max(0, spec.annotation.getTime() - 0.00001); // very slightly earlier to ensure we correct the right frame
            // Locale.ROOT keeps a '.' as the decimal separator whatever the server locale is, as
            // ffmpeg expects.
            writer.printf(Locale.ROOT, "%.6f [enter] %s setup %s, %s config %s;\n", reportTime, redactFilterName, cmd.toRedactCommandArgs(false), cropFilterName, cmd.toCropArgs(false));
            commandCount++;
          }

          // The time passed in (duration + 1) is used as a limit, so the loop ends even when no
          // further keyframe exists.
          spec.annotation.setTime(spec.annotation.getNextVideoKeyFrameTime(spec.duration + 1));
        }

        // If no command was written, one is still written at time 0 so that the redact and crop
        // filters are always set up.
        if (commandCount == 0) {
          writer.printf(Locale.ROOT, "%.6f [enter] %s setup %s, %s config %s;\n", 0d, redactFilterName, cmd.toRedactCommandArgs(false), cropFilterName, cmd.toCropArgs(false));
        }
        LOG.info("Wrote %s redactions to command file", commandCount);

      } else {

        if (watermark != null) {
          cmd.addWatermark(watermark, watermarkArea);
        }
        // Without annotations a single command at time 0 sets the watermark, or an empty setup,
        // for the whole clip.
        writer.printf("%s [enter] %s setup %s;\n", 0, redactFilterName, cmd.toRedactCommandArgs(false));
        LOG.info("Wrote %s redaction to command file", (watermark != null ? "watermark" : "nothing"));
      }
    }
  }

  /**
   * Creates the file that will set the burnin text, one command for each
   * burnin record in the stream.
   *
   * @param cmdFile  Where we will save the burnin details in the format used by the burnin filter.
   * @param redactFilterName  The instance name of the redaction filter
   * @param exportAccessor  Used to retrieve the file annotation track
   * @param startTime  The start time of the file being exported (which may be different from
   *    the clip start time).
   * @param device  The device that filmed the file being exported.
   * @param operator  The officer operating the device when it filmed the file being exported.
   * @param timecodeTrackElements  The track elements to burn in, or <tt>null</tt> for the defaults.
   * @throws InterruptedException
   * @throws IOException
   */
  private void createBurninCmdFile(
          File cmdFile, String redactFilterName, ExportVideoFileAccessor exportAccessor,
          Date startTime, Device device, PssUserOrGroup operator, List<TimecodeTrackElementType> timecodeTrackElements
  ) throws InterruptedException, IOException {

    BurninStreamGenerator burninGenerator = new BurninStreamGenerator(exportAccessor, startTime, device, operator, this.task.helper.getLogic());
    BurninStreamGenerator.BurninStream burninStream = burninGenerator.getBurninIterator();
    BurninFormatter formatterFactory = BurninFormatterFactory.create();

    int commandCount = 0;
    try (PrintWriter writer = new PrintWriter(cmdFile)) {
      while (burninStream.hasNext()) {

        BurninStreamGenerator.BurninRecord burnin = burninStream.next();

        if (burnin.burninMetadata != null) {
          // When no track elements are chosen and nothing is overridden, the stored burn-in text
          // is used as it is; otherwise it is formatted from the metadata.
          String burninText = 
            (timecodeTrackElements == null && !this.helper.getTimecodeTrackElementsForOverride().hasOverrides()) ? 
              burnin.burninMetadata.value() :
              formatterFactory.format(
                            burnin.burninMetadata, 
                            AnnotationConfigIterator.onlyRequiredTrackElements(timecodeTrackElements,this.helper.getTimecodeTrackElementsForOverride())
                         );

          double reportTime = Math.max(0, burnin.offset - 0.00001); // very slightly earlier to ensure we correct the right frame
          // The burn-in text is sent as hex-encoded UTF-8, so spaces, ';' and non-ASCII characters
          // cannot break the sendcmd syntax.
          writer.printf(Locale.ROOT, "%.6f [enter] %s burnin %s;\n", reportTime, redactFilterName, Hex.encodeHex(burninText.getBytes(StandardCharsets.UTF_8)));
          commandCount++;
        }
      }

      if (commandCount == 0) {
        // Ensure we send at least one burnin text string (a hex-encoded space).
        writer.printf(Locale.ROOT, "%.6f [enter] %s burnin 20;\n", 0d, redactFilterName);
      }
    }

    LOG.info("Wrote %s redactions to burnin file", commandCount);
  }

  /**
   * Adds the watermark to the given video stream.
   *
   * @param src  The stream after scaling (typically)
   * @param watermark  The watermark to apply, or <tt>null</tt> to skip adding one.
   * @param format  Provides the par, which we need so we know what we are drawing on,
   *          and action safe area {@link TargetVideoFormat#getActionSafeArea()}
   * @return  The output of the new watermark filter chain.
   * @throws FileNotFoundException
   */
  public AvFilterLink addWatermark(AvFilterLink src, String watermark, TargetVideoFormat format) throws FileNotFoundException {

    AvFilterChain chain = filters().newChain(src);
    File cmds = createSendCmdFilter("watermark", chain);
    // This instance name must match the redact filter added on the next line, which is the first
    // redact filter in the graph.
    String redactFilterName = filters().getFilterInstanceName("redact", 0);

    chain.add(createRedactFilter(format.getPar()));

    // A placeholder device and video file with no annotation make createRedactCmdList write a
    // single watermark command at time 0.
    Device fakeDevice = new Device("", 0);
    VideoFile fakeVf = new VideoFile(fakeDevice, "", null, new Date(0), null, null, false, null, 0, 0, null);
    Dimension totalArea = format.getResolution();
    Rectangle actionSafeArea = format.getActionSafeArea();
    Rectangle2D.Double watermarkArea = null;
    // The watermark is limited to the action-safe area only when that differs from the full frame;
    // otherwise null lets the filter use its default placement.
    if (!ObjectUtil.areEqual(actionSafeArea.getBounds(), totalArea)) {
      // The area is given as fractions of the frame; e.g. x 96 of a width of 1920 gives 0.05.
      watermarkArea = new Rectangle2D.Double(
              actionSafeArea.getX() / totalArea.getWidth(), actionSafeArea.getY() / totalArea.getHeight(),
              actionSafeArea.getWidth() / totalArea.getWidth(), actionSafeArea.getHeight() / totalArea.getHeight()
      );
    }
    createRedactCmdList(
            cmds, redactFilterName, null, new Dimension(16, 9),
            new ExportVideoFileSpec(fakeVf, null, 0, 0, null, 0, 0), watermark, watermarkArea
    );
    return chain.getOutLink();
  }

  /**
   * Prepares the command files for a task.
   *
   * @return  The local file location of the created command file
   *          containing the volume changes to apply during this
   *          export task, or <tt>null</tt> if there are no volume
   *          changes which will apply.
   */
  private File createVolumeCmdList(ExportVideoFileSpec spec, String aredactInstanceName,
                                   AudioStreamChannelMode channelMode) throws
          FileStoreUnavailableException, IOException, InterruptedException {

    File annotationTmpFile = this.task.getExportTempFile("aredact", ".txt");

    AudioRedactCommand cmd = new AudioRedactCommand(channelMode);
    int commandCount = 0;
    try (PrintWriter writer = new PrintWriter(annotationTmpFile)) {
      if (spec.annotation != null) {
        spec.annotation.setTime(0);
        // Audio keyframes are walked in the same way as video: half a second past the duration,
        // and commands start at the first redaction.
        while (spec.annotation.getTime() < spec.duration+0.5) {

          spec.annotation.getAudioRedactions(cmd);
          if (commandCount > 0 || cmd.hasRedactions()) {
            double exportPosition = Math.max(0, spec.annotation.getTime() - 0.00001);
            writer.printf(Locale.ROOT, "%.6f [enter] %s chmap %s;\n", exportPosition, aredactInstanceName, cmd.toRedactCommandArgs());
            commandCount++;
          }

          spec.annotation.setTime(spec.annotation.getNextAudioKeyFrameTime(spec.duration+1));
        }

      } else if (cmd.hasRedactions()) {

        // We are just muting at the start.
        writer.printf(Locale.ROOT, "0.0 [enter] %s chmap %s;\n", aredactInstanceName, cmd.toRedactCommandArgs());
        commandCount++;
      }
    }

    LOG.info("Wrote %s volume changes to %s", commandCount, annotationTmpFile.getName());
    // Null tells the caller that it can leave out asendcmd; the empty temp file is left in place.
    return (commandCount > 0 ? annotationTmpFile : null);
  }

  /**
   * Adds the user-supplied overlay, if any.
   * @param input
   * @param targetArea  The location where we should place the overlay; NB this does not
   *      necessarily have the same aspect ratio as the overlay file, which we will fix
   *      ourselves.
   * @param duration  The duration of the clip - required for formats such as
   *     still PNGs.
   * @param keepOverlayAspectRatio  For potentially animated overlays such as
   *     APNG, we want to preserve the overlay aspect ratio, so must
   *     pad the empty part of the target area.
   * @return  The original input, if there is no overlay, or a new connection
   *      from the overlay on top of the original.
   * @throws IOException  If we cannot retrieve the overlay content.
   */
  public AvFilterLink addOverlayImageIfRequired(
          AvFilterLink input, Rectangle targetArea, double duration, boolean keepOverlayAspectRatio
  ) throws IOException {

    ExportOverlay overlay = this.task.helper.getOverlay();
    if (!overlay.isEnabled()) {
      return input;
    }

    List<String> overlayArgs = getOverlayArgs(overlay);
    // Only APNG and PNG overlays are supported; other formats fail here, before the overlay input
    // is added.
    if (overlayArgs == null) {
      throw new IOException("Unsupported overlay format " +overlay);
    }
    // The format arguments must come before the overlay input they apply to.
    addAll(overlayArgs);

    AvFileInputFile overlayFile = inputSingleFile(this.task.helper.getOverlayTempAccess().getLocalPath(), FileType.FILE);

    if (keepOverlayAspectRatio) {
      // The rectangle is copied so that the caller's target area is left unchanged.
      targetArea = new Rectangle(targetArea);
      // Padding is the width left once a 16:9 box fills the height; e.g. 1920x720 gives 1920 -
      // 1280 = 640.
      int overlayLeftPadding = targetArea.width - (int)(targetArea.height * OVERLAY_ASPECT_RATIO);

      if (overlayLeftPadding >= 0) {

        targetArea.x += overlayLeftPadding;
        // A width of -1 lets scale work out the width from the height, keeping the overlay's
        // aspect ratio.
        targetArea.width = -1;
      } else {

        // If the area is narrower than 16:9, the width is fixed and the height is worked out from
        // it.
        targetArea.height = -1;
      }
    }

    // Scale the overlay to the target area.
    AvFilterChain scaleOverlay = filters().newChain(overlayFile.getVideo());
    scaleOverlay.add(new AvFilter("scale").addArg(targetArea.width).addArg(targetArea.height));
    // For stills, we must have a way to repeat the overlay image so ffmpeg can stream
    // for as long as we need.
    if (overlay.getFormat().isStill() && duration > 0) {
      // A still is looped about once per second of the clip (ceil(duration) + 1 frames, e.g. 11
      // for 10.2s), timed at 1 fps by the settb and setpts filters that follow.
      scaleOverlay.add(new AvFilter("loop").addArg(new AvFilterArg("size", "1")).addArg(new AvFilterArg("loop", String.valueOf(Math.ceil(duration)+1))));
      scaleOverlay.add(new AvFilter("settb").addArg("1"));
      scaleOverlay.add(new AvFilter("setpts").addArg("N/TB"));
    }

    AvFilterChain addOverlay = filters().newChain(input, scaleOverlay.getOutLink());
    // shortest=1 ends the output when the main video ends, even if the looped overlay runs longer.
    addOverlay.add(new AvFilter("overlay").addArg("shortest=1").addArg("x=" +targetArea.x).addArg("y=" +targetArea.y));
    return addOverlay.getOutLink();
  }

  private List<String> getOverlayArgs(ExportOverlay overlay) {

    List<String> overlayArgs = null;
    // Returns null for any format that has no case here.
    switch (overlay.getFormat()) {

      case APNG:
        overlayArgs = Arrays.asList("-f", "apng", "-ignore_loop", "1");
        break;

      case PNG:
        overlayArgs = Arrays.asList("-f", "image2", "-c:v", "png");
        break;
    }

    return overlayArgs;
  }

  /**
   * Tells ffmpeg about the input file to expect for this export (download it,
   * if required), and adds the input to the end process.  The "inputs" list
   * in the parent will therefore change; you may therefore need to take a
   * snapshot of it to refer to any overlays added later in the process (i.e.
   * during mix-down).
   * @return  The ffmpeg file information, so the caller can start constructing
   *          their filter chains.
   * @throws FileStoreUnavailableException, IOException
   */
  private AvFileInputFile getSourceFile(ExportVideoFileSpec spec, boolean video) throws FileStoreUnavailableException, IOException {

    AvFileInputFile file;

    if (spec.videoFile.isMultiFile()) {
      file = getSourceMultiFile(spec, video);
    } else {
      file = getSourceSingleFile(spec);
    }

    return file;
  }

  /**
   * Updates the current command with the input arguments for the source video 
   * file.
   * 
   * @param startOffset  Where to start reading the input, in seconds
   * @param duration  How much of the input to read, in seconds
   * @param useHardwareAcceleration  Whether to decode with the hardware decoder
   */
  private void addInputArgs(double startOffset,double duration,boolean useHardwareAcceleration) {
    
    // No -ss argument is added for an offset of zero or less.
    if (startOffset > 0) {
      // These arguments precede the -i they belong to, so -ss seeks in the input and -t limits how
      // much of it is read.
      add("-ss", "" +startOffset);
    }
    add("-t", "" +duration);

    if (useHardwareAcceleration) {
      add("-c:v", "h264_cuvid");
    }
  }

  /**
   * Retrieves (and downloads, if necessary), the correct portion of the
   * input video file for this task.  Performs processing onto this portion
   * required to generate the correct output:
   * <ul>
   * <li>If this file was converted on ingest, apply a deinterlace filter.</li>
   * <li>If the codec has no in-loop deblocking filter, apply ffmpeg's
   * deblock filter.</li>
   * <li>If this file is still (or has no video) then we must repeat it for as
   * long as we need, then change the timebase ready for further filters.</li>
   * <li>Set up the command files for redactions, watermark and burn-in text.</li>
   * <li>Crop, scale and transform.</li>
   * <li>Apply any colour adjustments.</li>
   * <li>Apply the redact filter.</li>
   * <li>Pad to the target resolution.</li>
   * <li>Set a fixed frame rate, if the target format has one.</li>
   * </ul>
   * @return  The connection leading to the final video frame output.
   * @throws FileStoreUnavailableException, IOException
   */
  public AvFilterLink getScaledCroppedRedactedVideo(ExportVideoFileSpec spec, TargetVideoFormat targetFormat, String watermark) throws InterruptedException, IOException {

    AvFileInputFile sourceFile = getSourceFile(spec, true);
    ExportVideoFileAccessor fileAccess = this.task.accessVideo(spec);

    AvFilterLink video;
    if (fileAccess.hasVideo()) {
      video = sourceFile.getVideo();

    } else {
      // If there is no video, we need to use a blank frame instead.
      File blankFrame = this.task.helper.copyBlankFrameFile();
      AvFileInputFile blankFrameFile = inputSingleFile(blankFrame.getPath(), FileType.FILE);
      video = blankFrameFile.getVideo();
    }

    Dimension displayAspectRatio = spec.videoFile.getDisplaySize();
    displayAspectRatio = spec.getTransform().apply(displayAspectRatio);

    // Step 1: deinterlace and deblock if required.
    //
    // If we have a still with a duration, or no video at all, we repeat
    // the frame for as long as we need.
    Rectangle targetArea = targetFormat.getTargetAreaForAction(displayAspectRatio);
    Codec codec = Codec.forDbValue(spec.videoFile.getVideoCodec());
    // Deblocking is skipped when the frame size is unknown (zero or less).
    boolean deblock = !codecHasInLoopBlockingFilter(codec) && spec.videoFile.getFrameWidth() > 0 && spec.videoFile.getFrameHeight() > 0;

    AvFilterChain videoFilters = filters().newChain(video);
    if (fileAccess.wasConvertedOnIngest()) {
      videoFilters.add(AvFilter.deinterlace());
    }

    if (deblock) {
      videoFilters.add(AvFilter.deblock());
    }

    if ((spec.videoFile.isStill() && spec.duration > 0) || !fileAccess.hasVideo()) {

      // This filter generates the number of frames we require.
      videoFilters.add(new AvFilter("loop").addArg(new AvFilterArg("size", "1")).addArg(new AvFilterArg("loop", String.valueOf(Math.ceil(spec.duration *25)+1))));
      // Set ffmpeg up to pretend we are streaming at 25 fps.
      videoFilters.add(new AvFilter("settb").addArg("1/25"));
      // Timestamps from the frame count.
      videoFilters.add(new AvFilter("setpts").addArg("N/(25*TB)"));
    }

    // Step 2: the annotation handling.  We create a filter we can use to signal
    // redaction changes to ffmpeg mid-flow, using ffmpeg's "sendcmd"
    // filter.
    File redactCmdFile = null, burninCmdFile = null;
    if (spec.annotation != null || watermark != null) {
      // Both sendcmd filters must come before the crop and redact filters in the same chain, so
      // that their commands reach those filters.
      redactCmdFile = createSendCmdFilter("redact", videoFilters);
      if (spec.annotation != null && spec.annotation.requiresBurninText()) {
        burninCmdFile = createSendCmdFilter("burnin", videoFilters);
      }
    }

    // Step 3: the crop, scale and transform.
    String cropFilterInstance = filters().getFilterInstanceName("crop", 0);

    // The crop has no fixed size; fr_eval makes it re-evaluate every frame, so crop commands from
    // the redact file apply as they arrive.
    videoFilters.add(new AvFilter("crop").addArg(new AvFilterArg("fr_eval", "1")));
    // The scale target is the target area mapped back through the inverse transform, so that after
    // rotation it fills the target area.
    Dimension scaleTarget = spec.getTransform().invert().apply(targetArea.getSize());
    videoFilters.add(AvFilter.resize(scaleTarget));
    transform(videoFilters, spec.getTransform());

    // Apply any colour adjustments from the annotation.
    if (spec.annotation != null && spec.annotation.getEqArgs() != null) {
      videoFilters.add(new AvFilter("eq").addArgs(eqArgsToFilterArgs(spec.annotation.getEqArgs())));
    }

    // Step 4: Add the text overlay filter to handle any redactions.
    //
    String redactFilterInstance = filters().getFilterInstanceName("redact", 0);

    videoFilters.add(createRedactFilter(targetFormat.getPar()));

    // The command files are written only now that the crop and redact instance names are fixed.
    if (redactCmdFile != null) { 
      createRedactCmdList(
              redactCmdFile, redactFilterInstance, cropFilterInstance, displayAspectRatio, spec,
              watermark, null
      );
    }

    if (burninCmdFile != null) { 
      List<TimecodeTrackElementType> timecodeTrackElements = spec.annotation.getTimecodeTrackElements();

      createBurninCmdFile(
              burninCmdFile, redactFilterInstance, fileAccess, spec.startTime, spec.device, spec.operator, timecodeTrackElements
      );
    }

    // Step 5: add any padding required
    boolean pad = !targetArea.getSize().equals(targetFormat.getResolution());
    if (pad) {
      videoFilters.add(AvFilter.pad(targetFormat.getResolution(), targetArea));
    }

    // Step 6: force a fixed frame rate if the target format has one.
    if (targetFormat.getFixedFrameRate() != 0d) {
      // The fixed frame rate is only applied when the format gives a non-zero rate.
      videoFilters.add(new AvFilter("fps").addArg(targetFormat.getFixedFrameRateForFfmpeg()).addArg(0L));
    }

    return videoFilters.getOutLink();
  }

  /**
   * True if the codec has an in-loop deblocking filter, or the codec is unknown.
   */
  private boolean codecHasInLoopBlockingFilter(Codec codec) {
    // An unknown codec is treated as having deblocking, so nothing is deblocked.
    if (codec == null) {
      return true;
    }
    return switch (codec.dbValue()) {
      case Codec.MPEG4_ID, Codec.MPEG2VIDEO_ID -> false;
      default -> true;
    };
  }

  /**
   * Handles the audio track:
   * <ul>
   * <li>Retrieves the audio track from the file.  Or, silence, if there is none.</li>
   * <li>If this is a mono file, sets the aredact filter to output stereo.</li>
   * <li>Sends volume commands to the aredact filter, to implement muting and volume
   * reduction from the annotation track for this task, if any.</li>
   * </ul>
   *
   * @return  The connection from which the audio can be retrieved.
   * @throws IOException
   * @throws InterruptedException
   */
  public AvFilterLink getRedactedAudio(ExportVideoFileSpec spec) throws IOException, InterruptedException {

    ExportVideoFileAccessor fileAccess = this.task.accessVideo(spec);

    AvFilterLink audioInput;
    String audioLayout = null;

    if (!fileAccess.hasAudio()) {
      // A file without audio gets silence, so every export still has an audio stream.
      audioInput = getSilentAudio(null);

    } else {
      AvFileInputFile sourceFile = getSourceFile(spec, false);
      audioInput = sourceFile.getAudio(spec.getAudioStreamIndex());
      if (fileAccess.isMono()) {
        // Mono sources are sent through aredact with a stereo output layout.
        audioLayout = "stereo";
      }

      // Create the volume command file.
      String aredactInstanceName = filters().getFilterInstanceName("aredact", 1);
      File volumeCmdTmpFile = createVolumeCmdList(spec, aredactInstanceName, fileAccess.getAudioChannelMode());

      // The audio filter chain is only added when there is a volume change or a mono source to
      // convert.
      if (volumeCmdTmpFile != null || audioLayout != null) {
        AvFilterChain audioFilters = filters().newChain(audioInput);

        // Prepare the filter to send volume setting commands
        if (volumeCmdTmpFile != null) {
          audioFilters.add(new AvFilter("asendcmd").addArg(new AvFilterArg("f", volumeCmdTmpFile.getPath())));
        }

        AvFilter aredact = new AvFilter("aredact");
        if (audioLayout != null) {
          aredact.addArg(audioLayout);
        }
        audioFilters.add(aredact);

        audioInput = audioFilters.getOutLink();
      }
    }

    return (audioInput);
  }

  protected AvFilter createRedactFilter(double par) {
    AvFilter filter = new AvFilter("redact");
    filter.addArg(new AvFilterArg("fontdir", OsUtil.getProperty("redact.text.fontdir")));
    // PAR values of 0.1 or less are treated as unknown, and no horizontal scaling is done; e.g.
    // PAR 1.333 gives an xscale of about 0.75.
    double xscale = (par > 0.1 ? 1 / par : 1);
    if (xscale != 1) {
      filter.addArg(new AvFilterArg("xscale", "" + xscale));
    }
    // The font directory is also listed as an input of this command.
    this.inputs.add(OsUtil.getProperty("redact.text.fontdir"));
    return filter;
  }

  private AvFilterArg[] eqArgsToFilterArgs(FilterFrameInfo.FilterFrameEqArgs eq) {
    ArrayList<AvFilterArg> args = new ArrayList<>();
    // Values equal to the eq filter's neutral value (1 for contrast, saturation and gamma, 0 for
    // brightness) are left out; the check compares the exact strings.
    if (eq.contrast != null && !"1".equals(eq.contrast)) {
      args.add(new AvFilterArg("contrast", eq.contrast));
    }
    if (eq.saturation != null && !"1".equals(eq.saturation)) {
      args.add(new AvFilterArg("saturation", eq.saturation));
    }
    if (eq.brightness != null && !"0".equals(eq.brightness)) {
      args.add(new AvFilterArg("brightness", eq.brightness));
    }
    if (eq.gamma != null && !"1".equals(eq.gamma)) {
      args.add(new AvFilterArg("gamma", eq.gamma));
    }
    return (args.toArray(new AvFilterArg[args.size()]));
  }

}
