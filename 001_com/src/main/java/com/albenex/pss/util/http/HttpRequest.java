package com.albenex.pss.util.http;

import com.albenex.pss.util.Progress;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpContentResponse;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.client.util.InputStreamRequestContent;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

/**
 * An asynchronous HTTP request of the server's web clients (to a VDS/CVM server, or to a
 * notification receiver). send() starts it; the outcome arrives through getCompletableFuture().
 * The response body is held in memory up to the given limit, or streamed to a content storer.
 */
public abstract class HttpRequest {

    /** The header that carries the transport version of PUT and GET requests (VdsRequestHandler reads it). */
    public static final String TRANSPORT_VERSION_HEADER = "X-PSS-Transport-Version";

    private static final long DEFAULT_TIMEOUT_MS = 60_000;
    private static final int PRIORITY = 0;

    protected final VdsHttpClient client;
    private final String uri;
    protected final HttpMethod method;

    private final List<String[]> headers = new ArrayList<>();
    private List<String> cookies;
    /**
     * -1 means unset: no header (or form field) is sent.
     */
    protected int transportVersion = -1;
    private HttpConnectionRateLimiter rateLimiter;
    private boolean contentIsLarge;
    private Progress dataReadProgress;
    private WritableByteChannel contentStorer;
    /**
     * volatile: written on Jetty's thread in onContent, read by the caller after completion.
     */
    private volatile Throwable contentStorerError;
    private int expectedRequestTimeMs;

    private final CompletableFuture<ContentResponse> completableFuture = new CompletableFuture<>();
    /**
     * volatile: set in send() and read by abort() from any thread.
     */
    private volatile Request request;
    /**
     * volatile: set on Jetty's thread in onHeaders, read by the header and cookie getters.
     */
    private volatile Response response;

    protected HttpRequest(VdsHttpClient client, String uri, HttpMethod method) {
        this.client = client;
        this.uri = uri;
        this.method = method;
    }

    protected HttpRequest(HttpClient client, String uri, HttpMethod method) {
        // Wraps a plain Jetty client so both kinds of client build requests the same way.
        this(new SimpleVdsHttpClient(client), uri, method);
    }

    /** The request body, or null for none. */
    protected abstract Request.Content getContentProvider() throws IOException;

    public String getUri() {
        return uri;
    }

    public void addHeader(String name, String value) {
        headers.add(new String[] { name, value });
    }

    /** Cookies ("name=value") to send. */
    public void setCookies(List<String> cookies) {
        this.cookies = cookies;
    }

    public void setTransportVersion(int transportVersion) {
        this.transportVersion = transportVersion;
    }

    public void setRateLimiter(HttpConnectionRateLimiter rateLimiter) {
        this.rateLimiter = rateLimiter;
    }

    /** The request or response is large: no overall time limit, only the client's idle timeout. */
    public void setContentIsLarge() {
        this.contentIsLarge = true;
    }

    /** Counts the bytes of an InputStream body as they are read. */
    public void setDataReadProgress(Progress dataReadProgress) {
        this.dataReadProgress = dataReadProgress;
    }

    /** Streams a successful response body to the channel instead of holding it. */
    public void setContentStorer(WritableByteChannel contentStorer) {
        this.contentStorer = contentStorer;
    }

    public boolean hasContentStorer() {
        return contentStorer != null;
    }

    /** The error met writing to the content storer, or null. */
    public Throwable getContentStorerError() {
        return contentStorerError;
    }

    /** Time the server is expected to take, added to the overall time limit. */
    public void setExpectedRequestTimeMs(int expectedRequestTimeMs) {
        this.expectedRequestTimeMs = expectedRequestTimeMs;
    }

    public CompletableFuture<ContentResponse> getCompletableFuture() {
        return completableFuture;
    }

    /** The body content for an InputStream: rate limited when a limiter is set, counted into the progress. */
    protected Request.Content streamContent(InputStream is) {
        if (rateLimiter != null) {
            return new RateLimitedContent(is, rateLimiter, PRIORITY, dataReadProgress, client.getScheduler());
        }
        // Captured now: a progress set after this call is not used by this body.
        final Progress progress = dataReadProgress;
        return new InputStreamRequestContent(is) {
            @Override
            protected ByteBuffer onRead(byte[] buffer, int offset, int length) {
                if (progress != null) {
                    // Counts bytes as they are read from the stream, before they are sent.
                    progress.incrementDone(length);
                }
                return super.onRead(buffer, offset, length);
            }
        };
    }

    /**
     * Starts the request. A body larger than maxResponseLength fails the request unless a content
     * storer takes it.
     */
    public void send(int maxResponseLength) throws IOException {
        // URI.create throws IllegalArgumentException for a malformed uri, before anything is sent.
        Request r = client.newRequest(URI.create(uri)).method(method);
        for (String[] h : headers) {
            // add, not put: the same header name may be given more than once.
            r.headers(f -> f.add(h[0], h[1]));
        }
        if (cookies != null && !cookies.isEmpty()) {
            // All cookies go into one Cookie header, e.g. ["a=1", "b=2"] gives "a=1; b=2".
            String cookieHeader = String.join("; ", cookies);
            // put replaces a Cookie header given through addHeader.
            r.headers(f -> f.put(HttpHeader.COOKIE, cookieHeader));
        }
        if (transportVersion >= 0) {
            r.headers(f -> f.put(TRANSPORT_VERSION_HEADER, Integer.toString(transportVersion)));
        }
        if (!contentIsLarge) {
            // e.g. expectedRequestTimeMs 30000 gives 90000 ms; a negative value counts as 0.
            r.timeout(DEFAULT_TIMEOUT_MS + Math.max(0, expectedRequestTimeMs), TimeUnit.MILLISECONDS);
        }
        Request.Content content = getContentProvider();
        if (content != null) {
            r.body(content);
        }
        // Set before sending so that abort() reaches Jetty once the exchange has started.
        this.request = r;
        r.send(new BufferingResponseListener(maxResponseLength) {
            @Override
            public void onHeaders(Response res) {
                // Kept for every status, so headers and cookies are readable even when the body is
                // stored.
                response = res;
                // Only then does the buffering listener see the headers: it checks Content-Length
                // against maxResponseLength and takes the media type and encoding.
                if (contentStorer == null || res.getStatus() != 200) {
                    super.onHeaders(res);
                }
            }

            @Override
            public void onContent(Response res, ByteBuffer buffer) {
                if (contentStorer != null && res.getStatus() == 200) {
                    // After the first write error the rest of the body is dropped; the exchange
                    // still completes normally and the error is only available through
                    // getContentStorerError.
                    if (contentStorerError == null) {
                        try {
                            // A channel may take only part of the buffer per write.
                            while (buffer.hasRemaining()) {
                                contentStorer.write(buffer);
                            }
                        } catch (Throwable t) {
                            contentStorerError = t;
                        }
                    }
                } else {
                    super.onContent(res, buffer);
                }
            }

            @Override
            public void onComplete(Result result) {
                if (result.isFailed()) {
                    completableFuture.completeExceptionally(result.getFailure());
                } else {
                    // For a 200 body streamed to the content storer, getContent() is empty.
                    completableFuture.complete(new HttpContentResponse(result.getResponse(), getContent(), getMediaType(), getEncoding()));
                }
            }
        });
    }

    /**
     * Before send() there is no Jetty request, so the future is failed directly; afterwards
     * Jetty's abort fails it through onComplete.
     */
    public void abort(Throwable cause) {
        Request r = request;
        if (r != null) {
            r.abort(cause);
        } else {
            completableFuture.completeExceptionally(cause);
        }
    }

    /** The response's headers by name (any case); empty before the response. */
    public Map<String, List<String>> getResponseHeaders() {
        // Case-insensitive, so "content-type" and "Content-Type" find the same entry.
        Map<String, List<String>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Response r = response;
        if (r != null) {
            for (HttpField f : r.getHeaders()) {
                result.computeIfAbsent(f.getName(), k -> new ArrayList<>()).add(f.getValue());
            }
        }
        return result;
    }

    /** The cookies that the response set, as "name=value" to send back. */
    public List<String> getResponseCookies() {
        List<String> result = new ArrayList<>();
        Response r = response;
        if (r != null) {
            for (String setCookie : r.getHeaders().getValuesList(HttpHeader.SET_COOKIE)) {
                // Only name=value before the first ';' is kept, e.g. "id=42; Path=/; HttpOnly"
                // gives "id=42".
                int semi = setCookie.indexOf(';');
                result.add((semi < 0 ? setCookie : setCookie.substring(0, semi)).trim());
            }
        }
        return result;
    }
}
