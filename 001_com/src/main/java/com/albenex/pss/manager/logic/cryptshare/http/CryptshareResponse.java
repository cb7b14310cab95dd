/*
 * Holds the body text and headers of a 200 or 201 response; toString prints the whole body, so
 * logged output includes everything the server returned.
 */
package com.albenex.pss.manager.logic.cryptshare.http;

import org.eclipse.jetty.http.HttpFields;

public class CryptshareResponse {
    public String content;
    public HttpFields headers;

    public CryptshareResponse(String responseContent, HttpFields headers) {
        this.content = responseContent;
        this.headers = headers;
    }

    @Override
    public String toString() {
        return "CryptshareResponse{" +
                "content='" + content + '\'' +
                ", headers=" + headers +
                '}';
    }
}
