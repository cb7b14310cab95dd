/*
 * Runs CRSClient against a JDK HttpServer on a free loopback port, with each test registering
 * handlers for the login endpoint and the media or archive paths it needs. A Jetty HttpClient is
 * started before each test and given to the client. Afterwards the client, the HTTP client and the
 * server are stopped, in that order. The tests cover refused logins, cut-off media, phone call
 * channels without ids, connections released after error responses, and a bound on polls that keep
 * getting 401.
 */
package com.albenex.pss.manager.logic.crs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.importer.model.CRSPollerConfig;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.logic.crs.model.CRSConfig;
import com.albenex.pss.manager.logic.crs.model.Channel;
import com.albenex.pss.manager.logic.crs.model.PhoneCall;
import com.albenex.pss.manager.logic.crs.model.RadioCall;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.client.HttpClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Media downloads from a CRS host, played here by a loopback HTTP server.
 */
class CRSClientTest {

    @TempDir
    Path storage;

    private HttpServer crs;
    private HttpClient httpClient;
    private CRSClient client;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port; the host URL below reads back the port
        // actually bound.
        crs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        crs.start();
        httpClient = new HttpClient();
        httpClient.start();
        CRSPollerConfig pollerConfig = new CRSPollerConfig();
        pollerConfig.host = "http://127.0.0.1:" + crs.getAddress().getPort();
        ImportProfile profile = new ImportProfile();
        profile.setName("crs");
        // The client gets the user name, secret and profile, with null as its third argument.
        client = new CRSClient(httpClient, new CRSConfig(pollerConfig, "user", "secret", profile), null);
    }

    @AfterEach
    void stop() throws Exception {
        client.shutDown();
        httpClient.stop();
        crs.stop(0);
    }

    /**
     * A radio call whose media the tests serve at /media/call1.
     */
    private static RadioCall call() {
        RadioCall call = new RadioCall();
        call.callId = "call1";
        call.mediaUri = "/media/call1";
        return call;
    }

    @Test
    void rejectedLoginFailsTheDownload() {
        // Sending -1 as the length means the response has no body.
        crs.createContext(CRSClient.CRS_AUTHENTICATION_END_POINT, exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });

        assertFalse(client.downloadRecordings(call(), storage));
    }

    @Test
    void mediaCutOffFailsTheDownload() {
        acceptLogin();
        // 1000 bytes are announced but only 10 are sent before the connection closes
        crs.createContext("/media/call1", exchange -> {
            // The header announces 1000 bytes, but only 10 arrive before the close. The client
            // must notice the short body and report failure.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });

        assertFalse(client.downloadRecordings(call(), storage));
    }

    private void acceptLogin() {
        crs.createContext(CRSClient.CRS_AUTHENTICATION_END_POINT, exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
    }

    /**
     * Serves a fixed UTF-8 body at a path, with its exact byte length as Content-Length.
     */
    private void answer(String path, int status, String body) {
        crs.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /**
     * A non-primary channel with no id, so two of them cannot be told apart by id.
     */
    private static Channel channel(String mediaUri) {
        Channel channel = new Channel();
        channel.mediaUri = mediaUri;
        channel.isPrimary = false;
        return channel;
    }

    @Test
    void phoneCallChannelsWithoutIdsKeepTheirOwnFiles() throws Exception {
        acceptLogin();
        answer("/media/a", 200, "first channel");
        answer("/media/b", 200, "second channel");
        PhoneCall call = new PhoneCall();
        call.callId = "call2";
        call.channels = Arrays.asList(channel("/media/a"), channel("/media/b"));

        assertTrue(client.downloadRecordings(call, storage));

        Set<String> media;
        try (Stream<Path> files = Files.list(storage)) {
            // Only .wav files are read; other files the client may leave in storage are ignored.
            media = files.filter(f -> f.toString().endsWith(".wav")).map(f -> {
                try {
                    return Files.readString(f);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.toSet());
        }
        assertEquals(Set.of("first channel", "second channel"), media);
    }

    @Test
    void rejectedPollsReleaseTheirConnection() {
        // one connection to the CRS, so a response left unread holds up every later request
        httpClient.setMaxConnectionsPerDestination(1);
        acceptLogin();
        // The archive endpoint always answers 500, so each poll returns null. With one connection
        // allowed, the second poll finishes only if the first released its connection; the 20 s
        // limit turns a hang into a failure.
        answer(CRSClient.CRS_ARCHIVE_RECORDING_ENDPOINT, 500, "busy");

        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            assertNull(client.pollCRS());
            assertNull(client.pollCRS());
        });
    }

    @Test
    void rejectedDownloadsReleaseTheirConnection() {
        // The same check for downloads: each 404 response must free the single connection so the
        // next download can run.
        httpClient.setMaxConnectionsPerDestination(1);
        acceptLogin();
        answer("/media/call1", 404, "no such media");

        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            assertFalse(client.downloadRecordings(call(), storage));
            assertFalse(client.downloadRecordings(call(), storage));
        });
    }

    @Test
    void pollsKeptUnauthorizedStop() {
        acceptLogin();
        AtomicInteger polls = new AtomicInteger();
        // Counts every poll that reaches the endpoint; each one is answered 401 with no body.
        crs.createContext(CRSClient.CRS_ARCHIVE_RECORDING_ENDPOINT, exchange -> {
            polls.incrementAndGet();
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });

        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertNull(client.pollCRS()));
        // the first poll and its retries
        assertTrue(polls.get() <= 12, polls.get() + " polls");
    }
}
