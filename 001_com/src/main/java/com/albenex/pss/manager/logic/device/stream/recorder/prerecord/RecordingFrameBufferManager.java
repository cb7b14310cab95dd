/*
 * Sets up pre-record buffering for a recorder. It reads the video and audio pre-record times,
 * creates the frame router and registers one collector for each recorded video or audio stream of
 * each channel. startRecording and stopRecording add a recording receiver to the router or end the
 * current one, and shutdown closes the collectors before shutting down the router.
 */
package com.albenex.pss.manager.logic.device.stream.recorder.prerecord;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.manager.logic.device.stream.recorder.LocalVideoChannel;
import com.albenex.pss.manager.logic.device.stream.recorder.LocalVideoInputRecorderServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages stored frames for a recorder.
 * Handles pre-record feature.
 *
 */
public class RecordingFrameBufferManager {

    private final LocalVideoInputRecorderServices services;
    private final long prerecordVideoMillis;
    private final long prerecordAudioMillis;
    private final List<LocalVideoChannel> channels;
    private final int numChannels;
    private final ArrayList<StreamFrameCollector> collectors = new ArrayList<>();
    private final BufferedFrameRouter frameRouter;

    public RecordingFrameBufferManager(LocalVideoInputRecorderServices services) {
        this.services = services;

        prerecordVideoMillis = services.getVideoPrerecordTime().toMillis();
        prerecordAudioMillis = services.getAudioPrerecordTime().toMillis();
        frameRouter = new BufferedFrameRouter(prerecordVideoMillis, prerecordAudioMillis);

        // The list position is the channel index used both by the collectors and by each recording
        // receiver, which walks this same list.
        channels = new ArrayList<>(services.getChannels());
        numChannels = channels.size();

        for (int i = 0; i < numChannels; i++) {
            LocalVideoChannel channel = channels.get(i);
            if (channel.getRecordVideo() != null) {
                addFrameSource(channel.getRecordVideo(), true, channel, i);
            }
            if (channel.getRecordAudio() != null) {
                addFrameSource(channel.getRecordAudio(), false, channel, i);
            }
        }

    }

    public void shutdown() {
        for (StreamFrameCollector fb : collectors) {
            fb.close(); // no more frames distributed
        }
        // Router shutdown ends any recording and waits for draining to finish.
        frameRouter.shutdown();
    }

    public void startRecording(RecordingOutputChannelGroup r) {
        // Each call builds a fresh receiver that takes its start time from whatever receiver is
        // currently last.
        BufferedFrameRecordingReceiver rr = new BufferedFrameRecordingReceiver(r, channels);
        frameRouter.addRecording(rr);
    }

    public void stopRecording() {
        frameRouter.endRecording();
    }

    private void addFrameSource(AvStream stream, boolean video, LocalVideoChannel channel, int channelIndex) {
        AvStreamConstraints c = services.getAvStreamConstraints(channel);
        collectors.add(new StreamFrameCollector(stream, video, channelIndex, frameRouter, c));
    }

    // For use in unit testing the buffer mechanism
    public void unitTest_drainAsFarAsPossible() throws InterruptedException {
        frameRouter.unitTest_drainAsFarAsPossible();
    }

}
