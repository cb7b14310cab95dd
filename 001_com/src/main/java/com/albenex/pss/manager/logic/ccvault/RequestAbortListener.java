package com.albenex.pss.manager.logic.ccvault;

/**
 * Methods to call when aborting an API request.
 *
 */
public interface RequestAbortListener
{
    /**
     * Called when the job request is aborting.
     * 
     * @param cause reason.
     */
    public void abort(Throwable cause);

    /**
     * Which jobId is this listener for.
     * 
     * @return jobId.
     */
    public long getJobId();

    /**
     * Unique identifier of the listener.
     * 
     * @return unique id.
     */
    public String getId();
}
