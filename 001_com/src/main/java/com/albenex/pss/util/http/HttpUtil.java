/*
 * Collects static HTTP helpers for a servlet-based server: reading status and bodies from
 * HttpURLConnection, building and parsing Content-Range and content-digest header values, and
 * rewriting redirect URLs. A single shared Jetty HttpClient and its four-thread scheduled executor
 * are created lazily under one lock by getHttpClient and released by shutdown; the async GET
 * helpers and the TLS factory builders all feed into that client. setupContentInactivityTimeout
 * attaches a periodic stall check to any Jetty Request, run on an executor the caller supplies.
 */
package com.albenex.pss.util.http;

import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpClientTransport;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.http.HttpClientTransportOverHTTP;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.client.util.InputStreamResponseListener;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class HttpUtil {

    private static final Log LOG = Log.makeLog();
    /**
     * Matches values such as "bytes 0-99/1000"; each number group may match empty text, so such
     * input still matches and is rejected later when parsing.
     */
    private static final Pattern CONTENT_RANGE_REGEX = Pattern.compile("\\s*bytes\\s*(?<start>\\d*)-(?<end>\\d*)/(?<length>\\d*)");
    /**
     * Expects "<type> <start>-<end> <hex>", the same layout encodeContentDigest writes.
     */
    private static final Pattern CONTENT_DIGEST_REGEX = Pattern.compile("\\s*(?<type>\\S*)\\s*(?<start>\\d*)-(?<end>\\d*)\\s*(?<bytes>[0-9a-fA-F]*)");

    /**
     * Guards both client and executor, so creation in getHttpClient and teardown in shutdown never
     * interleave.
     */
    private static final Object lock = new Object();
    /**
     * Milliseconds, as passed to HttpClient.setIdleTimeout.
     */
    public static final long CLIENT_IDLE_TIMEOUT = 70_000;
    private static HttpClient client;
    private static ScheduledExecutorService executor;

    /**
     * Both the first delay and the period of the stall checker, and the figure quoted in its abort
     * message.
     */
    private static final int REQUEST_PROGRESS_CHECK_INTERVAL_SECS = 30;

    /**
     * Maps connection failures to status codes rather than throwing: timeouts and refused
     * connections give 503, and any other error, or a -1 code when the reply is not valid HTTP,
     * gives 500 after logging.
     */
    public static int getStatus(HttpURLConnection connection) {
        assert connection != null;

        try {
            int status = connection.getResponseCode();
            if (status != -1) {
                return status;
            }
        }

        // Handle connecting issues
        catch (SocketTimeoutException stx) {
            return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
        }

        catch (ConnectException cx) {
            return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
        }

        // Fall through and log the error
        catch (Throwable t) {
            LOG.error(t, "Error getting status code");
        }

        LOG.error("Status could not be determined from response.");
        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8; a failing getInputStream, such as
     * on an error status, throws IOException to the caller.
     */
    public static String getContentAsString(HttpURLConnection connection) throws IOException {
        byte [] bytes = IoUtil.readInputStream(connection.getInputStream());
        return new String(bytes, StringUtil.UTF8);
    }

    /**
     * For example, start 0, end 99, size 1000 gives "bytes 0-99/1000"; end is inclusive as written
     * by the caller.
     */
    public static String encodeContentRange(long start, long end, long size) {
        return "bytes " + start + "-" + end + "/" + size;
    }

    public static ContentRange decodeContentRange(String header) {
        if(header != null) {
            Matcher matcher = CONTENT_RANGE_REGEX.matcher(header);
            if(matcher.matches()) {
                try {
                    return new ContentRange(
                        Long.parseLong(matcher.group("start")),
                        Long.parseLong(matcher.group("end")),
                        Long.parseLong(matcher.group("length")));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }

        return null;
    }

    public static String encodeContentDigest(ContentDigest d) {
        return d.digest.type.getDefaultName() + " "
            + d.start + "-" + d.end + " "
            + new String(Hex.encodeHex(d.digest.digest));
    }

    /**
     * Parses the form written by encodeContentDigest; null, a non-matching string, a bad number or
     * an odd-length hex string all yield null.
     */
    public static ContentDigest decodeContentDigest(String header) {
        if(header != null) {
            Matcher matcher = CONTENT_DIGEST_REGEX.matcher(header);
            if(matcher.matches()) {
                try {
                    long start = Long.parseLong(matcher.group("start"));
                    long end = Long.parseLong(matcher.group("end"));
                    // valueOf throws IllegalArgumentException for an unknown type name, and the
                    // catch below does not include it, so that case reaches the caller.
                    Digest.DigestType digestType = Digest.DigestType.valueOf(matcher.group("type"));
                    String digestByteString = matcher.group("bytes");
                    byte [] digestBytes = Hex.decodeHex(digestByteString.toCharArray());

                    return new ContentDigest(start, end, new Digest(digestType, digestBytes));
                } catch(NumberFormatException | DecoderException e) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Rebuilds servlet path, path info and query string, dropping each query pair whose name (text
     * before the first "=") the predicate accepts. With "a=1&b=2" and a predicate matching "a",
     * the result ends in "?b=2"; if every pair is dropped, reduce yields null and no "?" is
     * appended.
     */
    public static String getRedirectUrlWithoutParameters(HttpServletRequest request, Predicate<String> removeQueryParameter, String... hack) {
        String queryString = request.getQueryString();

        if(queryString != null) {
            queryString = Arrays.stream(queryString.split("&"))
                .filter(qs -> !removeQueryParameter.test(qs.split("=")[0]))
                .reduce((a, b) -> a + "&" + b).orElse(null);
        }

        String path = request.getPathInfo();

        if (path == null) {
            path = "";
        }

        return request.getServletPath() + path + (queryString == null ? "" : "?" + queryString);
    }

    public static class ContentRange {
        public final long start;
        public final long end;
        public final long size;

        public ContentRange(long start, long end, long size) {
            this.start = start;
            this.end = end;
            this.size = size;
        }
    }

    public static class ContentDigest {
        public final long start;
        public final long end;
        public final Digest digest;

        public ContentDigest(long start, long end, Digest digest) {
            this.start = start;
            this.end = end;
            this.digest = digest;
        }
    }

    public static SslContextFactory.Client createClientSslContextFactory() throws NoSuchAlgorithmException, KeyManagementException {
        return createClientSslContextFactory(null, null, false);
    }

    public static SslContextFactory.Client createClientSslContextFactory(KeyManager [] keyManagers, TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
        return createClientSslContextFactory(keyManagers, trustManagers, false);
    }

    /**
     * trustAll goes to Jetty's own constructor, but the SSLContext is then built from the given
     * managers; null arrays make the JDK pick its default key and trust managers, and the null
     * SecureRandom selects the default one.
     */
    public static SslContextFactory.Client createClientSslContextFactory(KeyManager [] keyManagers, TrustManager[] trustManagers, boolean trustAll) throws NoSuchAlgorithmException, KeyManagementException {
        SslContextFactory.Client sslContextFactory = new SslContextFactory.Client(trustAll);

        try {
          // Uses the factory's configured protocol name so the context matches what Jetty will
          // negotiate.
          SSLContext context = SSLContext.getInstance(sslContextFactory.getProtocol());
          context.init(keyManagers, trustManagers, null);
          sslContextFactory.setSslContext(context);
          return sslContextFactory;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
          LOG.error(e, "Error on creating SSLContextFactory");
          throw e;
        }
    }

    public static TrustManager[] getOpenTrustManager() {
        return new TrustManager[] {new X509ExtendedTrustManager() {

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
            {}

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
            {}

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
            {}

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
            {}

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
            {}

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
            {}
        }};
    }

    /**
     * Creates the shared client on first call and returns the same instance afterwards until
     * shutdown clears it.
     */
    public static HttpClient getHttpClient() throws IOException {
        synchronized(lock) {
            if (client == null) {

                // The executor is kept even when client start fails below, so a later call reuses
                // it instead of creating a second pool.
                if(executor == null) {
                    ThreadUtil.FixedThreadNamer poolThreadNamer = new ThreadUtil.FixedThreadNamer("http_util_client", false);
                    ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(poolThreadNamer, true, 0L);
                    executor = Executors.newScheduledThreadPool(4, poolThreadFactory);
                }

                try {

                    SslContextFactory.Client sslContextFactory = createClientSslContextFactory(null, null, false);
                    ClientConnector clientConnector = new ClientConnector();
                    // One selector thread serves all connections of this client.
                    clientConnector.setSelectors(1);
                    clientConnector.setSslContextFactory(sslContextFactory);
                    HttpClientTransport transport = new HttpClientTransportOverHTTP(clientConnector);
                    client = new HttpClient(transport);
                    // Client work and its scheduler share one four-thread pool, so long callbacks
                    // can delay timeouts.
                    client.setExecutor(executor);
                    client.setScheduler(new ConfigurableScheduler(executor));
                    client.setIdleTimeout(CLIENT_IDLE_TIMEOUT);
                    client.start();
                }

                catch (Exception e) {
                    // Clearing the field makes the next call retry the whole setup instead of
                    // returning a client that never started.
                    client = null;
                    throw new IOException("Can't start HTTP client", e);
                }

            }
        }
        return client;
    }

    /**
     * Stops the client first and the executor after it, since the client runs on that executor; a
     * later getHttpClient builds both again.
     */
    public static void shutdown() {
        synchronized(lock) {
            if(client != null) {
                try {
                    client.stop();
                } catch (Exception e) {
                    LOG.error(e, "failed to shutdown httpclient");
                }
                client.destroy();
                client = null;
            }

            if(executor != null) {
                executor.shutdownNow();
                executor = null;
            }
        }
    }

    /**
     * Only logs; statuses other than 200 and 204 are reported with method, URI and status, and a
     * transport failure is logged with its exception.
     */
    private static void checkResult(Result result) {
        int status = result.getResponse().getStatus();

        if(status != HttpServletResponse.SC_OK && status != HttpServletResponse.SC_NO_CONTENT) {
            String uri = result.getRequest().getURI().toString();
            if(result.getFailure() != null) {
                LOG.error(result.getFailure(), "error during GET request %s", uri);
            }
            LOG.warn("request failed %s %s %s", result.getRequest().getMethod(), uri, status);
        }
    }

    /**
     * Sends asynchronously and returns at once; the consumer later gets the body trimmed to null
     * when blank, or null if sending failed synchronously. Bodies larger than bufferSize bytes
     * make the buffering listener fail the response.
     */
    public static void getContentAsString(String url, int bufferSize, long timeout, TimeUnit unit, Consumer<String> response) {
        try {
            HttpUtil.getHttpClient()
            .newRequest(url)
            .timeout(timeout, unit)
            .send(new BufferingResponseListener(bufferSize) {
                @Override
                public void onComplete(Result result) {
                    checkResult(result);
                    // Runs even for error statuses, so a non-blank error body is passed on as if
                    // it were content.
                    response.accept(StringUtil.trimToNull(getContentAsString()));
                }
            });
        } catch (Throwable error) {
            LOG.error(error, "failed to send http request GET %s", url);
            response.accept(null);
        }
    }

    /**
     * The request runs asynchronously; the returned stream blocks on read until response bytes
     * arrive, and ends with an IOException if the request fails or times out.
     */
    public static InputStream getContentAsInputStream(String url, String authHeader, long timeout, TimeUnit unit) throws IOException {
        InputStreamResponseListener input = new InputStreamResponseListener();
        HttpUtil.getHttpClient()
        .newRequest(url)
        .headers((h) -> h.add("Authorization", authHeader))
        .timeout(timeout, unit)
        .send(input);

        return input.getInputStream();
    }

    public static String createFileDownloadCookie(HttpServletRequest request, boolean success, boolean secure) {
        // With success true and secure true this gives "fileDownload=true; path=/;
        // SameSite=Strict; Secure".
        return "fileDownload=" + success + "; path=/" + "; SameSite=Strict" + (secure ? "; Secure" : "");
    }

    /**
     * Aborts the request when a watched direction shows no content for a whole interval. Each
     * content callback sets its flag; every 30 seconds the checker aborts if a watched flag is
     * still false, then clears both flags for the next window. For example, with download set and
     * no response bytes between the 30-second and 60-second checks, the second check aborts.
     */
    public static void setupContentInactivityTimeout(ScheduledExecutorService executor, final Request r, final String operation, boolean upload, boolean download) {
        // Index 0 tracks request (upload) content and index 1 tracks response (download) content;
        // a shared array lets the lambdas change them.
        boolean [] progress = {false, false};

        ScheduledFuture<?> checker = executor.scheduleAtFixedRate(() -> {
            if (  (!progress[0] && upload) || (!progress[1] && download)  ) {
                r.abort(new IOException(operation + " has been stuck for " + REQUEST_PROGRESS_CHECK_INTERVAL_SECS + " seconds"));
            }

            if (progress[0]) progress[0] = false;
            if (progress[1]) progress[1] = false;
        },
        REQUEST_PROGRESS_CHECK_INTERVAL_SECS, REQUEST_PROGRESS_CHECK_INTERVAL_SECS, TimeUnit.SECONDS);

        r.onRequestContent((request, content) -> {
            progress[0] = true;
        });

        r.onResponseContent((response, content) -> {
            progress[1] = true;
        });

        // Cancels the checker on any completion, success or failure, so the fixed-rate task does
        // not outlive the request.
        r.onComplete(result -> checker.cancel(true));
    }

    /**
     * Returns the declared length, 0 when there is neither Content-Length nor Transfer-Encoding,
     * and -1 when the length is unknown, such as for a chunked body, or when reading the length
     * throws.
     */
    public static long getBodyLength(HttpServletRequest req) {
        long len;
        try {
            len = req.getContentLengthLong();
            if(len == -1 && req.getHeader(HttpHeader.TRANSFER_ENCODING.asString()) == null) {
                len = 0;
            }
        }
        catch(Throwable t) {
            len = -1;
        }
        return len;
    }

    /**
     * Reads the connector purposes stored on the request attribute; a request without that
     * attribute counts as not private.
     */
    public static boolean isPrivate(HttpServletRequest request) {
        Set<WebServerConfig.AddressFunction> functions = (Set<WebServerConfig.AddressFunction>) request.getAttribute("CONNECTOR_PURPOSE");
        if(functions == null) {
            return false;
        }
        else {
            return functions.contains(WebServerConfig.AddressFunction.PRIVATE);
        }
    }

    /**
     * Pairs a stream with its byte length so both can be returned together.
     */
    public record InputStreamWithLength(InputStream inputStream, long length) {}

}
