/*
 * Holds the state of one asynchronous servlet media request until it ends. Completing finishes the
 * AsyncContext unless the container already has, then releases the rate-limit token and reports
 * the form as finished to the request result. Each error helper first records an error type on the
 * result and logs the message, and the completeWith variants then complete. A null result or token
 * simply skips the steps that need it.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.util.Log;

import jakarta.servlet.AsyncContext;

public class ContextResultHolder {
    private static final Log LOG = Log.makeLog();
    private final AsyncContext asyncContext;
    private final MediaRequestResult requestResult;
    private final MediaResourceForm form;
	/**
	 * Per-holder flags, so receiveFrame and receiveData log only their first call.
	 */
	private boolean frameReceived; //only log av-frames once per request, not per frame
	private boolean dataReceived; //as above, so we can have the same tracking for both a/v and metadata

    private final RequestLimiter.RequestLimitToken rateLimitToken;

    public ContextResultHolder(
            AsyncContext asyncContext,
            MediaRequestResult requestResult,
            MediaResourceForm form,
            RequestLimiter.RequestLimitToken rateLimitToken) {
        this.asyncContext = asyncContext;
        this.requestResult = requestResult;
        this.form = form;
        this.rateLimitToken = rateLimitToken;
    }

    public void complete() {
        complete(false);
    }

    private void complete(boolean asyncContextAlreadyComplete) {
        // Guard against a double complete; errors while completing are logged and ignored.
        try {
            // isAsyncStarted avoids completing a context that is no longer in async mode.
            if (!asyncContextAlreadyComplete && asyncContext.getRequest().isAsyncStarted()) {
                asyncContext.complete();
            }
        } catch (Throwable e) {
            LOG.error(e, "Error completing async context.");
        }

        // Token release and the finished notice run after the completion attempt, even when it
        // threw, so the limiter slot is returned in every case.
        if(rateLimitToken != null) {
            rateLimitToken.release();
        }
        
        if(requestResult != null) {
        	requestResult.requestFinished(form);
        }
    }
    
    public void completeWithRequestError(String error) {
    	setRequestError(error);
    	complete();
    }
    
    public void completeWithInternalError(String error) {
    	setInternalError(error);
    	complete();
    }
    
    public void completeWithNotFoundError(String error) {
    	setNotFoundError(error);
    	complete();
    }
    
    public void completeWithClientIOError(String error) {
    	setClientIOError(error);
    	complete();
    }
    
    public void completeWithAsyncContextAlreadyCompleteError() {
    	/* Special case where the async context has already been completed
    	 * by the container. Treat this as a client error.
    	 */
    	setClientIOError();
    	// Passing true skips asyncContext.complete() entirely while still releasing the token and
    	// notifying the result.
    	complete(true);
    }

    /**
     * Error types are only recorded when a request result exists.
     */
    private void setError(MediaRequestResult.ErrorType errorType) {
    	if(requestResult != null) {
    		requestResult.setError(errorType);
    	}
    }
    
    private void setRequestError() {
    	setError(MediaRequestResult.ErrorType.REQUEST);
    }
    
    public void setRequestError(String error) {
    	setRequestError();
    	logError(error);
    }
    
    private void setInternalError() {
    	setError(MediaRequestResult.ErrorType.INTERNAL);
    }
    
    public void setInternalError(String error) {
    	setInternalError();
    	logError(error);
    }
    
    private void setNotFoundError() {
    	setError(MediaRequestResult.ErrorType.NOT_FOUND);
    }
    
    public void setNotFoundError(String error) {
    	setNotFoundError();
    	logError(error);
    }
    
    /**
     * CLIENT covers both client I/O errors and contexts already completed by the container; this
     * no-argument form logs nothing.
     */
    private void setClientIOError() {
    	setError(MediaRequestResult.ErrorType.CLIENT);
    }
    
    public void setClientIOError(String error) {
    	setClientIOError();
    	logError(error);
    }

    public AsyncContext getAsyncContext() {
        return asyncContext;
    }
    
    /**
     * Messages go to the request result's own log, not to LOG, and are dropped when there is no
     * result.
     */
    public void logError(String error) {
    	if(requestResult != null) {
    		requestResult.logError(error);
    	}
    }
    
    public void log(String message) {
    	if(requestResult != null) {
    		requestResult.log(message);
    	}
    }

    /**
     * Unlike frames and data, every metadata message is logged.
     */
    public void receiveMetadata() {
        log("metadata");
    }

    public void receiveFrame() {
		if(!frameReceived) {
			frameReceived = true;
			log("av-frame");
		}
    }

	/**
	 * As per the receiveFrame() method, but for data messages, not a/v frames...
	 */
	public void receiveData() {
		if(!dataReceived) {
			dataReceived = true;
			log("data");
		}
	}
    
    /**
     * Returns null when the holder has no request result.
     */
    public Metrics metrics() {
    	return requestResult != null ? requestResult.getMetrics() : null;
    }
}
