/*
 * Builds and runs one ffmpeg command that composites several clips into a single N-up video
 * segment. For each layout clip, its buffer files are scaled, cropped and redacted for the clip's
 * sub-area, joined with concat when there is more than one, and shifted in time by the clip's
 * playback offset. The clips are then overlaid on a black canvas of the layout size, each visible
 * only inside its own time window, before the optional watermark and overlay image are added.
 * Audio from clips that play it is passed through, mixed, or replaced with silence.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.export.NupLayoutInfo.ClipNupInfo;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.logic.VideoFileClipBuffer.ClipBufferFile;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilter;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterArg;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterChain;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterLink;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CreateCompositeVideoSegmentTask extends VideoSegmentProducerTask
{
  private NupLayoutInfo layout;
  private String watermark;
  private TargetVideoFormat targetFormat;
  /**
   * This is the sum of every clip buffer's duration, accumulated during doRun without a reset, so
   * it is zero before the first run.
   */
  private double transcodedFootageDurationSecs;

  public CreateCompositeVideoSegmentTask(ExportTaskHelper helper, NupLayoutInfo layout, TargetVideoFormat targetFormat, String watermark)
  {
    super(helper, "transcode video", layout.duration, targetFormat, 1.2, 1.0);
    type = ExportTaskType.FFMPEG;
    this.layout = layout;
    this.watermark = watermark;
    this.targetFormat = targetFormat;
  }

  /**
   * Holds the placement and visibility window of one clip's video; endOffset is start plus
   * duration, so 2.5 and 10 give 12.5.
   */
  private static class ClipVideoFilterInfo
  {
    AvFilterLink video;
    int x;
    int y;
    double startOffset;
    double endOffset;

    public ClipVideoFilterInfo(AvFilterLink video, int x, int y, double startOffset, double duration)
    {
      this.video = video;
      this.x = x;
      this.y = y;
      this.startOffset = startOffset;
      this.endOffset = startOffset + duration;
    }
  }

  /**
   * Holds one clip's audio together with the sample rate and channel count taken from its first
   * audio-bearing file; these decide whether the audio is resampled before mixing.
   */
  private static class ClipAudioFilterInfo
  {
    AvFilterLink audio;
    int sampleRate;
    int channels;

    public ClipAudioFilterInfo(AvFilterLink audio, int sampleRate, int channels)
    {
      this.audio = audio;
      this.sampleRate = sampleRate;
      this.channels = channels;
    }
  }

  @Override
  protected void doRun() throws InterruptedException, IOException
  {
    ExportFfmpegCommand ffmpeg = mkFfmpegCommand();
    File mpegFile = segment.getTargetFile("composite", targetFormat.getFileExtension());

    List<ClipVideoFilterInfo> clipVideoFilterInfos = new ArrayList<>();
    List<ClipAudioFilterInfo> audioFilterInfos = new ArrayList<>();
    // This is the highest first-file sample rate seen over clips with audio, and it becomes the
    // mix rate when several clips are mixed.
    int maxSampleRate = 0;

    for (ClipNupInfo clip : layout.clips)
    {
      VideoFileClipBuffer clipBuffer = clip.clip;
      TargetVideoFormat clipTargetFormat = targetFormat.forSubArea(clip.bounds.getSize());

      transcodedFootageDurationSecs += clipBuffer.getDuration();

      List<AvFilterLink> clipVideoStreams = new ArrayList<>();
      List<AvFilterLink> clipAudioStreams = new ArrayList<>();

      // The -1 values are placeholders until the first file with audio is found, at which point
      // playAudio turns true for the clip.
      boolean playAudio = false;
      int clipSampleRate = -1;
      int clipChannelCount = -1;

      for (ClipBufferFile cbf : clipBuffer.getClipFiles())
      {
        ExportVideoFileSpec videoSpec =
            new ExportVideoFileSpec(cbf.getVideoFile(), helper.getOriginalFile(cbf.getVideoFile()), cbf.getStartOffset(),
                cbf.getDuration(), clipBuffer.getAnnotationIterator(cbf), clipBuffer.getVideoStreamIndex(),
                clipBuffer.getAudioStreamIndex());
        AvFilterLink videoLink = ffmpeg.getScaledCroppedRedactedVideo(videoSpec, clipTargetFormat, null);
        clipVideoStreams.add(videoLink);
        // Files without audio, or files in clips set not to play it, get a null slot so that audio
        // indexes stay aligned with video indexes.
        if (clip.playAudio && accessVideo(videoSpec).hasAudio())
        {
          AvFilterLink audioLink = ffmpeg.getRedactedAudio(videoSpec);
          clipAudioStreams.add(audioLink);
          if (!playAudio)
          {
            clipSampleRate = accessVideo(videoSpec).getAudioSampleRate();
            clipChannelCount = accessVideo(videoSpec).getAudioChannelCount();
            maxSampleRate = Math.max(maxSampleRate, clipSampleRate);
            playAudio = true;
          }
        }
        else
        {
          clipAudioStreams.add(null);
        }
      }

      AvFilterLink clipVideo;
      AvFilterLink clipAudio;

      if (clipVideoStreams.size() > 1)
      {
        if (playAudio)
        {
          // Null slots become silence at the clip's rate, so each concat segment has one audio
          // stream when any file has audio.
          for (int i = 0; i < clipAudioStreams.size(); ++i)
          {
            if (clipAudioStreams.get(i) == null)
            {
              clipAudioStreams.set(i, ffmpeg.getSilentAudio(clipSampleRate));
            }
          }
        }
        AvFilterChain clipChain = ffmpeg.filters().newChain(null);
        // concat takes n segments, each video followed by its audio when audio is on; three files
        // give v0 a0 v1 a1 v2 a2. The outputs are video at 0 and audio at 1.
        AvFilter concat = new AvFilter("concat").addArg(new AvFilterArg("n", "" + clipVideoStreams.size()))
            .addArg(new AvFilterArg("v", "1")).addArg(new AvFilterArg("a", playAudio ? "1" : "0"));
        for (int i = 0; i < clipVideoStreams.size(); ++i)
        {
          concat.addInLink(clipVideoStreams.get(i));
          if (playAudio)
          {
            concat.addInLink(clipAudioStreams.get(i));
          }

        }
        clipChain.add(concat);
        clipVideo = clipChain.getOutLink(0);
        clipAudio = playAudio ? clipChain.getOutLink(1) : null;
      }
      else
      {
        // A single file needs no concat, and its audio slot is used only if it actually had audio.
        clipVideo = clipVideoStreams.get(0);
        clipAudio = playAudio ? clipAudioStreams.get(0) : null;
      }

      if (clip.offsetInPlayback != 0)
      {
        AvFilterChain vpts = ffmpeg.filters().newChain(clipVideo);
        // setpts adds the offset in seconds to every timestamp, while adelay takes milliseconds,
        // so an offset of 2.5 becomes 2500.0 applied to all channels.
        vpts.add(new AvFilter("setpts").addArg("PTS+" + clip.offsetInPlayback + "/TB"));
        clipVideo = vpts.getOutLink();
        if (clipAudio != null)
        {
          AvFilterChain apts = ffmpeg.filters().newChain(clipAudio);
          apts.add(new AvFilter("adelay")
              .addArg(new AvFilterArg("delays", Double.toString(Math.round(1000 * clip.offsetInPlayback))))
              .addArg(new AvFilterArg("all", "1")));
          clipAudio = apts.getOutLink();
        }
      }

      clipVideoFilterInfos.add(new ClipVideoFilterInfo(clipVideo, clip.bounds.x, clip.bounds.y, clip.offsetInPlayback,
          clip.duration));
      if (clipAudio != null)
      {
        audioFilterInfos.add(new ClipAudioFilterInfo(clipAudio, clipSampleRate, clipChannelCount));
      }
    }

    double fr = computeTargetFrameRate();

    AvFilterChain videoChain = ffmpeg.filters().newChain(null);
    // The canvas fixes the output size, frame rate and total duration, and the clips are drawn
    // onto it.
    videoChain.add(new AvFilter("color").addArg(new AvFilterArg("size", layout.width + "x" + layout.height))
        .addArg(new AvFilterArg("color", "black")).addArg(new AvFilterArg("rate", "" + fr))
        .addArg(new AvFilterArg("duration", "" + layout.duration)));
    videoChain.add(new AvFilter("format").addArg(new AvFilterArg("pix_fmts", "yuv420p")));

    AvFilterLink video = videoChain.getOutLink();

    for (ClipVideoFilterInfo clipInfo : clipVideoFilterInfos)
    {
      // Overlays chain in layout order, so a later clip covers an earlier one where their bounds
      // overlap; enable limits each clip to its playback window.
      AvFilterChain addOverlay = ffmpeg.filters().newChain(video, clipInfo.video);
      addOverlay.add(new AvFilter("overlay").addArg("enable=between(t," + clipInfo.startOffset + ","
          + clipInfo.endOffset + ")").addArg("x=" + clipInfo.x).addArg("y=" + clipInfo.y));
      video = addOverlay.getOutLink();
    }

    if (watermark != null)
    {
      video = ffmpeg.addWatermark(video, watermark, targetFormat);
    }

    video = ffmpeg.addOverlayImageIfRequired(video, targetFormat.getTargetAreaForAction(null), layout.duration, false);

    AvFilterLink audio;
    // No audio gives silence and one audio stream is used as is. Several streams are mixed without
    // amix normalization and then passed through dynaudnorm with maxgain 1.0.
    if (audioFilterInfos.isEmpty())
    {
      audio = ffmpeg.getSilentAudio(null);
    }
    else if (audioFilterInfos.size() == 1)
    {
      audio = audioFilterInfos.get(0).audio;
    }
    else
    {
      int targetChannelCount = targetFormat.getAudioChannelCount();
      int targetSampleRate = maxSampleRate;
      AvFilterChain amixChain = ffmpeg.filters().newChain(null);
      AvFilter amix = new AvFilter("amix");
      amix.addArg(new AvFilterArg("inputs", "" + audioFilterInfos.size()));
      amix.addArg(new AvFilterArg("normalize", "0"));
      for (ClipAudioFilterInfo audioFilterInfo : audioFilterInfos)
      {
        AvFilterLink mixInput;
        // Inputs are only raised, never lowered. A 44100 Hz mono input with a 48000 mix rate and
        // two target channels gets sample_rates=48000 and channel_layouts=stereo.
        if (audioFilterInfo.sampleRate < targetSampleRate || audioFilterInfo.channels < targetChannelCount)
        {
          AvFilterChain mixInputChain = ffmpeg.filters().newChain(audioFilterInfo.audio);
          AvFilter aformat = new AvFilter("aformat");
          if (audioFilterInfo.sampleRate < targetSampleRate)
          {
            aformat.addArg(new AvFilterArg("sample_rates", "" + targetSampleRate));
          }
          if (audioFilterInfo.channels < targetChannelCount)
          {
            aformat.addArg(new AvFilterArg("channel_layouts", targetChannelCount == 1 ? "mono" : "stereo"));
          }
          mixInputChain.add(aformat);
          mixInput = mixInputChain.getOutLink();
        }
        else
        {
          mixInput = audioFilterInfo.audio;
        }
        amix.addInLink(mixInput);
      }
      amixChain.add(amix);
      AvFilter dynaudnorm = new AvFilter("dynaudnorm");
      dynaudnorm.addArg(new AvFilterArg("maxgain", "1.0"));
      amixChain.add(dynaudnorm);
      audio = amixChain.getOutLink();
    }

    // The first flag is true only when the target format has a fixed frame rate.
    ffmpeg.completeFilters(targetFormat.getFixedFrameRate() > 0.0, video, audio);

    // -t caps the output at the layout duration.
    ffmpeg.add("-t", "" + layout.duration);
    ffmpeg.addAll(targetFormat.getFfmpegOutputOptions());
    ffmpeg.outputFile(mpegFile);
    ffmpeg.run();
  }

  /**
   * A fixed target rate wins. Otherwise the highest fps among the clips' start videos is used,
   * falling back to the NTSC rate and capped at it; clips at 25 and 50 fps give 50, which is then
   * capped to NTSC.
   */
  private double computeTargetFrameRate()
  {
    double fr = targetFormat.getFixedFrameRate();
    if (fr != 0.0)
    {
      return fr;
    }

    for (ClipNupInfo nupClip : layout.clips)
    {
      VideoFile vf = nupClip.clip.getClipStartVideo();
      fr = Math.max(fr, vf.getFps());
    }
    // If we didn't get a value, default to NTSC.
    if (fr <= 0.0)
    {
      fr = TvNorm.NTSC.getFramesPerSecond();
    }
    // Cap at NTSC.
    fr = Math.min(TvNorm.NTSC.getFramesPerSecond(), fr);
    return fr;
  }

  @Override
  protected double getTranscodedFootageDurationSecs()
  {
    return transcodedFootageDurationSecs;
  }
}
