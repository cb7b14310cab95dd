/*
 * Keeps a running sample position for one audio stream and compares it with frame timestamps and a
 * target end, so output stays aligned with a requested time range. On the decode path, setTiming,
 * setNextSampleTime, getPaddingRequired, beforeDecodeFrame and endOfInput turn timing gaps into
 * sample counts to pad or trim. On the passthrough path, frames are not decoded; the odometer
 * decides per frame whether to emit, duplicate or skip it, or insert silent frames, and assigns
 * their timestamps. Subclasses only report a frame's length in samples, and createOdometer picks
 * one by codec and sets the rate and jitter allowance.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.AudioTranscodeTimingAdjustment;
import com.albenex.pss.mediaserver.response.MediaRequestResponseBuilder;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.util.aac.AacUtil;
import com.albenex.pss.util.mp3.MpegAudioFrameInfo;

import java.nio.ByteBuffer;

public abstract class AudioDecodeOdometer {
  
  /**
   * Sample position reached so far, in input samples from time zero.
   */
  protected long decodedSamples;
  /**
   * Start plus duration in samples, e.g. start 2.0 s and duration 10.0 s at 48000 Hz give 96000
   * and 576000.
   */
  protected long totalSampleTarget;
  
  protected int sampleRate;
  /**
   * One hundredth of a second of samples, e.g. 480 at 48000 Hz.
   */
  protected int maxAllowedJitter;
  
  /**
   * Positive means samples to insert before the next frame; negative means samples to cut from it.
   */
  protected long paddingRequired;
  /**
   * While true, the jitter allowance is not applied, so the next frame is placed at its exact
   * timestamp.
   */
  protected boolean discontinuous;

  /**
   * Added to every passthrough timestamp; set to minus the start so timestamps count from the
   * request start.
   */
  protected long passthroughSampleOffset;
  protected int passthroughSilentFrameSampleDuration;
  

  public void setTiming(AudioTranscodeTimingAdjustment audioTiming) {
    decodedSamples = (long) (audioTiming.audioReadEncodeStart * sampleRate);
    totalSampleTarget = decodedSamples + (long) (audioTiming.audioReadDuration * sampleRate);
    paddingRequired = 0;
    discontinuous = true;
  }
    
  public void setPassthroughTiming(
      double start, 
      double duration, 
      MediaRequestResponseBuilder.TimestampMode timestampMode, 
      ByteBuffer silentFrame) 
  {
    decodedSamples = (long) (start * sampleRate);
    totalSampleTarget = decodedSamples + (long) (duration * sampleRate);
    // In other modes the offset keeps its previous value, zero for a new odometer.
    if (timestampMode == MediaRequestResponseBuilder.TimestampMode.FROM_REQUEST_START) {
      passthroughSampleOffset = -decodedSamples;
    }
    passthroughSilentFrameSampleDuration = silentFrame == null ? 0 : getFrameLengthSamples(silentFrame);
  }

  /* sets paddingRequired and discontinuous from the next frame's timestamp */

  public void setNextSampleTime(double timestamp) {
    // Example at 48000 Hz with 96000 decoded and jitter 480: timestamp 2.02 gives 96960, beyond
    // the allowance, so 960 samples of padding. Timestamp 2.005 gives 96240, within the allowance,
    // so paddingRequired is left unchanged.
    long targetDecodeCount = (long) (timestamp * sampleRate);
    if (decodedSamples + (discontinuous ? 0 : maxAllowedJitter) < targetDecodeCount) {
      paddingRequired = targetDecodeCount - decodedSamples;
      discontinuous = true;
    } else {
      // Frame starts earlier than the position by more than the allowance, so paddingRequired goes
      // negative to trim it.
      if (decodedSamples - (discontinuous ? 0 : maxAllowedJitter) > targetDecodeCount) {
        paddingRequired = targetDecodeCount - decodedSamples;
      } 
      discontinuous = false;
    }
  }    
      
  public double getPaddingTime(int numSamples) {
    // Meant to be called after getPaddingRequired has advanced decodedSamples by numSamples.
    return (double) (decodedSamples - numSamples) / sampleRate;
  }

  /* updates decodedSamples and paddingRequired */
  public int getPaddingRequired(int maxSamples) {
    // Hands out padding in pieces of at most maxSamples and counts each piece as already decoded;
    // a negative value yields 0.
    if (paddingRequired <= 0) {
      return 0;
    }
    int padding = (int) Math.min(paddingRequired, maxSamples);
    paddingRequired -= padding;
    decodedSamples += padding;
    return padding;
  }

  /* updates decodedSamples and paddingRequired; returns false if the whole frame is to be discarded */
  public boolean beforeDecodeFrame(CodecPipeline.DecodeFrameRequest decodeRequest) {    
    // Only a negative paddingRequired is applied here. Example: a 1024-sample frame with -300 gets
    // frameSkip -300, fbSampleCount 724 and advances the position by 724; with -1024 or less, the
    // frame is dropped and nothing changes.
    int frameLengthSamples = getFrameLengthSamples(decodeRequest.data);
    int fbCount = frameLengthSamples; 
    if (paddingRequired < 0) {
      if (-paddingRequired >= frameLengthSamples) return false;
      int discardSamples = (int) -paddingRequired;
      decodeRequest.dto.frameSkip = -discardSamples;
      frameLengthSamples = frameLengthSamples - discardSamples;
      fbCount -= discardSamples;
      paddingRequired = 0;
    }
    decodeRequest.dto.fbSampleCount = fbCount;
    decodedSamples += frameLengthSamples;
    return true;
  }
  
  /**
   * Null fields mean nothing of that kind is to be emitted for this frame.
   */
  public static class PassthroughFrameTimingInfo {
    double[] silentFrameTimestamps;
    Double duplicateFrameTimestamp;
    Double passthroughTimestamp;
    
    void clear() {
      silentFrameTimestamps = null; 
      duplicateFrameTimestamp = null; 
      passthroughTimestamp = null; 
    };
  }
  
  public void beforePassthoughFrame(ByteBuffer frame, double timestamp, PassthroughFrameTimingInfo result) {
    result.clear();
    int frameLengthSamples = getFrameLengthSamples(frame);
    computePassthroughResult(timestamp, result, frameLengthSamples, true, false);
  }

  /* previousFrame can be null if the request was too short to accomodate a single frame */
  public void afterLastPassthroughFrame(ByteBuffer previousFrame, PassthroughFrameTimingInfo result) {
    // Example with 1152-sample frames: if at most 1728 samples remain, the last frame is resent,
    // timed to end at the target.
    result.clear();
    
    /* first attempt to pass through the final frame twice if it would be more accurate than
     * filling out the rest of the request with silent frames */
    
    if (previousFrame != null) {
      int frameLengthSamples = getFrameLengthSamples(previousFrame);
      if (totalSampleTarget - decodedSamples <= frameLengthSamples + (frameLengthSamples >> 1)) {
        double pseudoTimestamp = (double) (totalSampleTarget - frameLengthSamples) / (double) sampleRate;
            computePassthroughResult(pseudoTimestamp, result, frameLengthSamples, true, true);        
        return;
      }
    }
    
    if (passthroughSilentFrameSampleDuration > 0) {
      // Otherwise silent frames are used, computed as if ending at the target with no real frame
      // to emit.
      double pseudoTimestamp = (double) totalSampleTarget / sampleRate;
      computePassthroughResult(pseudoTimestamp, result, passthroughSilentFrameSampleDuration, false, true);        
    }
  }    

  private void computePassthroughResult(
      double timestamp, 
      PassthroughFrameTimingInfo result, 
      int frameLengthSamples, 
      boolean canEmitFrame, 
      boolean end) 
  {    
    // Nothing is done when the position is within half a frame of the target, or when the frame
    // length is zero, as for an unparsable MPEG header.
    if (decodedSamples + (frameLengthSamples >> 1) >= totalSampleTarget || frameLengthSamples == 0) {
      return;
    }
    
    // Capped so an emitted frame ends at most half a frame past the target.
    long targetDecodeCount = Math.min((long) (timestamp * sampleRate), totalSampleTarget - (canEmitFrame ? (frameLengthSamples >> 1) : 0));

    // Such a frame is dropped: no result field is set and the position does not move.
    if (decodedSamples >= targetDecodeCount + frameLengthSamples) {
      return; /* this frame lies entirely before the samples already emitted */
    }
    long sampleShortfall = targetDecodeCount - decodedSamples;
    // At the end, a gap of more than half a frame is filled; otherwise only a gap of more than a
    // whole frame is.
    int maxShortfall = end ? (frameLengthSamples >> 1) : frameLengthSamples;  
    if (sampleShortfall > maxShortfall) {    
      if (passthroughSilentFrameSampleDuration == 0) {
        /* no silent frame available */
        if (canEmitFrame && sampleShortfall < frameLengthSamples + (frameLengthSamples >> 1)) {
          result.duplicateFrameTimestamp = mkPassthroughTimestamp();
          decodedSamples += frameLengthSamples;
        } else {
          // Rounds the gap to whole frames and skips the position ahead without emitting anything,
          // e.g. a 4000-sample gap with 1152-sample frames gives (4000+576)/1152 = 3 frames.
          int skipFrameCount = (int) ((sampleShortfall + (frameLengthSamples >> 1)) / frameLengthSamples);
          decodedSamples += skipFrameCount * frameLengthSamples;            
        }
      } else {    
        if (canEmitFrame && sampleShortfall < passthroughSilentFrameSampleDuration + (passthroughSilentFrameSampleDuration >> 1)) {
          result.duplicateFrameTimestamp = mkPassthroughTimestamp();
          decodedSamples += frameLengthSamples;
        } else {
          // Rounds with a quarter of a silent frame when a real frame follows, else a half, e.g. a
          // 3000-sample gap with 1024-sample silence gives (3000+256)/1024 = 3 frames.
          int silentFrameCount = (int) 
              ((sampleShortfall + (passthroughSilentFrameSampleDuration >> (canEmitFrame ? 2 : 1))) / 
                  (long) passthroughSilentFrameSampleDuration);
          double [] frameTimes = new double[silentFrameCount];
          for (int i = 0; i < silentFrameCount; i++) {
            frameTimes[i] = mkPassthroughTimestamp();          
            decodedSamples += passthroughSilentFrameSampleDuration;
          }
          result.silentFrameTimestamps = frameTimes;
        }
      }   
    }
    // The real frame is stamped after any fill, so its timestamp follows the inserted frames.
    if (canEmitFrame) {
      result.passthroughTimestamp = mkPassthroughTimestamp();
      decodedSamples += frameLengthSamples;
    }
  }
  
  private double mkPassthroughTimestamp() {
    return (double) (decodedSamples + passthroughSampleOffset) / (double) sampleRate;
  }

  /* no more input is expected after this point */
  public void endOfInput() {
    // Never negative, e.g. 570000 decoded against 576000 gives 6000 samples of padding.
    paddingRequired = Math.max(0, totalSampleTarget - decodedSamples);
  }
  
  protected abstract int getFrameLengthSamples(ByteBuffer frame);
       
  public static AudioDecodeOdometer createOdometer(AudioStreamMetadata asm) {        
    AudioDecodeOdometer odometer = null;    
    // Codecs not listed return null.
    switch(asm.codec.dbValue()) {
      default:
        break;
      case Codec.AAC_ID:
        odometer = new FixedSamplesPerFrameOdometer(AacUtil.getSamplesPerAacFrame(asm));
        break;
      case Codec.ALAW_ID:
      case Codec.ULAW_ID:
        // The PCM byte counts are per sample across all channels, e.g. stereo S16 is 4 bytes, so a
        // 4096-byte buffer is 1024 samples.
        odometer = new PcmOdometer(asm.channels * 1);
        break;
      case Codec.PCM_S16LE_ID:
        odometer = new PcmOdometer(asm.channels * 2);
        break;        
      case Codec.PCM_F32LE_ID:
        odometer = new PcmOdometer(asm.channels * 4);
        break;      
      case Codec.MP2_ID:
      case Codec.MP3_ID:
        odometer = new MpegOdometer();
        break;
    }
    if (odometer != null) {
      odometer.sampleRate = asm.sampleRate;
      // One hundredth of a second of samples.
      odometer.maxAllowedJitter = odometer.sampleRate / 100;
    }
    return odometer;
  }
    
  static class FixedSamplesPerFrameOdometer extends AudioDecodeOdometer {
    
    int samplesPerFrame;

    public FixedSamplesPerFrameOdometer(int samplesPerFrame) {
      this.samplesPerFrame = samplesPerFrame;
    }

    @Override
    protected int getFrameLengthSamples(ByteBuffer frame) {
      return samplesPerFrame;
    }
  }
  
  static class MpegOdometer extends AudioDecodeOdometer {

    private final MpegAudioFrameInfo parser = new MpegAudioFrameInfo();
    
    @Override
    protected int getFrameLengthSamples(ByteBuffer frame) {
      // Reads the first four bytes as an absolute read, leaving the buffer position unchanged; a
      // short buffer or failed parse counts as zero samples.
      if (frame.remaining() >= 4 && parser.parse(frame.getInt(frame.position()))) {
        return parser.samplesPerFrame;
      }
      return 0;
    }
    
  }
    
  static class PcmOdometer extends AudioDecodeOdometer {

    private int bytesPerSample;

    PcmOdometer(int bytesPerSample) {
      this.bytesPerSample = bytesPerSample;
    }
    
    @Override
    protected int getFrameLengthSamples(ByteBuffer frame) {
      // Integer division, so trailing bytes of an incomplete sample are ignored.
      return frame.remaining() / bytesPerSample; 
    }
    
  }
  
}
