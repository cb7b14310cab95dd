/*
 * Starts the proxy App as a separate JVM and exercises it over real sockets. HTTPS on the inbound
 * port is forwarded to a plain HTTP backend, and plain HTTP on the proxy port to an HTTPS backend.
 * The tests also check how redirect Location headers are rewritten and which exit codes a missing
 * or unreadable keystore gives. makeKeystore runs once and creates a self-signed PKCS12 key for
 * 127.0.0.1. That key serves as the proxy's server key, the HTTPS backend's key and the trust
 * store on every side. startProxy passes the keystore in the child's environment, and retry waits
 * out the moment before the child's ports accept connections.
 */
package com.albenex.fips;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the proxy as its own process, as the server starts it, with the keystore in its environment. */
class AppTest {

    /**
     * Protects both the store and the key, and is also handed to the child, Base64-encoded, as
     * fips-password.
     */
    private static final String PASSWORD = "changeit";
    /**
     * Static, so every test uses the same keystore; JUnit deletes the directory after the class.
     */
    @TempDir
    static Path dir;
    private static File keystore;
    private static SSLContext tls;

    @BeforeAll
    static void makeKeystore() throws Exception {
        keystore = dir.resolve("proxy.p12").toFile();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "proxy", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        // The store is read only after keytool has exited with status 0.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(ks, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // The same store serves as trust material, so its one self-signed certificate is trusted
        // by the test clients and the HTTPS backend setup.
        tmf.init(ks);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    }

    @Test
    void proxiesInboundHttpsToHttpAndOutboundHttpToHttps() throws Exception {
        HttpServer plainBackend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plainBackend.createContext("/", exchange -> reply(exchange, "plain " + exchange.getRequestURI()));
        plainBackend.start();
        HttpsServer tlsBackend = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsBackend.setHttpsConfigurator(new HttpsConfigurator(tls));
        tlsBackend.createContext("/", exchange -> reply(exchange, "tls " + exchange.getRequestURI()));
        tlsBackend.start();
        // Each port is probed and released, then handed to the proxy to bind.
        int inboundPort = freePort();
        int outboundPort = freePort();
        // Going by the calls below, -p is the port used as an HTTP proxy, -sh and -sp the HTTPS
        // address the client calls, and -it the host:port of the plain backend behind it.
        Process proxy = startProxy(keystoreEnv(Files.readAllBytes(keystore.toPath())),
                "-p", String.valueOf(outboundPort),
                "-sh", "127.0.0.1", "-sp", String.valueOf(inboundPort), "-it", "127.0.0.1:" + plainBackend.getAddress().getPort());
        try {
            HttpClient httpsClient = HttpClient.newBuilder().sslContext(tls).build();
            String inbound = retry(() -> httpsClient.send(HttpRequest.newBuilder(
                    URI.create("https://127.0.0.1:" + inboundPort + "/api/server?x=1")).build(),
                    HttpResponse.BodyHandlers.ofString()).body());
            // Path and query arrive unchanged at the plain backend.
            assertEquals("plain /api/server?x=1", inbound);

            // The client speaks plain HTTP to the proxy port. "tls /upload" shows the request was
            // served by the HTTPS backend, whose certificate the child trusts through the
            // trustStore properties set in startProxy.
            HttpClient viaProxy = HttpClient.newBuilder()
                    .proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", outboundPort))).build();
            String outbound = retry(() -> viaProxy.send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + tlsBackend.getAddress().getPort() + "/upload")).build(),
                    HttpResponse.BodyHandlers.ofString()).body());
            assertEquals("tls /upload", outbound);

            // Closing the child's standard input is the shutdown signal; it must then exit within
            // 30 seconds with status 0.
            proxy.getOutputStream().close();
            assertTrue(proxy.waitFor(30, TimeUnit.SECONDS), "exits when its standard input closes");
            assertEquals(0, proxy.exitValue());
        } finally {
            // Also runs when an assertion fails first, so no proxy process is left behind; it has
            // no effect on a process that has already exited.
            proxy.destroyForcibly();
            plainBackend.stop(0);
            tlsBackend.stop(0);
        }
    }

    @Test
    void redirectOnlyToTheTargetComesBackThroughTheProxy() throws Exception {
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String target = "http://127.0.0.1:" + backend.getAddress().getPort();
        // /login redirects to an outside host carrying the target only inside its query; every
        // other path redirects to the target itself.
        backend.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", exchange.getRequestURI().getPath().equals("/login")
                    ? "http://sso.example/login?next=" + target + "/app" : target + "/app?x=1");
            // Length -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        backend.start();
        int inboundPort = freePort();
        Process proxy = startProxy(keystoreEnv(Files.readAllBytes(keystore.toPath())),
                "-sh", "127.0.0.1", "-sp", String.valueOf(inboundPort), "-it", target.substring("http://".length()));
        try {
            HttpClient client = HttpClient.newBuilder().sslContext(tls).build();
            String viaProxy = "https://127.0.0.1:" + inboundPort;
            assertEquals(viaProxy + "/app?x=1", retry(() -> client.send(HttpRequest.newBuilder(URI.create(viaProxy + "/")).build(),
                    HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElse(null)));
            // A Location on another host comes back untouched, even though the target URL appears
            // in its query.
            assertEquals("http://sso.example/login?next=" + target + "/app", retry(() -> client.send(
                    HttpRequest.newBuilder(URI.create(viaProxy + "/login")).build(),
                    HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElse(null)));
        } finally {
            proxy.destroyForcibly();
            backend.stop(0);
        }
    }

    @Test
    void missingOrBadKeystoreGivesItsExitCode() throws Exception {
        String port = String.valueOf(freePort());
        // No environment entries, so no keystore at all; the expected code is BAD_CONFIG.
        Process missing = startProxy(new String[0], "-sp", port, "-it", "127.0.0.1:1");
        assertTrue(missing.waitFor(60, TimeUnit.SECONDS));
        assertEquals(StartResult.BAD_CONFIG.exitCode, missing.exitValue());

        // The port can be reused because the first child has exited; bytes that do not form a
        // keystore must give SSL_CONFIG_ERROR instead.
        Process bad = startProxy(keystoreEnv("not a keystore".getBytes(StandardCharsets.UTF_8)),
                "-sp", port, "-it", "127.0.0.1:1");
        assertTrue(bad.waitFor(60, TimeUnit.SECONDS));
        assertEquals(StartResult.SSL_CONFIG_ERROR.exitCode, bad.exitValue());
    }

    private static String[] keystoreEnv(byte[] keystoreBytes) {
        Base64.Encoder b64 = Base64.getEncoder();
        // Both values are Base64 text, so the keystore bytes travel safely in an environment
        // variable.
        return new String[]{"fips-keystore=" + b64.encodeToString(keystoreBytes),
                "fips-password=" + b64.encodeToString(PASSWORD.getBytes(StandardCharsets.UTF_8))};
    }

    private static Process startProxy(String[] env, String... args) throws Exception {
        // The child JVM uses the test's own java.home and class path. The trustStore properties
        // make its outbound TLS trust the test certificate.
        List<String> cmd = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djavax.net.ssl.trustStore=" + keystore, "-Djavax.net.ssl.trustStorePassword=" + PASSWORD,
                "-Djavax.net.ssl.trustStoreType=PKCS12",
                "-cp", System.getProperty("java.class.path"), App.class.getName()));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT);
        // Drops any inherited variable whose name contains "fips-", so the child sees only what
        // env supplies; the missing-keystore case depends on this.
        pb.environment().keySet().removeIf(k -> k.contains("fips-"));
        for (String e : env) {
            // Limit 2 keeps Base64 padding such as a trailing "=" in the value instead of
            // splitting on it.
            String[] kv = e.split("=", 2);
            pb.environment().put(kv[0], kv[1]);
        }
        return pb.start();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A fixed length equal to the body bytes lets the client read exactly this body.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static int freePort() throws Exception {
        // Port 0 makes the system choose a free port; closing the socket frees it again for the
        // proxy.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Unlike Supplier, get may throw checked exceptions such as IOException from HttpClient.send.
     */
    private interface Call {
        String get() throws Exception;
    }

    /** The proxy takes a moment to bind its ports. */
    private static String retry(Call call) throws Exception {
        Exception last = null;
        // Up to 60 tries 500 ms apart, about 30 seconds. Only ConnectException is retried; any
        // other exception fails the test at once.
        for (int i = 0; i < 60; i++) {
            try {
                return call.get();
            } catch (java.net.ConnectException e) {
                last = e;
                Thread.sleep(Duration.ofMillis(500).toMillis());
            }
        }
        // After 60 refused connections, the last ConnectException is rethrown.
        throw last;
    }
}
