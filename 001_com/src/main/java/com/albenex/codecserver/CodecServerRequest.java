/*
 * Base class for one request to the codec server: dto is the JSON header, and data is an optional
 * payload that goes after it and is cleared after sending. Subclasses then get each returned frame
 * and finally complete() or failed(reason).
 */
package com.albenex.codecserver;

import java.nio.ByteBuffer;

public abstract class CodecServerRequest {
    public final CodecRequestDto dto;
    public ByteBuffer data;

    public CodecServerRequest(
        CodecRequestDto dto
    ) {
        this.dto = dto;
        data = null;
    }

    public CodecServerRequest(
        CodecRequestDto dto,
        ByteBuffer data
    ) {
        this.dto = dto;
        this.data = data;
    }

    abstract public void logSend();
    abstract public void handleFrame(ByteBuffer frameData, int frameDisplaySeq, boolean sync);
    abstract public void complete(); // Called when the request has finished successfully

    abstract public void failed(String reason);
}
