/*
 * Signs outgoing Jetty requests with the Azure Storage Shared Key scheme. authorize adds a UTC
 * date, a fixed API version, a zero Content-Length and a random client request id to the request.
 * It then builds a canonical string from the method, the Range header, the three x-ms headers and
 * the account-qualified path. An HMAC of that string, keyed with the base64-decoded secret and
 * base64-encoded, goes into the Authorization header.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.mediaserver.stream.Authorizer;
import com.albenex.pss.util.HmacUtil;
import com.albenex.pss.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.jose4j.base64url.Base64;

public class AzureAuthorizer implements Authorizer
{
    /**
     * Day-name date format in UTC; for the zero offset the O pattern prints GMT.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss O").withZone(ZoneOffset.UTC);

    private final String accountKey;
    private final String accountSecret;

    public AzureAuthorizer(String accountKey, String accountSecret)
    {
        this.accountKey = accountKey;
        this.accountSecret = accountSecret;
    }

    @Override
    public void authorize(Request req)
    {
        Instant now = Instant.now();
        // Formatted once, so the header and the signed string carry exactly the same date text.
        String date = DATE_TIME_FORMAT.format(now);
        req.headers(headers -> {
            headers.add("x-ms-date", date);
            headers.add("x-ms-version", "2019-02-02");
            headers.add("Content-Length", "0");
            headers.add("x-ms-client-request-id", UUID.randomUUID().toString());

            // Built only after the x-ms headers are added, because it reads the request id and the
            // version back from the request.
            String canonicalRequest = createCanonicalRequest(req, date);
            headers.add(HttpHeader.AUTHORIZATION, "SharedKey " + accountKey + ":" +
                    StringUtil.toBase64(
                            HmacUtil.hmac(Base64.decode(accountSecret), canonicalRequest.getBytes(StandardCharsets.UTF_8))
                    )
            );
        });
    }

    private String createCanonicalRequest(Request req, String date)
    {
        StringBuilder canonicalRequest = new StringBuilder();
        // The HMAC only matches if this string is rebuilt line by line from the same fields in the
        // same order.
        canonicalRequest.append(req.getMethod()).append('\n');
        canonicalRequest.append('\n'); // Content-Encoding
        canonicalRequest.append('\n'); // Content-Language
        canonicalRequest.append('\n'); // Content-Length
        canonicalRequest.append('\n'); // Content-MD5
        canonicalRequest.append('\n'); // Content-Type
        canonicalRequest.append('\n'); // Date
        canonicalRequest.append('\n'); // If-Modified-Since
        canonicalRequest.append('\n'); // If-Match
        canonicalRequest.append('\n'); // If-None-Match
        canonicalRequest.append('\n'); // If-Unmodified-Since
        canonicalRequest.append('\n');
        canonicalRequest.append(req.getHeaders().get("Range")).append('\n');

        // The custom headers appear in alphabetical order, one name:value pair per line.
        canonicalRequest.append("x-ms-client-request-id").append(':').append(req.getHeaders().get("x-ms-client-request-id")).append('\n');
        canonicalRequest.append("x-ms-date").append(':').append(date).append('\n');
        canonicalRequest.append("x-ms-version").append(':').append(req.getHeaders().get("x-ms-version")).append('\n');

        // The canonical resource is a slash, the accountKey value and then the request path, with
        // no trailing newline.
        canonicalRequest.append('/').append(accountKey).append(req.getPath());

        return canonicalRequest.toString();
    }

    public String getAccountKey()
    {
        return accountKey;
    }
}
