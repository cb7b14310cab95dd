package com.albenex.pss.avstream.timing;

/*
 * Caller should discard the frame
 */
public class DiscardOutOfSequenceFrame extends Exception {

    /**
     * Thrown by a conditioner when a frame's timestamp would not be strictly greater than the
     * previous one.
     */
    private static final long serialVersionUID = -5601272051325143382L;

}
