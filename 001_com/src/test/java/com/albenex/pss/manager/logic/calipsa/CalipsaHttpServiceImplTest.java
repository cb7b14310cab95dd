/*
 * Starts stubs/calipsa/CalipsaStub.java as a separate JVM on a free port and drives
 * CalipsaHttpServiceImpl against it through one shared CalipsaHttpClient. Results arrive through
 * callbacks, which the tests complete into futures and wait on for up to 30 seconds. One test
 * expects a wrong API key to fail with a CalipsaAuthException carrying 401. The other creates a
 * project and reads it back by the id it was given.
 */
package com.albenex.pss.manager.logic.calipsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.manager.logic.calipsa.model.CalipsaProject;
import com.albenex.pss.manager.logic.calipsa.model.CreateProjectsRequestAdto;
import com.albenex.pss.manager.util.AsyncResult;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The redaction service client as CalipsaRedactionLogic makes it, against the stand-in of the
 * service in stubs/calipsa (started here on a loopback port with tenant "tenant" and API key "key").
 */
class CalipsaHttpServiceImplTest {

    /**
     * Static, so one folder serves the stub for every test; it is given to the stub as its last
     * argument.
     */
    @TempDir
    static Path data;

    private static Process stub;
    /**
     * A scheduler with two threads, handed to the client and shut down after all tests.
     */
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private static CalipsaHttpClient client;

    @BeforeAll
    static void startStub() throws Exception {
        // Runs the stub from source with this JVM's java launcher and Gson's jar on the class
        // path. The stubs folder is found beside the working folder. Port 0 lets the stub pick a
        // free port, and it also gets the tenant, the key and the data folder.
        stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                Path.of(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                Path.of(System.getProperty("user.dir")).toAbsolutePath().resolveSibling("stubs").resolve("calipsa/CalipsaStub.java").toString(),
                "0", "tenant", "key", data.toString()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
        // Errors are merged into this stream, so this first line is whatever the stub prints
        // first; the port is read from it below.
        String line = out.readLine();
        // later output is passed on, until the stand-in is stopped
        Thread drain = new Thread(() -> {
            try {
                out.lines().forEach(System.out::println);
            } catch (UncheckedIOException e) {
                // stopped
            }
        });
        // A daemon thread, so the reader never keeps the test JVM running.
        drain.setDaemon(true);
        drain.start();
        // The port is the text after the first five characters of the first line; every test uses
        // this one client.
        client = new CalipsaHttpClient("http://127.0.0.1:" + line.substring(5).trim(), executor);
    }

    @AfterAll
    static void stopStub() {
        // Ending the process closes the stream the drain thread reads, which ends that thread.
        stub.destroy();
        // shutdownNow stops the client's threads once no test uses it.
        executor.shutdownNow();
    }

    private static CreateProjectsRequestAdto project() {
        // callbacks lead nowhere: only the calls of the client are looked at
        String callbacks = "http://127.0.0.1:1/api/redaction/callback/";
        // A project for video-1 in group-1, with its callback URLs built from the one base.
        return new CreateProjectsRequestAdto("video-1", "callback-key", "Project 1", "admin", "group-1", callbacks + "authorized",
                callbacks + "refreshtoken", callbacks + "analysis", callbacks + "export", callbacks + "video/video-1", 20);
    }

    @Test
    void wrongApiKeyIsRefused() throws Exception {
        CompletableFuture<AsyncResult<String>> created = new CompletableFuture<>();
        // The right tenant but the wrong key; complete is passed as the callback, so the future
        // receives the AsyncResult.
        new CalipsaHttpServiceImpl(client, "tenant", "wrong-key").createProject(project(), created::complete);
        AsyncResult<String> result = created.get(30, TimeUnit.SECONDS);
        assertTrue(result.failed());
        // assertInstanceOf checks the cause's type and returns it cast, so its code can be read.
        assertEquals(401, assertInstanceOf(CalipsaAuthException.class, result.cause()).getCode());
    }

    @Test
    void createdProjectIsRead() throws Exception {
        CalipsaHttpServiceImpl service = new CalipsaHttpServiceImpl(client, "tenant", "key");
        CompletableFuture<AsyncResult<String>> created = new CompletableFuture<>();
        service.createProject(project(), created::complete);
        // The id the stub assigned; the read below must use it.
        String projectId = created.get(30, TimeUnit.SECONDS).result();

        CompletableFuture<AsyncResult<CalipsaProject>> read = new CompletableFuture<>();
        service.getProject(projectId, read::complete);
        CalipsaProject project = read.get(30, TimeUnit.SECONDS).result();
        // The read project must carry the same id, video and group it was created with.
        assertEquals(projectId, project.getProjectId());
        assertEquals("video-1", project.getVideoId());
        assertEquals("group-1", project.getProjectGroup());
    }
}
