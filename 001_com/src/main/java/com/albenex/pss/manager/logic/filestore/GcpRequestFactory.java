/*
 * Lets GCP media streams fetch objects over plain HTTP. Credentials are resolved once, when the
 * factory is built: either the server's application default credentials or the service account key
 * in the secret, scoped for storage. The hook passed to RequestFactory puts a bearer token from
 * those credentials on a request, refreshing the token first if it has expired. makeUri names the
 * object's content through the JSON API.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.mediaserver.stream.RequestFactory;
import com.albenex.pss.util.Log;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.HttpHeader;

/**
 * Builds the HTTP requests of GCP media streams: media downloads of the JSON API, with a bearer
 * token of the container's credentials.
 */
public class GcpRequestFactory extends RequestFactory
{
    private static final Log LOG = Log.makeLog();
    static final String SCOPE = "https://www.googleapis.com/auth/devstorage.read_write";

    private final GcpConnectionParams params;

    public GcpRequestFactory(HttpClient client, GcpConnectionParams params) throws IOException
    {
        // Credentials are built before the factory exists, so an unreadable service account key
        // fails the constructor with IOException.
        this(client, params, credentials(params));
    }

    private GcpRequestFactory(HttpClient client, GcpConnectionParams params, GoogleCredentials credentials)
    {
        super(client, req -> {
            try
            {
                // Refreshes only when the cached token has expired, so requests share one token
                // until then.
                credentials.refreshIfExpired();
                String token = credentials.getAccessToken().getTokenValue();
                req.headers(h -> h.add(HttpHeader.AUTHORIZATION, "Bearer " + token));
            }
            catch (IOException e)
            {
                // The request goes out unauthorised and fails with the service's answer.
                LOG.error(e, "Cannot get GCP access token");
            }
        });
        this.params = params;
    }

    private static GoogleCredentials credentials(GcpConnectionParams params) throws IOException
    {
        // The SYSTEM_CREDENTIALS marker in the secret selects application default credentials; any
        // other secret is parsed as service account key JSON in UTF-8.
        GoogleCredentials credentials = params.useGcpSystemCredentials() ? GoogleCredentials.getApplicationDefault()
                : ServiceAccountCredentials.fromStream(new ByteArrayInputStream(params.apiSecret.getBytes(StandardCharsets.UTF_8)));
        // Scoping is required before these credentials can issue a storage token. read_write also
        // covers the reads made here.
        return credentials.createScoped(Collections.singleton(SCOPE));
    }

    @Override
    public String getResourceRoot()
    {
        return params.bucketName + "/";
    }

    /**
     * @param objectName Object name in the bucket.
     */
    @Override
    public String makeUri(String objectName)
    {
        // alt=media returns the object's bytes rather than its metadata. Example: bucket "media"
        // and object "a b/c.mp4" give ENDPOINT/storage/v1/b/media/o/a%20b%2Fc.mp4?alt=media.
        return params.endpointUrl + "/storage/v1/b/" + encode(params.bucketName) + "/o/" + encode(objectName) + "?alt=media";
    }

    private static String encode(String s)
    {
        // URLEncoder uses form encoding, which turns a space into "+" and a slash into %2F. The
        // slash must stay encoded so the whole name is one path segment. A literal "+" is already
        // %2B, so the replace only affects spaces.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
