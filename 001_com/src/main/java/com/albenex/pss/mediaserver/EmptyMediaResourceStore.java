/*
 * A resource store that holds nothing: each asynchronous lookup logs the session and resource
 * name, then immediately passes null to the consumer.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.util.Log;

import java.util.function.Consumer;

public class EmptyMediaResourceStore extends ReadableMediaResourceStore
{
    private Log LOG = Log.makeLog();

    @Override
    public void getAsync(int sessionNumber, String resourceName, Long annotationId, Consumer<MediaInfoDto> consumer)
    {
        LOG.info("Attempted to access NOOP resource store for %s/%s", sessionNumber, resourceName);
        consumer.accept(null);
    }
}
