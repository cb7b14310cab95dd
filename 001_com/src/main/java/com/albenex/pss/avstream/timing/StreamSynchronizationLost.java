/*
 * A checked exception whose message says why stream clock synchronization was lost.
 */
package com.albenex.pss.avstream.timing;

public class StreamSynchronizationLost extends Exception {

    private static final long serialVersionUID = -9192483633042003247L;

    public StreamSynchronizationLost(String message) {
        super(message);

    }

}
