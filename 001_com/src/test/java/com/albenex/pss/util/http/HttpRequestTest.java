/*
 * Runs HttpSimpleRequest and HttpMultipartPost against a Jetty server on a loopback port. For each
 * request the server sets a session cookie and echoes back the method, transport-version header,
 * Cookie header, content type and body, joined by '|'. The server and one shared HttpClient are
 * started once before all tests and stopped after them. Each test builds a request, calls send,
 * then blocks on the request's CompletableFuture and checks the echo.
 */
package com.albenex.pss.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.HttpCookieStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The requests of the server's web clients against a local HTTP server that echoes what it got.
 */
class HttpRequestTest {

    /**
     * Set once in start and shared by all tests.
     */
    private static Server server;
    private static HttpClient client;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // No port is set, so the system picks a free one. It can only be read from the connector
        // after server.start.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
                // Marking the request handled stops Jetty from answering it with its own 404
                // afterwards.
                baseRequest.setHandled(true);
                byte[] body = req.getInputStream().readAllBytes();
                res.addHeader("Set-Cookie", "session=abc; Path=/; HttpOnly");
                res.setStatus(200);
                // Missing headers appear as "null" through string concatenation. A GET with no
                // headers and no body echoes "GET|null|null|null|", 19 bytes long.
                res.getOutputStream().write((req.getMethod() + "|" + req.getHeader(HttpRequest.TRANSPORT_VERSION_HEADER) + "|"
                        + req.getHeader("Cookie") + "|" + req.getContentType() + "|" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
        client = new HttpClient();
        // Without the empty store, the client would keep the server's session cookie and resend
        // it, so later tests would see session=abc where they expect null.
        client.setCookieStore(new HttpCookieStore.Empty()); // cookies are the requests' own business
        client.start();
    }

    @AfterAll
    static void stop() throws Exception {
        client.stop();
        server.stop();
    }

    /**
     * A request that never completes fails the test with a TimeoutException after 10 seconds
     * rather than hanging the run.
     */
    private static ContentResponse await(HttpRequest r) throws Exception {
        return r.getCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    @Test
    void putSendsBodyTransportVersionAndCookiesAndReadsNewCookies() throws Exception {
        HttpSimpleRequest r = new HttpSimpleRequest(client, base + "/vds/exports", HttpMethod.PUT,
                new ByteArrayInputStream("chunk".getBytes(StandardCharsets.UTF_8)));
        r.addHeader("Content-Type", "application/octet-stream");
        r.setCookies(List.of("a=1", "b=2"));
        r.setTransportVersion(22);
        com.albenex.pss.util.Progress progress = new com.albenex.pss.util.Progress();
        r.setDataReadProgress(progress);
        r.send(1024);
        // The two cookies arrive joined with "; " in a single Cookie header, and 22 arrives in the
        // header named by TRANSPORT_VERSION_HEADER.
        assertEquals("PUT|22|a=1; b=2|application/octet-stream|chunk", await(r).getContentAsString());
        // Only the name=value part of the server's cookie is kept; Path and HttpOnly are dropped.
        assertEquals(List.of("session=abc"), r.getResponseCookies());
        // Progress counts the 5 bytes of "chunk" read from the stream.
        assertEquals(5, progress.getDone());
    }

    @Test
    void multipartPostCarriesFieldsAndTransportVersion() throws Exception {
        HttpMultipartPost r = new HttpMultipartPost(new SimpleVdsHttpClient(client), base + "/vds/login");
        r.setParam("PAYLOAD", "{\"x\":1}");
        r.setTransportVersion(22);
        r.send(4096);
        String echo = await(r).getContentAsString();
        // No cookies were set and the client store is empty, so the Cookie field is null. The
        // content type begins with multipart/form-data, followed by its boundary.
        assertTrue(echo.startsWith("POST|22|null|multipart/form-data"));
        assertTrue(echo.contains("name=\"PAYLOAD\"") && echo.contains("{\"x\":1}"));
        // The version is sent twice, as a header and as a form field. The field's value sits
        // between the blank line that ends the part headers and the CRLF that ends the part.
        assertTrue(echo.contains("name=\"TRANSPORT_VERSION\"") && echo.contains("\r\n\r\n22\r\n"));
    }

    @Test
    void contentStorerTakesTheBodyAndSizeLimitFailsOtherwise() throws Exception {
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        HttpSimpleRequest get = new HttpSimpleRequest(client, base + "/file", HttpMethod.GET, null);
        get.setContentStorer(Channels.newChannel(stored));
        // The 19-byte echo is larger than the 4 passed to send. With a content storer and the
        // large flag set, the body goes to the channel instead, and the response content stays
        // empty.
        get.setContentIsLarge();
        get.send(4);
        assertEquals(0, await(get).getContent().length);
        assertEquals("GET|null|null|null|", stored.toString(StandardCharsets.UTF_8));
        assertNull(get.getContentStorerError());

        HttpSimpleRequest tooLong = new HttpSimpleRequest(client, base + "/file", HttpMethod.GET, null);
        // Without a storer the same 19-byte response exceeds the 4 given. The future then
        // completes exceptionally, and get wraps that failure in ExecutionException.
        tooLong.send(4);
        assertThrows(ExecutionException.class, () -> await(tooLong));
    }
}
