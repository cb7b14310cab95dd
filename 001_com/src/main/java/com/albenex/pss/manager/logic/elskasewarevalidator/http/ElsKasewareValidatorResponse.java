/*
 * Successful response holding the collected body text and the immutable response headers.
 */
package com.albenex.pss.manager.logic.elskasewarevalidator.http;

import org.eclipse.jetty.http.HttpFields;

public class ElsKasewareValidatorResponse {

    public String content;
    public HttpFields headers;

    /**
     * The string argument is stored as content unchanged; a 204 yields a null result instead of
     * this type.
     */
    public ElsKasewareValidatorResponse(String string, HttpFields headers) {

        content = string;
        this.headers = headers;
    }

    @Override
    public String toString() {
        return "ElsKasewareValidatorResponse{" +
                "content='" + content + '\'' +
                ", headers=" + headers +
                '}';
    }
}
