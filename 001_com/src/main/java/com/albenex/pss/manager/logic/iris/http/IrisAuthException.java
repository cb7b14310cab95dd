/*
 * IrisException subtype that IrisHttpClient raises for 401 and 403 replies, letting callers single
 * out authentication failures.
 */
package com.albenex.pss.manager.logic.iris.http;

import com.albenex.pss.manager.logic.iris.dto.IrisResponse;

public class IrisAuthException extends IrisException
{
    private static final long serialVersionUID = 7757005738974915647L;

    public IrisAuthException(final IrisResponse response, final int statusCode)
    {
        super(response, statusCode);
    }
}
