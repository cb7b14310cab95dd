package com.albenex.pss.mediaserver.stream;

import java.util.Map;

import org.eclipse.jetty.client.HttpClient;

/**
 * A {@link RequestFactory} which is designed for use with an <b>absolute</b>
 * streamPath evaluated as a complete URL.
 */
public class PresignedUrlRequestFactory extends RequestFactory {

    /**
     * Supplies headers per request, so values can change between requests rather than being fixed
     * at construction.
     */
    public interface HeaderProvider {
        Map<String, String> getHeaders();
    }

    private HeaderProvider headers;

    public PresignedUrlRequestFactory(HttpClient httpClient, HeaderProvider headers) {
        // Passes no Authorizer, so newRequest never attaches an authorize step; any credentials
        // must come via headers or the URL itself.
        super(httpClient, null);
        this.headers = headers;
    }

    @Override
    public String getResourceRoot() {
        return "";
    }

    @Override
    public String makeUri(String streamPath) {
        return streamPath; // Expecting stream path to be an absolute URL
    }

    @Override
    public Map<String, String> getHeaders() {
        // Called on every newRequest; a null headers provider here throws.
        return headers.getHeaders();
    }
}
