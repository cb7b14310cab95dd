/*
 * Callback that receives the outcome of a resource lookup in one call: the session, resource,
 * annotation and burnin providers, file name and result tracker.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.annotation.MediaRequestAnnotationProvider;
import com.albenex.pss.mediaserver.burnin.MediaRequestBurninProvider;

public interface MediaRequestResourceReceiver {
    void accept(MediaSession session, MediaResource mediaResource, MediaRequestAnnotationProvider annotationProvider, MediaRequestBurninProvider burninProvider, String fileName, MediaRequestResult result);
}
