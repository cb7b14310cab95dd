/*
 * HTTP media stream whose request path is the factory's resource root followed by the stream name,
 * which under AzureRequestFactory is the container name, a slash and the name.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.mediaserver.stream.HttpMediaServerStream;
import com.albenex.pss.mediaserver.stream.RequestFactory;

import java.util.concurrent.ScheduledExecutorService;

public class AzureMediaServerStream extends HttpMediaServerStream
{
    public AzureMediaServerStream(RequestFactory requestFactory, ScheduledExecutorService executor, String name)
    {
        super(requestFactory, executor, name);
    }

    @Override
    protected String getRequestPath()
    {
        return requestFactory.getResourceRoot() + name;
    }
}
