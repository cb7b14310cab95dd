package com.albenex.pss.manager.logic.evidencecom.http;

import java.util.List;

/**
 * Represents an error returned from the server.
 * 
 * <p>Simply add additional fields to this data type to map to new
 * server error elements.</p>
 * 
 */
public class EvidenceComError
{
    public List<ErrorDetail> errors;
    public String code;
    public List<String> reasons;
    public ErrorContext context;

    public EvidenceComError()
    {
        /* Default constructor */
    }

    /**
     * Builds a single-detail error, used when the server body cannot be parsed as an error object.
     */
    public EvidenceComError(final int status, final String detail)
    {
        final ErrorDetail ed = new ErrorDetail();
        ed.status = status;
        ed.detail = detail;
        
        this.errors = List.of(ed);
    }

    public static class ErrorDetail
    {
        public int status;
        public String detail;
    }

    public static class ErrorContext
    {
        public String request;
    }

    @Override
    public String toString()
    {
        return getMessage();
    }

    /**
     * Returns the error message as a string based on the error
     * details set on this object.
     */
    public String getMessage()
    {
        if (errors != null && !errors.isEmpty())
        {
            // Joins every detail as "status : detail", e.g. a 404 "missing" and a 500 "boom" give
            // "404 : missing : 500 : boom".
            return errors.stream()
                    .map(d -> d.status + " : " + d.detail)
                    .reduce((l,r) -> l + " : " + r)
                    .get();
        }
        else if (code != null)
        {
            // Assumes reasons and context are both set whenever code is; an empty reasons list
            // gives "n/a" in the middle.
            return code + " : " +
                    reasons.stream().reduce((l, r) -> l + " : " + r).orElse("n/a") +
                    " : " + context.request;
        }
        else
        {
            return "Unspecified Error";
        }
    }

    /**
     * Returns the status of the first error detail, or -1 if there
     * are no error details.
     */
    public int getStatus()
    {
        if (errors != null && !errors.isEmpty())
        {
            // Only the first detail counts; any further details are ignored for the status.
            return errors.get(0).status;
        }
        return -1;
    }

}
