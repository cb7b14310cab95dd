/*
 * Receives an input stream under a token, together with an invalid flag and a registry callback.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.download.DownloadRequestRegistry;

import java.io.InputStream;

public interface StreamingDownloadPipeContext {

   void acceptStream(String token, InputStream stream, boolean isMarkedInvalid, DownloadRequestRegistry.IncomingStreamCallback callback);

}
