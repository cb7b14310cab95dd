/*
 * Collects text fields in the order they were set and, when HttpRequest.send asks for the body,
 * builds a new multipart content from them plus the transport version.
 */
package com.albenex.pss.util.http;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.MultiPartRequestContent;
import org.eclipse.jetty.client.util.StringRequestContent;
import org.eclipse.jetty.http.HttpMethod;

/**
 * A multipart/form-data POST of text fields; the transport version goes as the field
 * TRANSPORT_VERSION (as VdsRequestHandler reads it from forms).
 */
public class HttpMultipartPost extends HttpRequest {

    public static final String TRANSPORT_VERSION_PARAM = "TRANSPORT_VERSION";

    /**
     * Setting a name again replaces its value but keeps its first position in the form.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public HttpMultipartPost(VdsHttpClient client, String uri) {
        super(client, uri, HttpMethod.POST);
    }

    public void setParam(String name, String value) {
        params.put(name, value);
    }

    @Override
    protected Request.Content getContentProvider() {
        MultiPartRequestContent content = new MultiPartRequestContent();
        for (Map.Entry<String, String> p : params.entrySet()) {
            // A null value goes out as an empty field rather than being dropped, so the field name
            // still arrives.
            content.addFieldPart(p.getKey(), new StringRequestContent("text/plain;charset=UTF-8", p.getValue() == null ? "" : p.getValue(), StandardCharsets.UTF_8), null);
        }
        // The default of -1 adds no field; any version of 0 or more goes both here and in the
        // header that send() adds.
        if (transportVersion >= 0) {
            content.addFieldPart(TRANSPORT_VERSION_PARAM, new StringRequestContent(Integer.toString(transportVersion)), null);
        }
        // Closing ends the part list, so Jetty can write the final boundary; no parts can follow.
        content.close();
        return content;
    }
}
