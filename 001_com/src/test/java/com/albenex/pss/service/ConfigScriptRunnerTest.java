/*
 * Runs JavaScript files through ConfigScriptRunner against an HttpServer on a loopback port that
 * serves /api/groups. The server answers 401 with {} unless the request carries the admin cookie;
 * authorised GETs list two groups and other methods get their own request body back as JSON. A
 * dynamic proxy implements PssServerRemote with just the base URI and the cookie. run writes each
 * script to script.js in the temporary folder and returns the runner's exit code.
 */
package com.albenex.pss.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs scripts that use the utilities library against a small REST endpoint standing in for the
 * server's API; the admin cookie comes from the service object, as manage-service gets it.
 */
class ConfigScriptRunnerTest {

    private static final String COOKIE = "JSESSIONID=admin-session";

    @TempDir
    Path dir;

    private HttpServer api;
    private PssServerRemote serverRemote;

    @BeforeEach
    void startApi() throws IOException {
        // Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system
        // default.
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/api/groups", exchange -> {
            // The body is read on every request before replying, so POSTs can be echoed back.
            byte[] request = exchange.getRequestBody().readAllBytes();
            boolean authorised = COOKIE.equals(exchange.getRequestHeaders().getFirst("Cookie"));
            // Unauthorised requests get {} with 401, an authorised GET gets the two groups, and
            // any other authorised method gets the request body as sent.
            String body = !authorised ? "{}"
                    : exchange.getRequestMethod().equals("GET") ? "[{\"name\":\"north\"},{\"name\":\"south\"}]"
                    : new String(request, StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(authorised ? 200 : 401, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        api.start();
        String uri = "http://127.0.0.1:" + api.getAddress().getPort() + "/";
        // Only getMainWebUriStr and createAdminCookie are answered; any other method throws
        // UnsupportedOperationException.
        serverRemote = (PssServerRemote) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { PssServerRemote.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMainWebUriStr":
                        return uri;
                    case "createAdminCookie":
                        return COOKIE;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @AfterEach
    void stopApi() {
        api.stop(0);
    }

    private int run(String script, String... args) throws IOException {
        File file = dir.resolve("script.js").toFile();
        Files.writeString(file.toPath(), script);
        // Each call overwrites script.js and then runs it with the args as given.
        return new ConfigScriptRunner(file, serverRemote, args).run();
    }

    @Test
    void scriptUsingTheUtilitiesLibraryReturnsItsExitCode() throws IOException {
        Files.writeString(dir.resolve("group.json"), "{\"name\":\"east\"}");
        String script = "loadScript('Util');\n"
                + "var files = Util.listFiles(null, '*.json');\n"
                + "var created = Util.post('/api/groups', Util.readJson(files[0]));\n"
                + "Util.check(created.name == 'east', 'not created: ' + JSON.stringify(created));\n"
                + "(Util.get('/api/groups').length + parseInt(Util.arg('extra', '0'))) | 0;\n";

        // The POST echo returns name east, so the check passes; the GET lists 2 groups and extra=3
        // adds 3, and | 0 makes the sum an integer, so 2 + 3 = 5.
        assertEquals(5, run(script, "extra=3"));
    }

    @Test
    void failedCheckOrRequestEndsTheScriptWithExitCode1() throws IOException {
        // mode=live is not dry, so Util.check fails and the exit code is 1 rather than the
        // script's 0.
        assertEquals(1, run("loadScript('Util'); Util.check(Util.args().mode == 'dry', 'wrong mode'); 0;", "mode=live"));

        // With the context removed the server has no handler for the path, so the GET fails and
        // the run ends with 1.
        api.removeContext("/api/groups");
        assertEquals(1, run("loadScript('Util'); Util.get('/api/groups'); 0;"));
    }
}
