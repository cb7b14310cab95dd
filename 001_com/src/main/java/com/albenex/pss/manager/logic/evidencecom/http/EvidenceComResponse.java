/*
 * Holds the UTF-8 body text of a 200 or 201 reply together with an immutable copy of its response
 * headers, as clientRequest builds it.
 */
package com.albenex.pss.manager.logic.evidencecom.http;

import org.eclipse.jetty.http.HttpFields;

public class EvidenceComResponse
{
    public String content;
    public HttpFields headers;

    public EvidenceComResponse(final String content, final HttpFields headers)
    {
        this.content = content;
        this.headers = headers;
    }

    @Override
    public String toString()
    {
        return "EvidenceComResponse{" +
                "content='" + content + '\'' +
                ", headers=" + headers +
                '}';
    }
}
