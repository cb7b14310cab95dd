package com.albenex.pss.manager.logic.device.stream;

/** A simple token for talking over back channel.
 */
public interface AvStreamGroupTalkToken {

    /**
     * Release the stream.
     */
    void release();

}
