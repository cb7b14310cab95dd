package com.albenex.pss.util.vtt;

import java.io.IOException;

/**
 * An IOException for WebVTT parse failures that carries a flag saying whether its message may be
 * passed on to a client. The wrapping constructor is package-private.
 */
public class WebVttParseException extends IOException {

    private static final long serialVersionUID = -4103888655908512490L;

    /**
     * The parser sets this to false for a missing header or empty input, and to true for line
     * errors and wrapped failures.
     */
    private final boolean sendMessageToClient;

    public WebVttParseException(String desc, boolean sendMessageToClient) {
        super(desc);
        this.sendMessageToClient = sendMessageToClient;
    }

    WebVttParseException(String desc, Throwable t, boolean sendMessageToClient) {
        super(desc, t);
        this.sendMessageToClient = sendMessageToClient;
    }

    public boolean isSendMessageToClient() {
        return sendMessageToClient;
    }

}
