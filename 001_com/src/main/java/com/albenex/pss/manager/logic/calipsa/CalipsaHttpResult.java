/*
 * Carries a finished request's body text, its response headers and status code; doResult builds
 * one for 200, 201, 202, 204 and 206 responses, and toString leaves out the status code.
 */
package com.albenex.pss.manager.logic.calipsa;

import org.eclipse.jetty.http.HttpFields;

public class CalipsaHttpResult {
    public String response;
    public HttpFields fields;
    public int statusCode;

    public CalipsaHttpResult(String response, HttpFields fields, int statusCode) {
        this.response = response;
        this.fields = fields;
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "CalipsaHttpResult{" +
                "\nresponse=" + response +
                "\nfields=" + fields +
                "\n}\n";
    }
}
