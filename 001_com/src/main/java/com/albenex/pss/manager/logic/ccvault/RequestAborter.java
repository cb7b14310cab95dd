package com.albenex.pss.manager.logic.ccvault;

import org.eclipse.jetty.client.api.Request;

public class RequestAborter implements RequestAbortListener
{
    long jobId;
    String id;
    public Request request;

    /**
     * C'tor.
     * 
     * @param jobId is this for.
     * @param id id which uniquely identifies this instance.
     */
    public RequestAborter(final long jobId, final String id)
    {
        this.jobId = jobId;
        this.id = id;
    }

    @Override
    public void abort(Throwable cause)
    {
        // Does nothing before a request is attached or after clear().
        if (request != null)
        {
            request.abort(cause);
        }
    }

    @Override
    public long getJobId()
    {
        return jobId;
    }

    /**
     * Once the request has be completed, need to clear any mutable objects.
     */
    public void clear()
    {
        // Afterwards abort can no longer reach the finished request.
        request = null;
    }

    @Override
    public String getId()
    {
        return id;
    }
}
