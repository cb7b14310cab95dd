/*
 * Holds one channel's name, device details, record streams and burn-in format, set once in the
 * constructor and returned as they are by the getters. Either stream may be null: RecordSession
 * records a channel only when it has at least one stream, and RecordFile picks the file type by
 * whether audio is present.
 */
package com.albenex.pss.manager.logic.device.stream.recorder;

import com.albenex.pss.avstream.AvStream;

public class SimpleLocalVideoChannel implements LocalVideoChannel
    {
    private final String name;
    private final String deviceName;
    private final String deviceDid;
    private final AvStream recordVideo;
    private final AvStream recordAudio;
    private final BurninFormat burninFormat;    

    public SimpleLocalVideoChannel(String name, String deviceName, String deviceDid, AvStream recordVideo, AvStream recordAudio, BurninFormat burninFormat)
        {
        this.name = name;
        this.deviceName = deviceName;
        this.deviceDid = deviceDid;
        this.recordVideo = recordVideo;
        this.recordAudio = recordAudio;
        this.burninFormat = burninFormat;
        }

    @Override
    public String getName()
        {
        return name;
        }

    @Override
    public String getDeviceName()
        {
        return deviceName;
        }

    @Override
    public String getDeviceDid()
        {
        return deviceDid;
        }

    @Override
    public AvStream getRecordVideo()
        {
        return recordVideo;
        }

    @Override
    public AvStream getRecordAudio()
        {
        return recordAudio;
        }

    @Override
    public BurninFormat getRecordBurninFormat()
        {
        return burninFormat;
        }

    }
