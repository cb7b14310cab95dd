/*
 * Holds the extra data that QBoxPssHeader.decodeExtraData parses from the JSON after a PSS header,
 * as public fields Gson fills by name. Its two methods answer questions by scanning the tracks
 * array.
 */
package com.albenex.pss.qbox;

import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationMetadata;
import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

import java.util.UUID;

public class QBoxPssHeaderExtraData{

public DeviceOperatorMetadata operator;

public DeviceConfigurationMetadata configurationOpaque;

/**
 * Identifies the recording this file belongs to.
 */
public UUID recordingUuid;

/**
 * Index of associated file within a corresponding recording.
 */
public Integer fileIndex;

public String burn_track_format;

public UVCCamera uvcCamera;

public Track[] tracks;

/**
 * True when burn_track_format is set, even if tracks is null, or when any track reports itself as
 * a burn track; otherwise false.
 */
public boolean isBurnTrackPresent(){
    if (this.burn_track_format!=null) {
        return true;
    }
    if (this.tracks!=null) {
        for(final Track track:this.tracks) {
            if (track.isBurnTrack()) {
                return true;
            }
        }
    }
    return false;
}

/**
 * Only the first track whose type is "audio" decides the mode; with no tracks or no audio track
 * the result is NORMAL.
 */
public AudioStreamChannelMode getAudioChannelMode(){
    if (this.tracks!=null) {
        for(final Track track:this.tracks) {
            if ("audio".equals(track.type)) {
                return AudioStreamMetadata.getAudioChannelMode(track.channels);
            }
        }
    }
    return AudioStreamChannelMode.NORMAL;
}

}
