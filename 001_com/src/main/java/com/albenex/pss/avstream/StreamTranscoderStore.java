/*
 * Caches, per source stream, the transcoding and combining streams built for clients, so callers
 * with compatible constraints share one instance. Video and audio lookups scan the existing
 * transcoders and return the first whose sample metadata satisfies the constraints. They create
 * and register a new transcoder only when none does. Combined streams are cached by their (video,
 * audio) pair, and all derived streams get the source's executor, codec manager and mutex.
 * disconnectAll tears everything down and empties the caches, so later lookups build fresh
 * streams.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.tuple.Pair;

class StreamTranscoderStore {

    private BaseSourceAvStream src;
    private ScheduledExecutorService executor;
    private CodecManager codecManager;
    private ArrayList<VideoConstraintTranscodingStream> videoTranscoders = new ArrayList<>();
    private ArrayList<AudioConstraintTranscodingStream> audioTranscoders = new ArrayList<>();
    private HashMap<Pair<AvStream, AvStream>, AvCombiningStream> combinedStreams = new HashMap<>();

    public StreamTranscoderStore(BaseSourceAvStream src, ScheduledExecutorService executor, CodecManager codecManager) {
        this.src = src;
        this.executor = executor;
        this.codecManager = codecManager;
    }

    /**
     * The scan stops at the first match, so when several transcoders are acceptable the earliest
     * created one is returned.
     */
    public AvStream getVideoTranscoder(VideoStreamMetadata srcVideoMetadata, AvStreamMetadata srcStreamMetadata, AvStreamConstraints constraints) {
        for (VideoConstraintTranscodingStream stream : videoTranscoders) {
            if (constraints.isVideoAcceptable(stream.getSampleVideoMetadata(), stream.getSampleStreamMetadata())) {
                return stream;
            }
        }
        // The name joins the source name, a -v- marker and the constraint description; a source
        // named cam1 gives cam1-v-<description>.
        VideoConstraintTranscodingStream transcoder = new VideoConstraintTranscodingStream(src, executor, codecManager, src.name + "-v-" + constraints.getTranscodeStreamDescription(true), srcVideoMetadata, srcStreamMetadata, constraints, src.mutex);

        transcoder.setRedactCommandString(src.getTranscodeRedactCommandString());

        // This check runs only when assertions are enabled. A transcoder failing its own
        // constraints would never be matched by the scan above on a later call.
        assert (constraints.isVideoAcceptable(transcoder.getSampleVideoMetadata(), transcoder.getSampleStreamMetadata()));
        videoTranscoders.add(transcoder);
        // Unlike the audio path, the video transcoder is connected here before it is returned.
        transcoder.connect();
        return transcoder;
    }

    public AvStream getAudioTranscoder(AvStreamConstraints constraints) {
        for (AudioConstraintTranscodingStream stream : audioTranscoders) {
            if (constraints.isAudioAcceptable(stream.getSampleAudioMetadata())) {
                return stream;
            }
        }
        AudioConstraintTranscodingStream transcoder = new AudioConstraintTranscodingStream(src, executor, codecManager, src.name + "-a-" + constraints.getTranscodeStreamDescription(false), constraints, src.mutex);
        audioTranscoders.add(transcoder);
        assert (constraints.isAudioAcceptable(transcoder.getSampleAudioMetadata()));
        return transcoder;
    }

    public void disconnectAll() {
        // Combined streams are closed before the transcoders that feed them are stopped.
        for (AvCombiningStream stream : combinedStreams.values()) {
            stream.close();
        }
        combinedStreams.clear();
        for (VideoConstraintTranscodingStream transcoder : videoTranscoders) {
            transcoder.stopIfRequired();
        }
        videoTranscoders.clear();
        for (AudioConstraintTranscodingStream transcoder : audioTranscoders) {
            transcoder.stopIfRequired();
        }
        audioTranscoders.clear();
    }

    public BaseSourceAvStream getCombinedStream(AvStream videoStream, AvStream audioStream) {
        // Pair equality follows its elements, so the same two streams in the same order map to one
        // combining stream; swapping them gives a different key.
        Pair<AvStream, AvStream> key = Pair.of(videoStream, audioStream);
        AvCombiningStream combinedStream = combinedStreams.get(key);
        if (combinedStream == null) {
            combinedStream = new AvCombiningStream(executor, videoStream, audioStream, src.mutex);
            combinedStreams.put(key, combinedStream);
        }
        return combinedStream;
    }

    public void removeReceiver(AvStreamReceiverWrapper wrapper) {
        for (AvCombiningStream stream : combinedStreams.values()) {
            stream.removeStreamReceiver(wrapper);
        }
        for (VideoConstraintTranscodingStream stream : videoTranscoders) {
            stream.removeStreamReceiver(wrapper);
        }
        for (AudioConstraintTranscodingStream stream : audioTranscoders) {
            stream.removeStreamReceiver(wrapper);
        }
    }
}
