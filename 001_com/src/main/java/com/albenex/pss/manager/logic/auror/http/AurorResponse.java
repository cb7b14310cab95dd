/*
 * Holds a reply body as text, decoded as UTF-8 by AurorHttpClient, plus its headers; the client
 * builds one only for 200 and 201 statuses.
 */
package com.albenex.pss.manager.logic.auror.http;

import org.eclipse.jetty.http.HttpFields;

public class AurorResponse {
    public String content;
    public HttpFields headers;

    public AurorResponse(String string, HttpFields headers){
        this.content = string;
        this.headers = headers;
    }

    @Override
    public String toString() {
        return "AurorResponse{" +
                "content='" + content + '\'' +
                ", headers=" + headers +
                '}';
    }
}
