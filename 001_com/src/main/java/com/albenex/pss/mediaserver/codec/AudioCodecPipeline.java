/*
 * Builds and drives an audio transcoding pipeline on the codec server. setupPipeline creates the
 * encoder, and each createDecodePath call adds a decoder plus a filter graph that converts that
 * input to the encoder's format. Without an odometer, frames and end of input go straight to the
 * superclass. After setupAudioSync installs one, every frame, end-of-input signal and padding
 * completion goes through pumpPipelineInput. That method holds the odometer's monitor and sends
 * zero-length padding requests (positive frameSkip) between queued frames to keep their timing. It
 * stalls once MAX_PADDING_REQUESTS are in flight and resumes as each one completes.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.AudioSampleFormat;
import com.albenex.codecserver.CodecContextValues;
import com.albenex.codecserver.CodecRequestDto;
import com.albenex.codecserver.CodecServerCommand;
import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.AudioTranscodeTimingAdjustment;
import com.albenex.pss.mediaserver.response.DataWrittenListener;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

public class AudioCodecPipeline extends CodecPipeline implements IAudioCodecPipeline {
  
  private final AudioOutputCodecValues acodecValues;
  /**
   * Taken from the codec manager; only consulted when the output values carry a maxGain.
   */
  private final AgcFilterGenerator agcFilterGenerator;
   
  
  /* this stuff is only used when pipeInputOdometer is non-null */
  private static final int MAX_PADDING_REQUESTS = 4;
  /**
   * Its monitor guards all the sync fields below, so every read or write of them happens inside
   * pumpPipelineInput or a method it calls.
   */
  private AudioDecodeOdometer pipeInputOdometer;
  /**
   * Upper bound on samples in one padding request: the larger of 1000 and half a second, e.g.
   * 24000 at 48000 Hz.
   */
  private int maxSkipSamples;
  /**
   * Incremented when a padding request is sent and decremented in paddingSent.
   */
  private int outstandingPaddingRequests;
  /**
   * Once set, pumpPipelineInput returns at once, so later actions such as late frames are dropped
   * without running.
   */
  private boolean allPaddingSent;
  /**
   * Frames wait here, in arrival order, until any padding that must precede them has been sent.
   */
  private final Queue<DecodeFrameRequest> audioFrameBacklog = new ArrayDeque<>();
  /**
   * Holds a polled frame whose timestamp was already fed to the odometer but whose padding
   * stalled; it is sent before the backlog so order is kept and its timestamp is not applied
   * twice.
   */
  private DecodeFrameRequest stalledAudioFrame;
  /**
   * Set when the outstanding count reaches the cap; cleared only by paddingSent.
   */
  private boolean paddingStalled;
  private boolean frameInputFinished;

  
  public AudioCodecPipeline(
      CodecPipelineListener listener,
      CodecManager codecManager, 
      AudioOutputCodecValues acodecValues,
      boolean requiresFreshCodecs) 
  {
    super(listener, true, requiresFreshCodecs, codecManager, false, true, 20.0);    
    this.acodecValues = acodecValues;
    this.agcFilterGenerator = codecManager.getAgcFilterGenerator();
  }

  public AudioOutputCodecValues getAudioCodecValues() {
    return acodecValues;
  }
  
  /**
   * Returns null when the encoder cannot be set up; otherwise creates the decoder and filter graph
   * while holding the allocation lock and registers them as one path. An input codec outside the
   * switch throws an Error, e.g. MP3 decodes to S16P and PCM_ALAW to S16.
   */
  public CodecPipelineDecodePath createDecodePath(AudioStreamMetadata audioMetadata) {
    synchronized (codecAllocation.synchronizationObject()) {
      if (!ensureEncoderSetup()) {
        return null;
      }
      
      AudioSampleFormat decodedSampleFormat;
      switch(audioMetadata.codec.getCodecServerCodec()) {
        case AAC: {
          decodedSampleFormat = AudioSampleFormat.FLTP;
          break;
        }
        case PCM_F32LE: {
          decodedSampleFormat = AudioSampleFormat.FLT;
          break;
        }
        case MP2:
        case MP3: {
          decodedSampleFormat = AudioSampleFormat.S16P;
          break;
        }
        case PCM_S16LE:
        case PCM_ALAW:
        case PCM_MULAW:
        case ADPCM_MS: {          
          decodedSampleFormat = AudioSampleFormat.S16;
          break;
        }
        default:
          throw new Error("Don't know how to handle audio codec: " + audioMetadata.codec);
      }
      
      /* channel layout masks: 4 = mono, 3 = stereo */
      int inputChannelLayout = audioMetadata.channels == 1 ? 4 : 3;    
      // Any output channel count other than 1 is treated as stereo.
      String outputChannelLayoutString = acodecValues.outputChannels == 1 ? "mono" : "stereo";  

      CodecRequestDto dto = new CodecRequestDto();
      dto.command = CodecServerCommand.CREATE_DECODER_CONTEXT;
      dto.codecContextValues = new CodecContextValues();
      dto.codecContextValues.codecId = audioMetadata.codec.getCodecServerCodec();
      dto.codecContextValues.audioChannelValues = new CodecContextValues.AudioChannelValues();
      dto.codecContextValues.audioChannelValues.channels = audioMetadata.channels;
      dto.codecContextValues.audioChannelValues.bitsPerCodedSample = audioMetadata.sampleBits;
      dto.codecContextValues.audioChannelValues.sampleRate = audioMetadata.sampleRate;
      // FLT names the filter source only; the codec server is sent the values it already takes.
      dto.codecContextValues.audioChannelValues.sampleFmt = decodedSampleFormat == AudioSampleFormat.FLT ? AudioSampleFormat.FLTP : decodedSampleFormat;
      // Left null rather than 0 when the stream has no codec data.
      dto.codecContextValues.extraDataLength = audioMetadata.codecData == null ? null : audioMetadata.codecData.length;
      CodecWorkerResourceHandle decoderHandle = 
          codecAllocation.createResource(dto, audioMetadata.codecData, true, null, "setting up audio decoder", this);
      
      dto = new CodecRequestDto();
      dto.command = CodecServerCommand.CREATE_AUDIO_FILTER_CONTEXT;  
      // Filter steps are added in this order: the source description, gain control only when
      // maxGain is set, aredact, conversion to the encoder's sample format, rate and layout, then
      // fixed-size frames of samplesPerFrame.
      FilterGraphValuesFactory filterFactory = FilterGraphValuesFactory.createAudio();
      filterFactory.setAudioSrcArgs(audioMetadata.sampleRate, decodedSampleFormat, inputChannelLayout);
      if (acodecValues.maxGain != null) {
        filterFactory.agc(agcFilterGenerator.generate(acodecValues.maxGain));
      }
      filterFactory.aredact();
      filterFactory.aformat(acodecValues.sampleFormat, acodecValues.sampleRate, outputChannelLayoutString);
      filterFactory.asetnsamples(acodecValues.samplesPerFrame);
      dto.filterGraphValues = filterFactory.build();    
      CodecWorkerResourceHandle filterGraphHandle = codecAllocation.createResource(dto, null, true, null, "setting up audio filter graph", this);
   
      CodecPipelineDecodePath path = new CodecPipelineDecodePath(decoderHandle, filterGraphHandle);
      addDecodePath(path);
      return path;
    }

  }

  @Override
  protected void setupPipeline() throws IOException {
    // Lists the encoder codecs this pipeline accepts; it is only checked when Java assertions are
    // enabled.
    assert acodecValues.outputCodec == Codec.MP3 ||
    acodecValues.outputCodec == Codec.VORBIS ||
    acodecValues.outputCodec == Codec.ALAW ||
    acodecValues.outputCodec == Codec.ULAW ||
    acodecValues.outputCodec == Codec.PCM_F32LE ||
    acodecValues.outputCodec == Codec.PCM_S16LE ||    
    acodecValues.outputCodec == Codec.AAC;

    CodecRequestDto dto = new CodecRequestDto();
    dto.command = CodecServerCommand.CREATE_ENCODER_CONTEXT;
    dto.codecContextValues = new CodecContextValues();
    dto.codecContextValues.codecId = acodecValues.outputCodec.getCodecServerCodec();
    dto.codecContextValues.audioChannelValues = new CodecContextValues.AudioChannelValues();
    dto.codecContextValues.audioChannelValues.channels = acodecValues.outputChannels;
    dto.codecContextValues.audioChannelValues.bitsPerCodedSample = acodecValues.bitsPerSample;
    dto.codecContextValues.audioChannelValues.sampleRate = acodecValues.sampleRate;
    dto.codecContextValues.audioChannelValues.bitRate = acodecValues.bitRate;
    dto.codecContextValues.audioChannelValues.sampleFmt = acodecValues.sampleFormat;   
    // Stored in the inherited encoderHandle field.
    encoderHandle = codecAllocation.createResource(dto, null, true, null, "setting up audio encoder", this);    
  }

  @Override
  public void processAudioFrame(
      double frameTime,
      ByteBuffer frame,
      FilterFrameInfo filterInfo,
      DataWrittenListener onDataWritten) 
  {
    processFrame(frameTime, frame, filterInfo, onDataWritten);
  }

  @Override
  protected void setupTranscodeCommand(DecodeFrameRequest request, boolean encodeThisFrame) {
    // Audio uses the same command whether or not this frame is encoded.
    request.dto.command = CodecServerCommand.TRANSCODE_AUDIO;    
  }

  /**
   * Installs the odometer that switches frame handling to the padded path; maxSkipSamples is
   * derived here from the input sample rate.
   */
  protected void setupAudioSync(AudioStreamMetadata asm, AudioTranscodeTimingAdjustment audioTiming) {
    pipeInputOdometer = AudioDecodeOdometer.createOdometer(asm);
    pipeInputOdometer.setTiming(audioTiming);
    maxSkipSamples = Math.max(1000, asm.sampleRate / 2);
  }

  @Override
  public void handleInputFinished() {    
    if (pipeInputOdometer != null) {
      // End of input is recorded under the odometer lock so that final padding is sent only after
      // the backlog drains.
      pumpPipelineInput(() -> frameInputFinished = true);
    } else {
      super.handleInputFinished();
    }
  }
  
  @Override
  protected void sendDecodeFrameRequest(DecodeFrameRequest decodeFrameRequest) {
    if (pipeInputOdometer != null) {
      // The frame is only queued here; pumpPipelineInput decides when it can be sent.
      pumpPipelineInput(() -> audioFrameBacklog.add(decodeFrameRequest));
    } else {
      super.sendDecodeFrameRequest(decodeFrameRequest);
    }
  }

  /* returns false once too many padding requests are outstanding */
  private boolean sendMorePaddingIfRequired() {
    // Drains odometer padding in chunks of at most maxSkipSamples. For example, 60000 samples with
    // a 24000 cap gives requests of 24000, 24000 and 12000, unless the cap on outstanding requests
    // is reached first.
    if (paddingStalled) {
      return false;
    }
    int paddingSamplesRequired;
    while((paddingSamplesRequired = pipeInputOdometer.getPaddingRequired(maxSkipSamples)) > 0) {
      outstandingPaddingRequests++;
      CodecRequestDto padRequest = createRequest(new FilterFrameInfo());
      padRequest.command = CodecServerCommand.TRANSCODE_AUDIO;
      padRequest.frameSkip = paddingSamplesRequired;
      padRequest.packetDataLength = 0;
      DecodeFrameRequest decodeRequest = new DecodeFrameRequest(
          padRequest, 
          null, 
          pipeInputOdometer.getPaddingTime(paddingSamplesRequired), 
          this::paddingSent);
      super.sendDecodeFrameRequest(decodeRequest);
      // The request that reaches the cap has already been sent; only further ones wait.
      if (outstandingPaddingRequests >= MAX_PADDING_REQUESTS) {
        paddingStalled = true;
        return false;
      }
    }
    return true;
  }

  /**
   * Handed to each padding request; it frees one slot and re-runs the pump so stalled work
   * continues.
   */
  private void paddingSent() {
    pumpPipelineInput(() -> {
      outstandingPaddingRequests--;
      paddingStalled = false;
    });
  }
  
  /**
   * Runs the action, then sends in a fixed order: pending padding, the stalled frame, the backlog,
   * then end-of-input padding. Each stage returns early if padding stalls, and the next
   * paddingSent call resumes from the same point.
   */
  private void pumpPipelineInput(Runnable action) {
    boolean callAllDecodeRequestsSent = false;
    synchronized(pipeInputOdometer) {
      // Once allocation is gone or all padding has been sent, the action itself is skipped.
      if (codecAllocation==null || allPaddingSent) {
        return;
      }
      if (action != null) {
        action.run();
      }
      if (!sendMorePaddingIfRequired()) return;
      if (stalledAudioFrame != null) {
        sendDecodeFrameRequestOrDiscard(stalledAudioFrame);
        stalledAudioFrame = null;
      }
      if (!pushAudioFrameBacklog()) return;
      if (frameInputFinished) {
        // Sets padding to whatever samples are still missing up to the requested end.
        pipeInputOdometer.endOfInput();
        if (!sendMorePaddingIfRequired()) return;
        allPaddingSent = true;
        callAllDecodeRequestsSent = true;
      }
    }
    // Called after leaving the synchronized block so the odometer lock is not held during it.
    if (callAllDecodeRequestsSent) {
      allDecodeRequestsSent();
    }
  }
  
  /* in all callers, paddingStalled is false */
  /* pipeInputOdometer must be held */
  /* returns false if padding stalled; the frame waiting on it is kept in stalledAudioFrame */
  private boolean pushAudioFrameBacklog() {
    // Each frame's timestamp first turns into padding (frame late) or trimming (frame early)
    // before the frame is sent.
    assert !paddingStalled;
    DecodeFrameRequest request;
    while((request = audioFrameBacklog.poll()) != null) {
      pipeInputOdometer.setNextSampleTime(request.timestamp);
      if (!sendMorePaddingIfRequired()) {
        stalledAudioFrame = request;
        return false;
      }
      sendDecodeFrameRequestOrDiscard(request);
    }
    return true;
  }
  
  private void sendDecodeFrameRequestOrDiscard(DecodeFrameRequest decodeFrameRequest) {                
    // Frames lying entirely in already-covered time are completed without being sent, so their
    // completion still happens.
    if (!pipeInputOdometer.beforeDecodeFrame(decodeFrameRequest)) {      
      decodeFrameRequest.complete();
    } else {
      super.sendDecodeFrameRequest(decodeFrameRequest);  
    }    
  }

}
