/*
 * HTTP failure carrying the parsed Iris error reply, which may be null when the body was missing
 * or not valid JSON.
 */
package com.albenex.pss.manager.logic.iris.http;

import com.albenex.pss.manager.logic.ccvault.exception.HttpException;
import com.albenex.pss.manager.logic.iris.dto.IrisResponse;

public class IrisException extends HttpException
{
    private static final long serialVersionUID = 8121321489495827111L;

    public IrisException(final IrisResponse response, final int statusCode)
    {
        // The base message is the reply's error string, or null when no reply was parsed.
        super(response != null ? response.error : null, statusCode);
        this.response = response;
    }

    public IrisResponse getResponse()
    {
        return response;
    }

    @Override
    public String getMessage()
    {
        // Overrides the base message to join error and description; missing fields print as null,
        // for example "null : null".
        if (response != null)
        {
            return response.error + " : " + response.description;
        }
        else
        {
            return "Unspecified Iris Error";
        }
    }

    private IrisResponse response;
}
