package com.albenex.pss.mediaserver;

/**
 * Track result state for a media request.
 */
public abstract class MediaRequestResult {

    public enum ErrorType {
        /** Failed to understand the request. */
        REQUEST,
        /** File not found */
        NOT_FOUND,
        /** Internal error. */
        INTERNAL,
        CLIENT,
    }
    
    private boolean finished;
    protected ErrorType errorType;
    /**
     * Subclasses decide when this is set; it may be null.
     */
    protected Metrics metrics;
    
    /** Reports the request as finished. Calls after the first are ignored. */
    public synchronized void requestFinished(MediaResourceForm form) {
        if (finished) {
            return;
        }
        finished = true;
        finish(form, errorType);
    }
    
    public abstract void finish(MediaResourceForm form, ErrorType errorType);

    public void logError(String message) {
    }

    public void log(String message) {
    }

    /**
     * The first error recorded wins; later calls are ignored.
     */
    public void setError(ErrorType errorType) {
        if (this.errorType == null) {
            this.errorType = errorType;
        }
    }

    public Metrics getMetrics() {
        return metrics;
    }
}
