/*
 * HTTPS client for the boundary service's core API, used to download a device's configuration or
 * the core certificate. Both downloads go through sendRequest, which buffers the whole response
 * and turns any non-200 reply into an exception built from the JSON error body. On success it
 * returns the bytes with their declared length.
 */
package com.albenex.pss.boundary.api;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.webserver.api.PssWebApplicationException;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.Gson;

import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.http.HttpHeader;

public class BoundaryServiceClient {
    private static final int DEFAULT_TIMEOUT = 30_000;
    private static final Log LOG = Log.makeLog();
    private final Gson gson = MetadataGsonBuilder.createSimpleGson();

    private final URI baseUri;

    public BoundaryServiceClient(String host, int port) {
        this.baseUri = URI.create("https://" + host + ":" + port + "/api/core/");
    }

    public HttpUtil.InputStreamWithLength downloadDeviceConfiguration(long deviceId) throws Exception {
        URI uri = baseUri.resolve(deviceId + "/configuration/download");
        LOG.info("Downloading device configuration from %s ...", uri);

        return sendRequest(uri);
    }

    public InputStream downloadCoreCertificate() throws Exception {
        URI uri = baseUri.resolve("certificate/download");
        LOG.info("Downloading certificate from %s ...", uri);

        return sendRequest(uri).inputStream();
    }

    private HttpUtil.InputStreamWithLength sendRequest(URI uri) throws Exception {
        HttpClient httpClient = HttpUtil.getHttpClient();
        // The 30 second timeout covers the whole exchange, and the content is held fully in memory
        // before this returns.
        ContentResponse response = httpClient.newRequest(uri).timeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS).send();

        if (response.getStatus() != 200) {
            // The error body picks the exception: an empty body gives a generic key, an errorKey
            // with its arguments becomes a PssWebApplicationException, and otherwise the message
            // becomes a BoundaryServiceClientException.
            BoundaryServiceError error = gson.fromJson(response.getContentAsString(), BoundaryServiceError.class);
            if (error == null) {
                LOG.info("Error recieved from Boundary Service was empty.");
                throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorBoundaryServiceClientUnknown");
            }

            if (error.errorKey != null) {
                throw new PssWebApplicationException(Response.Status.BAD_REQUEST, error.errorKey, (Object[]) error.errorArgs);
            } else {
                throw new BoundaryServiceClientException(error.errorMessage);
            }
        }

        // Jetty reports a missing header as -1, so a reply without Content-Length is rejected even
        // with status 200.
        long contentLength = response.getHeaders().getLongField(HttpHeader.CONTENT_LENGTH);
        if (contentLength < 0) {
            throw new BoundaryServiceClientException("Did not receive a content length for request to " + uri.toString());
        }

        return new HttpUtil.InputStreamWithLength(new ByteArrayInputStream(response.getContent()), contentLength);
    }
}
