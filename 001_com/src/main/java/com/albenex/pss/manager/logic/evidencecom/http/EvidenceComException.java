package com.albenex.pss.manager.logic.evidencecom.http;

import com.albenex.pss.manager.logic.ccvault.exception.HttpException;
import com.albenex.pss.util.Log;

import org.eclipse.jetty.http.HttpFields;

/**
 * Represents an error reported from a JSON api.
 */
public class EvidenceComException extends HttpException
{
    private static final Log LOG = Log.makeLog();

    private static final long serialVersionUID = 5065915689582331662L;

    private final EvidenceComError error;
    private final HttpFields headers;

    public EvidenceComException(final EvidenceComError error, final int statusCode, final HttpFields headers)
    {
        // The error's text becomes the base exception message, so error must not be null here.
        super(error.toString(), statusCode);
        this.error = error;
        this.headers = headers;
    }

    public EvidenceComException(final EvidenceComError error, final int statusCode)
    {
        this(error, statusCode, null);
    }

    public EvidenceComException(final EvidenceComError error)
    {
        // Takes the status from the first error detail, which is -1 when the error has no details.
        this(error, error.getStatus());
    }

    /**
     * Returns the (parsed) error response from the server.
     */
    public EvidenceComError getError()
    {
        return error;
    }

    /**
     * If the error is parsed, the error's message is used, otherwise
     * default exception message is used.
     */
    @Override
    public String getMessage()
    {
        // The parsed error wins over the message passed to the superclass.
        if (error != null)
        {
            return error.getMessage();
        }

        return super.getMessage();
    }

    /**
     * Rate limiting (429) and any 5xx status are treated as transient; other statuses are not
     * worth repeating.
     */
    public boolean shouldRetry()
    {
        return getStatusCode() == 429 || getStatusCode() >= 500;
    }

    public HttpFields getHeaders()
    {
        return headers;
    }

    /*
     * Returns the value of the "Retry-After" header in seconds for a 429
     * response. Returns null if absent or not a number of seconds.
     */
    public Long getBackoffDelay()
    {
        // Only a 429 carries a usable delay; other statuses return null even if the header is
        // present.
        if (headers != null && getStatusCode() == 429)
        {
            final String value = headers.get("Retry-After");

            if (value == null)
            {
                return null;
            }

            try
            {
                // Only whole seconds are accepted; an HTTP-date form of the header fails to parse
                // and gives null.
                return Long.parseLong(value);
            }
            catch (NumberFormatException e)
            {
                LOG.warn("Unexpected Retry-After header value: %s", value);
            }
        }

        return null;
    }

}
