package com.albenex.pss.manager.logic.ccvault;

/**
 * C-Vault completion response.
 */
public class CompletionResponse
{
    /**
     * Did PSS verify the uploaded file.
     */
    public boolean verified;
    /**
     * Scheduled time if the upload will be retried.
     */
    public String retryTime;

    /**
     * Standard constructor.
     */
    protected CompletionResponse()
    {
    }

    /**
     * Constructor.
     * 
     * @param ok did it succeed first try.
     * @param retryTime retry time.
     */
    public CompletionResponse(final boolean ok, final String retryTime)
    {
        // A true ok marks the upload as verified.
        this.verified = ok;
        this.retryTime = retryTime;
    }
}
