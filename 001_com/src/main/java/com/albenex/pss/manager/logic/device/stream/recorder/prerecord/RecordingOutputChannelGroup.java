/*
 * Maps each channel to its output; a null result means that channel is not recorded.
 */
package com.albenex.pss.manager.logic.device.stream.recorder.prerecord;

import com.albenex.pss.manager.logic.device.stream.recorder.LocalVideoChannel;

public interface RecordingOutputChannelGroup {

    RecordingOutputChannel getChannel(LocalVideoChannel channel);

}
