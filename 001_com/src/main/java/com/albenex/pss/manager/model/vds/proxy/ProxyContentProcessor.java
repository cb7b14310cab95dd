/*
 * A stage of a byte pipeline: sendData takes chunks with a completion callback, and endOfData
 * finishes the stream.
 */
package com.albenex.pss.manager.model.vds.proxy;

import java.nio.ByteBuffer;

import org.eclipse.jetty.util.Callback;

interface ProxyContentProcessor {
    void sendData(ByteBuffer content, final Callback callback, boolean endOfData);

    void endOfData();
}
