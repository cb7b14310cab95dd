package com.albenex.pss.manager.logic;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.export.AnnotationConfigIterator;
import com.albenex.pss.manager.export.PreparationConfig;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Data class for information about a clip, represented by using a list of VideoFile
 * objects, each of which contains a start/end time offset indicating the duration of
 * the clip within the file. The clip can be defined by a list of files, by
 * start/end timestamps, or both.
 * <p>
 * The first and last files of the clip are taken from the given start/end files
 * if they are in the list, and otherwise determined from the timestamps if given.
 * getClipStartVideo and getClipEndVideo return the first and last files with
 * non-zero duration. If there are no non-zero duration files in the clip, both
 * will be null.
 */
public class VideoFileClipBuffer implements Serializable {
  private static final long serialVersionUID = 1L;
  private static Log LOG = Log.makeLog();
  private static final String FAKE_NAME = "fakeymcfakeface";

  private Date clipStart;
  private Date clipEnd;
  private List<ClipBufferFile> files;
  private double duration;
  private String annotationString; // Annotations compressed to JSON for storage.
  private AnnotationConfig annotation; // Parsed annotations.
  private double pendingAnnotationOffset; // Pending time-shift to annotation config.
  private final int audioStreamIndex;
  private final int videoStreamIndex;

  /**
   * The VideoFile metadata packaging for VideoFileClipBuffer, packaging the start
   * timestamp offset of a video file within the clip and the clip duration for
   * that file.
   * 
   * Note that description of clip files includes offsets from the start of the
   * file, not the start of the clip, so that these values are independent of
   * extensions/truncations of the represented clip.
   */
  public static class ClipBufferFile implements Serializable {
    private static final long serialVersionUID = 1L;
    private final VideoFile vf;
    private double startOffset;
    private double duration;

    public ClipBufferFile(VideoFile vf) {
      this.vf = vf;
    }

    public VideoFile getVideoFile() {
      return vf;
    }

    public double getStartOffset() {
      return startOffset;
    }

    public double getEndOffset() {
      return startOffset + duration;
    }

    public double getDuration() {
      return duration;
    }

    public boolean isStartOfVideoInClip() {
      return duration > 0 && startOffset <= 0;
    }

    public boolean isEndOfVideoInClip() {
      // The 1 ms tolerance absorbs floating-point rounding when the end offset was clamped to the
      // file duration.
      return startOffset + duration + 0.001 >= vf.getDurationInSeconds();
    }

    public boolean isAnyOfVideoInClip() {
      return duration > 0;
    }
  }

  /**
   * Construct a clip for a single file.
   */
  public VideoFileClipBuffer(VideoFile file, Integer preparationIndex,
      boolean unredact) {
    this(file.getStartTimeStamp(), file, file.getEndTimeStamp(), file,
        CollectionUtil.list(file),
        unredact
            ? null
            : selectDefaultAnnotation(file, preparationIndex),
        0, 0);
  }

  private static String selectDefaultAnnotation(VideoFile file,
      Integer preparationIndex) {
    // An index of -1 forces the raw transform. Otherwise a valid index selects a preparation
    // config, and a null or out-of-range index uses the last one.
    if (preparationIndex != null && preparationIndex == -1) {
      return AnnotationConfig.fromTransform(file.getTransform());
    } else {
      String annotation = null;
      List<PreparationConfig> configs = PreparationConfig.fromJson(file.getPreparationConfig());
      if (configs != null && !configs.isEmpty()) {
        int index = preparationIndex != null && preparationIndex >= 0
            && preparationIndex < configs.size()
                ? preparationIndex
                : configs.size() - 1;
        PreparationConfig config = configs.get(index);
        annotation = config.getAnnotationConfig().toJson();
      } else {
        annotation = AnnotationConfig.fromTransform(file.getTransform());
      }
      return annotation;
    }
  }

  /**
   * Construct a clip from a list of video files.
   */
  public static VideoFileClipBuffer of(List<VideoFile> files) {
    // Sorts the caller's list in place and fails on an empty list.
    Collections.sort(files, VideoFile.indexComparator);
    VideoFile startFile = files.get(0);
    VideoFile endFile = files.get(files.size() - 1);
    return new VideoFileClipBuffer(startFile.getStartTimeStamp(), startFile,
        endFile.getEndTimeStamp(), endFile, files,
        AnnotationConfig.fromTransform(getTransformSourceFile(files).getTransform()), 0, 0);
  }

@SuppressWarnings("unchecked")
public VideoFileClipBuffer(IncidentVideoClip clip) {
    this(clip.getStartTimeStamp(), 
      (clip.getVideoFiles().size() > 0 ? clip.getVideoFiles().get(0) : null),
      clip.getEndTimeStamp(), 
      (clip.getVideoFiles().size() > 0 ? clip.getVideoFiles().get(clip.getVideoFiles().size() - 1) : null),
      clip.getVideoFiles(), clip.getAnnotationConfig(),
      clip.getAudioStreamIndex(),
      clip.getVideoStreamIndex());
  }

  public VideoFileClipBuffer(Date clipStart, Date clipEnd,
      List<VideoFile> clipFiles, String annotation, int audioStreamIndex,
      int videoStreamIndex) {
    this(clipStart, null, clipEnd, null, clipFiles, annotation,
        audioStreamIndex, videoStreamIndex);
  }

  public VideoFileClipBuffer(Date clipStart, VideoFile clipStartFile,
      Date clipEnd, VideoFile clipEndFile, List<VideoFile> clipFiles,
      String annotation, int audioStreamIndex, int videoStreamIndex) {
    assert clipFiles != null;
    // The list is copied before sorting, so the caller's list is not reordered here.
    clipFiles = new ArrayList<VideoFile>(clipFiles);
    Collections.sort(clipFiles, VideoFile.startTimestampComparator);
    this.clipStart = clipStart;
    this.clipEnd = clipEnd;
    files = new ArrayList<ClipBufferFile>();
    for (VideoFile vf : clipFiles) {
      files.add(new ClipBufferFile(vf));
    }
    annotationString = annotation;
    realizeAnnotation();
    this.audioStreamIndex = audioStreamIndex;
    this.videoStreamIndex = videoStreamIndex;
    updateFilesOffsetsAndDurations(clipStartFile, clipEndFile);
  }

  /**
   * Prefers the first file that is not a pre-recording as the transform source, otherwise the
   * first file. Fails on an empty list.
   */
  private static VideoFile getTransformSourceFile(List<VideoFile> clipFiles) {
    for (VideoFile vf : clipFiles) {
      if (!vf.isPreRecording()) {
        return vf;
      }
    }
    return clipFiles.get(0);
  }

  public boolean isEmpty() {
    return duration <= 0;
  }

  public double getDuration() {
    return duration;
  }

  /**
   * As replaceFiles, but first checks that every file in the clip is in the
   * new list, and where the new list holds several files with the same index,
   * keeps only one of them.
   */
  public VideoFileClipBuffer safeReplaceFiles(List<VideoFile> clipFiles) {
    for (ClipBufferFile cbf : files) {
      if (cbf.duration > 0 && !clipFiles.contains(cbf.vf)) {
        LOG.info("Cannot extend clip: original file {0} not in replacement file list", cbf.vf.getUrn());
        return this;
      }
    }
    {
      int pos = 0;
      while (pos < clipFiles.size() - 1) {
        VideoFile vf1 = clipFiles.get(pos);
        VideoFile vf2 = clipFiles.get(pos + 1);
        if (vf1.getIndex() == vf2.getIndex()) {
          if (containsVideo(vf2)) {
            // Keep vf2 (which is contained in our clip)
            clipFiles.remove(pos);
          } else if (vf2.isAvailable() && !vf1.isAvailable()) {
            // Keep vf2 (which may not be contained in our clip)
            clipFiles.remove(pos);
          } else {
            // Keep vf1 (as it may not be contained in our clip).
            clipFiles.remove(pos + 1);
          }
        } else {
          pos++;
        }
      }
    }
    return replaceFiles(clipFiles);
  }

  /**
   * @return True if the video is already a member of me.
   */
  public boolean containsVideo(VideoFile vf) {
    for (ClipBufferFile cbf : files) {
      if (cbf.vf.equals(vf)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Replace the files of the clip, using the new list of files, but retaining
   * all other characteristics and annotations.
   */
  public VideoFileClipBuffer replaceFiles(List<VideoFile> clipFiles) {
    VideoFile firstClipFile = null;
    VideoFile lastClipFile = null;
    for (ClipBufferFile file : files) {
      if (file.duration > 0) {
        if (firstClipFile == null) {
          firstClipFile = file.vf;
        }
        lastClipFile = file.vf;
      }
    }
    VideoFileClipBuffer result = new VideoFileClipBuffer(clipStart, firstClipFile,
        clipEnd, lastClipFile, clipFiles, null, audioStreamIndex,
        videoStreamIndex);
    result.copyAnnotationFrom(this);
    return result;
  }

  /**
   * Returns a copy of this clip with the same files, times and streams but
   * without annotations.
   */
  public VideoFileClipBuffer unredact() {
    return new VideoFileClipBuffer(clipStart, getClipStartVideo(), clipEnd, getClipEndVideo(),
        getVideoFiles(GetVideosMode.ALL), null, audioStreamIndex,
        videoStreamIndex);
  }

  /**
   * Replace the times and timestamps of the clip, retaining all other files,
   * annotations, and characteristics.
   */
  public VideoFileClipBuffer changeTimes(Date clipStart, VideoFile clipStartFile,
      Date clipEnd, VideoFile clipEndFile) {
    VideoFileClipBuffer result = new VideoFileClipBuffer(clipStart, clipStartFile,
        clipEnd, clipEndFile, getVideoFiles(GetVideosMode.ALL), null,
        audioStreamIndex, videoStreamIndex);
    result.copyAnnotationFrom(this);
    return result;
  }

  /**
   * Replace the audio stream index, retaining all other files, annotations, and
   * characteristics.
   */
  public VideoFileClipBuffer changeAudioStream(int audioStreamIndex) {
    VideoFileClipBuffer result = new VideoFileClipBuffer(clipStart, clipEnd,
        getVideoFiles(GetVideosMode.ALL), null, audioStreamIndex, videoStreamIndex);
    result.copyAnnotationFrom(this);
    return result;
  }

  /**
   * Replace the video stream index, retaining all other files, annotations, and
   * characteristics.
   */
  public VideoFileClipBuffer changeVideoStream(int videoStreamIndex) {
    VideoFileClipBuffer result = new VideoFileClipBuffer(clipStart, clipEnd,
        getVideoFiles(GetVideosMode.ALL), null, audioStreamIndex, videoStreamIndex);
    result.copyAnnotationFrom(this);
    return result;
  }

  /**
   * Replace the audio and video stream index, retaining all other files,
   * annotations, and characteristics.
   */
  public VideoFileClipBuffer changeStreams(int videoStreamIndex, int audioStreamIndex) {
    VideoFileClipBuffer result = new VideoFileClipBuffer(clipStart, clipEnd,
        getVideoFiles(GetVideosMode.ALL), null, audioStreamIndex, videoStreamIndex);
    result.copyAnnotationFrom(this);
    return result;
  }

  /**
   * Returns a clip covering [start, end] seconds measured along the clip's own timeline, which is
   * the sum of file durations and ignores any gaps. The loop walks files, subtracting durations
   * until start falls inside one. For example, with durations 10, 0, 10 and start 12, it lands in
   * the third file with 2 s remaining.
   */
  public VideoFileClipBuffer subrange(double start, double end) {
    double duration = end - start;
    int startOffset = 0;
    while (startOffset < files.size() && start >= files.get(startOffset).duration) {
      start -= (files.get(startOffset).duration);
      startOffset++;
    }
    if (startOffset < files.size()) {
      // The start of the range exists, the end may or may not.
      ClipBufferFile startCbf = files.get(startOffset);
      // A start that was negative is clamped to the start of the file.
      double trimmedFromStartOfFile = Math.max(0, start);
      double offsetInFile = startCbf.startOffset + trimmedFromStartOfFile;
      // Milliseconds are computed in float precision (1000.0f), so a very large offset may lose
      // sub-second accuracy.
      Date startTime = new Date(startCbf.vf.getStartTimeStamp().getTime() + (long)(offsetInFile * 1000.0f));
      VideoFile startVideo = startCbf.vf;
      // Find end.
      int endOffset = startOffset;
      // Consumes whole files until the remaining duration fits within one. After the first file,
      // trimming and in-file offset restart at 0, because later files are entered from their clip
      // start offset of 0.
      while (endOffset < files.size() && (trimmedFromStartOfFile + duration) > files.get(endOffset).duration) {
        duration -= (files.get(endOffset).duration - trimmedFromStartOfFile);
        trimmedFromStartOfFile = 0;
        offsetInFile = 0;
        endOffset++;
      }
      Date endTime;
      VideoFile endVideo;
      if (endOffset < files.size()) {
        // End exists.
        ClipBufferFile endCbf = files.get(endOffset);
        // offsetInFile is reset to 0 once the end moves past the start file, so this uses the file
        // start and not endCbf.startOffset.
        endTime = new Date(endCbf.vf.getStartTimeStamp().getTime() + (long)((offsetInFile + duration) * 1000.0f));
        endVideo = endCbf.vf;
      } else {
        // An end beyond the clip's content keeps the existing clip end.
        endTime = clipEnd;
        endVideo = getClipEndVideo();
      }
      return changeTimes(startTime, startVideo, endTime, endVideo);
    } else {
      // Return empty VideoFileClip
      return new VideoFileClipBuffer(null, null, null, null, new ArrayList<VideoFile>(), null, 0, 0);
    }
  }

  /**
   * Replace the annotations.
   */
  public VideoFileClipBuffer changeAnnotations(AnnotationConfig annotationConfig) {
    return new VideoFileClipBuffer(clipStart, clipEnd,
        getVideoFiles(GetVideosMode.ALL), annotationConfig.toJson(), audioStreamIndex,
        videoStreamIndex);
  }

  public VideoFileClipBuffer trimStartEndTimes() {
    if (files.size() > 0) {
      VideoFile firstFile = files.get(0).vf;
      VideoFile lastFile = files.get(files.size() - 1).vf;
      boolean trim = false;
      if (firstFile.getStartTimeStamp() != null
          && (clipStart == null || DateUtil.isBefore(clipStart, firstFile.getStartTimeStamp()))) {
        trim = true;
        clipStart = firstFile.getStartTimeStamp();
      }
      if (lastFile.getEndTimeStamp() != null
          && (clipEnd == null || DateUtil.isAfter(clipEnd, lastFile.getEndTimeStamp()))) {
        trim = true;
        clipEnd = lastFile.getEndTimeStamp();
      }
      if (trim) {
        return changeTimes(clipStart, firstFile, clipEnd, lastFile);
      }
    }
    return this;
  }

  /**
   * Replace a video in the clip with an overriding copy.
   * 
   * @param vf
   *            The replacement video, which must be equal to the video in
   *            the clip that it replaces.
   * @return A new clip with the video replaced, or null if the video being
   *         replaced isn't part of the clip.
   */
  public VideoFileClipBuffer replaceVideo(VideoFile vf) {
    List<VideoFile> newFiles = getVideoFiles(GetVideosMode.ALL);
    int i = newFiles.indexOf(vf);
    if (i != -1) {
      newFiles.set(i, vf);
      return replaceFiles(newFiles);
    }
    return null;
  }

  public List<ClipBufferFile> getClipFiles() {
    return files;
  }

  public enum GetVideosMode {
    /**
     * Get all videos in the files list.
     */
    ALL,

    /**
     * Get the videos which intersect the clip range, together with the
     * videos following an included pre-recording video.
     */
    PART_OF_CLIP,

    /**
     * Get only those videos which intersect the clip range.
     */
    REQUIRED_FOR_PLAY
  };

  /**
   * In PART_OF_CLIP mode, the files after an included pre-recording are also returned until a
   * non-pre-recording file is reached, so playback can continue past it.
   */
  public List<VideoFile> getVideoFiles(GetVideosMode getVideosMode) {
    ArrayList<VideoFile> result = new ArrayList<>();
    boolean extendingPrerecord = false;
    for (ClipBufferFile cbf : files) {
      if (getVideosMode == GetVideosMode.ALL
          || cbf.duration > 0
          || extendingPrerecord) {
        result.add(cbf.vf);
        if (cbf.vf.isPreRecording()) {
          if (getVideosMode == GetVideosMode.PART_OF_CLIP) {
            extendingPrerecord = true;
          }
        } else {
          extendingPrerecord = false;
        }
      }
    }
    return result;
  }

  /**
   * Copies the annotations from 'other' to me, adjusting the offset based on
   * the different time reference.
   */
  private void copyAnnotationFrom(VideoFileClipBuffer other) {
    clearAnnotation();
    if (!other.hasAnnotation()) {
      return;
    }
    int myIndex = 0;
    while (myIndex < files.size() && files.get(myIndex).duration == 0.0) {
      myIndex++;
    }
    List<ClipBufferFile> theirFiles = other.files;
    int theirIndex = 0;
    while (theirIndex < theirFiles.size() && theirFiles.get(theirIndex).duration == 0.0) {
      theirIndex++;
    }
    // Both lists are sorted by start timestamp, so this advances whichever side is earlier until
    // both point at the same video, as in a merge.
    while (myIndex < files.size() && theirIndex < theirFiles.size() &&
        !files.get(myIndex).vf.equals(theirFiles.get(theirIndex).vf)) {
      if (DateUtil.isBefore(files.get(myIndex).vf.getStartTimeStamp(), theirFiles.get(theirIndex).vf.getStartTimeStamp())) {
        myIndex++;
      } else {
        theirIndex++;
      }
    }
    if (myIndex < files.size() && theirIndex < theirFiles.size() && files.get(myIndex).duration > 0.0
        && theirFiles.get(theirIndex).duration > 0.0) {
      copyAnnotationFromUsingFileComparison(other, myIndex, theirIndex);
    } else {
      copyAnnotationFromUsingTimeOffset(other);
    }
  }

  /**
   * Used when no shared active file exists. The shift is the difference between the first active
   * files' wall-clock starts, in seconds, plus the difference in their in-file offsets. If either
   * clip has no active file, no annotation is copied.
   */
  private void copyAnnotationFromUsingTimeOffset(VideoFileClipBuffer other) {
    int myIndex = 0;
    while (myIndex < files.size() && files.get(myIndex).duration == 0.0) {
      myIndex++;
    }
    List<ClipBufferFile> theirFiles = other.files;
    int theirIndex = 0;
    while (theirIndex < theirFiles.size() && theirFiles.get(theirIndex).duration == 0.0) {
      theirIndex++;
    }
    if (myIndex < files.size() && theirIndex < theirFiles.size()) {
      ClipBufferFile myFile = files.get(myIndex);
      ClipBufferFile theirFile = theirFiles.get(theirIndex);
      annotation = other.annotation;
      annotationString = other.annotationString;
      pendingAnnotationOffset = other.pendingAnnotationOffset + myFile.startOffset - theirFile.startOffset
          + (myFile.vf.getStartTimeStamp().getTime() - theirFile.vf.getStartTimeStamp().getTime()) / 1000.0;
    }
  }

  /**
   * The adjustment equals the difference in in-file start offsets, plus their preceding clip
   * durations minus my preceding clip durations, which gives the shift between the two clips' time
   * origins. For example, if their prior files total 10 s and mine total 0 s, the shift is +10 s.
   */
  private void copyAnnotationFromUsingFileComparison(VideoFileClipBuffer other, int myIndex, int theirIndex) {
    annotation = other.annotation;
    annotationString = other.annotationString;
    pendingAnnotationOffset = other.pendingAnnotationOffset;
    // Calculate difference in offset between the two files with non-zero
    // duration.
    pendingAnnotationOffset += files.get(myIndex).startOffset - other.files.get(theirIndex).startOffset;
    // Move to common starting file, accumulating times for prior files.
    while (myIndex > 0) {
      pendingAnnotationOffset -= files.get(--myIndex).duration;
    }
    while (theirIndex > 0) {
      pendingAnnotationOffset += other.files.get(--theirIndex).duration;
    }
  }

  /**
   * Fills startOffset and duration of every ClipBufferFile from the start/end files and
   * timestamps, and sums this.duration. Offsets are relative to each file's own start. Files
   * outside the first..last range are zeroed, so callers can test duration > 0 to tell membership.
   */
  private void updateFilesOffsetsAndDurations(VideoFile clipStartFile, VideoFile clipEndFile) {
    if (files.size() == 0) {
      return;
    } else if (files.size() == 1 && files.get(0).vf.isTimeless()) {
      ClipBufferFile f = files.get(0);
      f.duration = 0.01;
      this.duration = 0.01;
      return;
    }
    // Find first file of clip.
    int firstFileIndex = 0;
    if (clipStartFile != null) {
      while (firstFileIndex < files.size() && !files.get(firstFileIndex).vf.equals(clipStartFile)) {
        firstFileIndex++;
      }
    }
    // Falls back to the timestamp search when no start file is given or the given one is not in
    // the list.
    if (clipStartFile == null || firstFileIndex == files.size()) {
      firstFileIndex = 0;
      if (clipStart != null) {
        // Skips files that end at or before clipStart, and also any file whose successor starts at
        // or before clipStart. So when files overlap or touch, the later file covering clipStart
        // is chosen. If clipStart is after every file, the index reaches files.size() and no file
        // gets a duration.
        while (firstFileIndex < files.size() && !DateUtil.isAfter(files.get(firstFileIndex).vf.getEndTimeStamp(), clipStart)
            || firstFileIndex < (files.size() - 1) && !DateUtil.isAfter(files.get(firstFileIndex + 1).vf.getStartTimeStamp(), clipStart)) {
          firstFileIndex++;
        }
      }
    }
    // Find last file of clip.
    int lastFileIndex = files.size() - 1;
    if (clipEndFile != null) {
      while (lastFileIndex >= 0 && !files.get(lastFileIndex).vf.equals(clipEndFile)) {
        lastFileIndex--;
      }
    }
    if (clipEndFile == null || lastFileIndex == -1) {
      lastFileIndex = files.size() - 1;
      if (clipEnd != null) {
        // Mirror of the start search: skips files starting at or after clipEnd, and any file whose
        // predecessor still ends at or after clipEnd, so the earliest file covering clipEnd wins.
        // The index may reach -1, leaving the clip empty.
        while (lastFileIndex >= 0 && !DateUtil.isBefore(files.get(lastFileIndex).vf.getStartTimeStamp(), clipEnd)
            || lastFileIndex - 1 >= 0 && !DateUtil.isBefore(files.get(lastFileIndex - 1).vf.getEndTimeStamp(), clipEnd)) {
          lastFileIndex--;
        }
      }
    }
    // Update durations and offsets of files.
    this.duration = 0;
    for (int i = 0; i < files.size(); i++) {
      ClipBufferFile f = files.get(i);
      if (i >= firstFileIndex && i <= lastFileIndex) {
        // The file is involved in the clip.
        if (i == firstFileIndex) {
          // startOffset is assigned only here and in the reset branch below. A first file with no
          // clipStart keeps offset 0, and the result is clamped to [0, file duration].
          if (clipStart != null) {
            f.startOffset = getTimeOffsetWithinVideoFile(clipStart, f.vf);
          }
        }
        if (i == lastFileIndex && clipEnd != null) {
          // For the last file, duration is first the end offset within the file, then reduced by
          // startOffset below. For example, a start at 5 s and an end at 20 s in one file gives a
          // duration of 15 s. If clipEnd is before clipStart in that file, the duration can go
          // negative.
          f.duration = getTimeOffsetWithinVideoFile(clipEnd, f.vf);
        } else {
          f.duration = f.vf.getDurationInSeconds();
        }
        f.duration -= f.startOffset;
        this.duration += f.duration;
      } else {
        // The file is not involved in the clip.
        f.startOffset = 0;
        f.duration = 0;
      }
    }
  }

  public Date getClipStart() {
    return clipStart;
  }

  public VideoFile getClipStartVideo() {
    for (ClipBufferFile f : files) {
      if (f.duration > 0) {
        return f.getVideoFile();
      }
    }
    return null;
  }

  public Date getClipEnd() {
    return clipEnd;
  }

  public VideoFile getClipEndVideo() {
    for (int i = files.size() - 1; i >= 0; i--) {
      if (files.get(i).duration > 0) {
        return files.get(i).getVideoFile();
      }
    }
    return null;
  }

  /**
   * Calling this applies any pending offset and mutates internal annotation state.
   */
  public String getAnnotationConfigString() {
    unrealizeAnnotation();
    return annotationString;
  }

  public AnnotationConfig getAnnotationConfig() {
    realizeAnnotation();
    return annotation;
  }

  public int getAudioStreamIndex() {
    return audioStreamIndex;
  }

  public int getVideoStreamIndex() {
    return videoStreamIndex;
  }

  /**
   * If the annotation config is large, minimise it for the given thumbnails.
   * 
   * @param thumbnailOffsets
   *            List of time offsets in seconds of the keyframes being used for
   *            thumbnails.
   */
  public void minifyAnnotationConfigForThumbnailsIfRequired(List<Double> thumbnailOffsets) {
    if (hasLargeAnnotation() && realizeAnnotation()) {
      annotation.minifyAnnotationConfigForThumbnails(thumbnailOffsets);
    }
  }

  /**
   * @return a short unique identifier corresponding to the current annotation
   *         configuration, which is different for different annotation
   *         configurations.
   */
  public String getAnnotationConfigDigest() {
    String ann = getAnnotationConfigString();
    // Null and empty strings share one digest value of null.
    if (StringUtil.isEmpty(ann)) {
      // Use same null value as for empty string annotations.
      return null;
    } else {
      return DigestUtils.md5Hex(ann);
    }
  }

  public AnnotationConfigIterator getAnnotationIterator(ClipBufferFile srcCbf) {
    double cumulativeOffset = 0;
    for (ClipBufferFile cbf : files) {
      // If srcCbf is not in this clip, the offset becomes the total of all durations.
      if (cbf.equals(srcCbf)) {
        break;
      } else {
        cumulativeOffset += cbf.duration;
      }
    }
    return getFileAnnotation(cumulativeOffset);
  }

  private AnnotationConfigIterator getFileAnnotation(double offsetOfFileWithinClip) {
    if (!realizeAnnotation()) {
      return null;
    }
    // The pending offset is not applied to the config here; it is passed to the iterator alongside
    // the file's position in the clip.
    double offset = pendingAnnotationOffset + offsetOfFileWithinClip;
    return new AnnotationConfigIterator(annotation, offset);
  }

  private static double getTimeOffsetWithinVideoFile(Date time, VideoFile vf) {
    long timeTicks = time.getTime();
    long vfStartTicks = vf.getStartTimeStamp().getTime();
    if (timeTicks <= vfStartTicks) {
      return 0.0;
    } else {
      timeTicks = timeTicks - vfStartTicks;
      double vfDuration = vf.getDurationInSeconds();
      return Math.min(vfDuration, timeTicks / 1000.0);
    }
  }

  /**
   * Compute the clip end time given the duration, based on the given video
   * files. The duration is added to the start offset within the first video
   * file, the durations of all but the last video are subtracted, and the
   * remainder is added to the start of the last video.
   * <p>
   * This function doesn't take into account any time between video files that
   * may be missing.
   * 
   * @param videos
   *            The list of videos.
   * @param startTime
   *            The start time of the clip.
   * @param durationSeconds The duration of the clip.
   * @return The end time of the clip, or startTime if there are no videos.
   */
  public static Date computeClipEndTimeFromDuration(List<VideoFile> videos,
      Date startTime, double durationSeconds) {
    if (videos == null || videos.size() == 0) {
      return startTime;
    } else {
      // Converts to the last file's timeline: add the start offset in the first file, then
      // subtract every earlier file's full duration. For example, offset 3 s, duration 20 s and a
      // first file of 10 s gives 13 s into the last file. The result is clamped at the last file's
      // start.
      durationSeconds += getTimeOffsetWithinVideoFile(startTime, videos.get(0));
      for (int i = 0; i < videos.size() - 1; i++) {
        durationSeconds -= videos.get(i).getDurationInSeconds();
      }
      return new Date(videos.get(videos.size() - 1).getStartTimeStamp().getTime()
          + Math.round(Math.max(0, durationSeconds) * 1000));
    }
  }

  /**
   * Parses lazily and returns true only if a non-empty config exists. A config that parses as
   * empty counts as no annotation.
   */
  private boolean realizeAnnotation() {
    if (annotation == null && !StringUtil.isEmpty(annotationString)) {
      annotation = AnnotationConfig.parse(annotationString);
    }
    return annotation != null && !annotation.isEmpty();
  }

  /**
   * Folds the pending time shift into the parsed config before serialising, so the stored string
   * is always in this clip's timebase. It also drops the parsed copy so that a later realize
   * re-parses the adjusted string.
   */
  private void unrealizeAnnotation() {
    // Apply any pending annotation adjustment.
    if (Math.abs(pendingAnnotationOffset) > 0.000001
        && realizeAnnotation()) {
      annotation.adjustTime(pendingAnnotationOffset);
    }
    pendingAnnotationOffset = 0;
    if (annotation != null) {
      if (annotation.isEmpty()) {
        annotationString = null;
      } else {
        annotationString = annotation.toJson();
      }

      annotation = null;
    }
  }

  private boolean hasAnnotation() {
    if (annotation != null) {
      return !annotation.isEmpty();
    } else {
      return !StringUtil.isEmpty(annotationString);
    }
  }

  private void clearAnnotation() {
    annotation = null;
    annotationString = null;
    pendingAnnotationOffset = 0;
  }

  /**
   * @return True if the approximate annotation size exceeds 64 KiB.
   */
  private boolean hasLargeAnnotation() {
    return getApproximateAnnotationSize() > 64 * 1024;
  }

  private int getApproximateAnnotationSize() {
    if (annotationString != null) {
      // Counts two bytes per character, the size of the string in UTF-16.
      return annotationString.length() * 2;
    } else if (annotation != null) {
      int keyFrameCount = Arrays.stream(annotation.annotations).mapToInt(
          entry -> entry.keyFrames == null ? 0 : entry.keyFrames.length).sum();
      // Approximately 87 bytes per keyframe in JSON.
      return keyFrameCount * 87;
    } else {
      return 0;
    }
  }
  
  public VideoFileMediaType getMediaType() {
    VideoFile first = getClipStartVideo();
    if (first != null) {
      return first.getMediaType();
    }
    return VideoFileMediaType.OTHER;
  }
  
  /**
   *  @return True if all videos required to make up this buffer are available for play. 
   */
  public boolean isAvailable() {
    for (VideoFile vf: getVideoFiles(GetVideosMode.PART_OF_CLIP)) {
      if (!vf.isAvailable()) {
        return false;
      }
    }
    return true;
  }

  public static boolean isFakeVideo(VideoFile vf) {    
    // Compares references, not contents, so this matches only the very same string instance.
    return vf.getName() == FAKE_NAME;
  }
}
