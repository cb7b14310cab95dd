/*
 * Tracks one recording across every channel that records video or audio, and reports the recording
 * complete once it has been stopped and all channels have finished. stop and channelComplete may
 * happen in either order; whichever one makes isCompleted true calls recordingComplete and wakes
 * waitForCompletion. All shared state is guarded by the object's own monitor.
 */
package com.albenex.pss.manager.logic.device.stream.recorder;

import com.albenex.pss.manager.logic.device.stream.recorder.prerecord.RecordingOutputChannel;
import com.albenex.pss.manager.logic.device.stream.recorder.prerecord.RecordingOutputChannelGroup;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.HashMap;
import java.util.stream.Collectors;

public class RecordSession implements RecordingOutputChannelGroup
    {
    private static final Log LOG = Log.makeLog();
    
    final RecordChannelErrorListener listener;
    final LocalVideoInputRecorderServices services;
    LocalVideoInputRecordSession session;
    boolean isLiveSession = true;
    
    private HashMap<LocalVideoChannel, RecordChannel> channels = new HashMap<>();
    
    public RecordSession(RecordChannelErrorListener listener, LocalVideoInputRecorderServices services)
        {
        this.listener = listener;
        this.services = services;
        session = services.startRecording();
        // Only channels with a video or an audio stream get a RecordChannel; the others are never
        // tracked, and getChannel returns null for them.
        for (LocalVideoChannel channel : services.getChannels())
            if (channel.getRecordVideo() != null || channel.getRecordAudio() != null)
                channels.put(channel, new RecordChannel(this, channel));
        }

    public synchronized void stop()
        {
        // Second and later calls return at once.
        if (!isLiveSession)
            return;
        
        isLiveSession = false;
        session.stopping();
        // All channels may already have completed while the session was live
        if (isCompleted())
            {
            session.recordingComplete();
            notifyAll();
            }
        }

    synchronized void channelComplete(RecordChannel channel)
        {
        // Removing by value makes a repeated report for the same channel do nothing.
        // recordingComplete runs at most once, since after completion no channel is left to
        // remove.
        if (channels.values().remove(channel))
            {
            if (isCompleted())
                {
                LOG.info("Channel %s complete -> recording complete", channel.getName());
                session.recordingComplete();
                notifyAll();
                }
            else if (isLiveSession)
                LOG.info("Channel %s complete -> still recording", channel.getName());
            else
                LOG.info("Channel %s complete -> waiting for channels %s", channel.getName(), remainingChannelsStr());
            }
        }
    

    private String remainingChannelsStr()
        {
        return StringUtil.cList(channels.keySet().stream().map(s -> s.getName()).collect(Collectors.toList()));
        }

    synchronized void waitForCompletion() throws InterruptedException
        {
        while (!isCompleted())
            wait();
        }
    
    synchronized boolean isCompleted()
        {
        return !isLiveSession && channels.isEmpty();
        }

    @Override
    public synchronized RecordingOutputChannel getChannel(LocalVideoChannel channel)
        {
        return channels.get(channel);
        }


    }
