/*
 * Runs the importer end to end against an in-process HttpServer on a free loopback port, and
 * afterwards inspects what that fake API recorded. The server keeps users in a TreeMap keyed by
 * id, seeded with admin and olduser before each test, and handle dispatches each request by path
 * and method. Login follows a fixed order: a Digest challenge on impersonate, then a session
 * cookie that every other call except public-status must carry. Most tests go through runMain,
 * which writes an XML config for this server and turns each exit of main into an exception so main
 * can run several times in one JVM.
 */
package com.albenex.pss.user.importer.tool;

import com.albenex.pss.user.importer.tool.util.SystemExit;
import com.albenex.pss.user.importer.tool.util.log.JunitConsoleHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the tool through its main method against a small loopback server that answers the calls of the server's
 * REST API, and checks the requests it receives.
 */
class UserImporterToolTest {

    /**
     * The key and secret written into the config, which validDigest checks the Digest response
     * against.
     */
    private static final String API_KEY = "uit-key";
    private static final String API_SECRET = "uit-secret";
    /**
     * Cookie set by the impersonate handler and required on later calls; the check is a substring
     * match on the Cookie header.
     */
    private static final String SESSION = "JSESSIONID=s1";
    /**
     * A CSV row putting bob in the officers group; a test passes an empty string instead to drop
     * bob from the input.
     */
    private static final String BOB = "u,bob,Bob,bob@example.com,officers\n";

    @TempDir
    Path dir;

    private HttpServer server;
    /**
     * Each entry is the method and path without the query, written on the server thread and read
     * by the test thread.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> auditEntries = Collections.synchronizedList(new ArrayList<>());
    /**
     * A TreeMap keyed by id, so GET /api/users lists users in id order; the synchronized wrapper
     * lets the server and test threads share it.
     */
    private final Map<Long, JsonObject> users = Collections.synchronizedMap(new TreeMap<>());
    /**
     * Next id to assign; it is read and advanced only inside the synchronized addUser.
     */
    private long nextId = 1;

    @BeforeEach
    void startServer() throws IOException {
        // admin is named by excludeData in the config, and olduser never appears in the CSV, so
        // both exercise the handling of users the input lacks.
        addUser("USER", "admin", true, "Administrator");
        addUser("USER", "olduser", true, "Officer");
        // Port 0 picks a free port, which runMain reads back for apiUrl, and the one context on
        // /api/ routes every API path to handle.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    @AfterEach
    void stopServer() {
        // A delay of 0 closes the server without waiting for exchanges still running.
        server.stop(0);
    }

    /**
     * Builds a user in the server's full JSON shape with a single role and stores it under the
     * next id. It is synchronized so two creations cannot take the same id. It returns the stored
     * object itself, so the POST handler's later field changes appear in the map.
     */
    private synchronized JsonObject addUser(String type, String name, boolean enabled, String role) {
        JsonObject user = new JsonObject();
        user.addProperty("id", nextId);
        user.addProperty("type", type);
        user.addProperty("username", name);
        // The server's user JSON carries enabled only when true.
        if (enabled) {
            user.addProperty("enabled", true);
        }
        JsonArray roles = new JsonArray();
        roles.add(role(role));
        user.add("roles", roles);
        // The server's full view always carries the relationship lists.
        for (String list : new String[]{"groups", "autoShareWithUsers", "createVideoSharesFor", "createIncidentSharesFor",
                "supervisedUsers", "wifiNetworks"}) {
            user.add(list, new JsonArray());
        }
        users.put(nextId++, user);
        return user;
    }

    private static JsonObject role(String name) {
        JsonObject role = new JsonObject();
        // Administrator gets id 1 and every other role name gets id 2, matching the two roles that
        // GET /api/roles returns.
        role.addProperty("id", "Administrator".equals(name) ? 1 : 2);
        role.addProperty("name", name);
        return role;
    }

    private static String md5(String text) throws IOException {
        try {
            // Signum 1 keeps the digest positive, and %032x pads it to 32 hex digits because
            // BigInteger drops leading zeros.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            // Wraps any failure, such as an unavailable MD5 algorithm, so callers only deal with
            // IOException.
            throw new IOException(e);
        }
    }

    /** True when the request carries a Digest Authorization made with the API key and secret. */
    private static boolean validDigest(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> p = new HashMap<>();
        // Skips the 7 characters of "Digest " and collects every key=value pair, taking the quoted
        // value when there is one and the bare value otherwise; realm="pss" gives pss and qop=auth
        // gives auth.
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header.substring(7));
        while (m.find()) {
            p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        // Recomputes the response for the qop=auth scheme. HA1 hashes username, realm and secret,
        // HA2 hashes method and uri, and the final hash joins HA1, nonce, nc, cnonce, qop and HA2.
        String ha1 = md5(p.get("username") + ":" + p.get("realm") + ":" + API_SECRET);
        String ha2 = md5(exchange.getRequestMethod() + ":" + p.get("uri"));
        String expected = md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
        // Both the username and the recomputed response must match.
        return API_KEY.equals(p.get("username")) && expected.equals(p.get("response"));
    }

    /**
     * Routes one request. public-status and impersonate are answered before the session check so
     * the tool can log in, and every other path gets 401 without the SESSION cookie.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Recorded before any check, so requests answered with 401 are listed too.
        requests.add(method + " " + path);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (path.equals("/api/server/public-status")) {
            respond(exchange, 200, "{}");
        } else if (path.equals("/api/account/auth/impersonate")) {
            if (!validDigest(exchange)) {
                // A request without a valid Digest gets this challenge, and the tool's retry must
                // hash with this nonce and qop.
                exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"pss\", qop=\"auth\", nonce=\"n0nce\"");
                respond(exchange, 401, "");
            } else {
                // The cookie the tool has to send back on every later call.
                exchange.getResponseHeaders().add("Set-Cookie", SESSION + "; Path=/; HttpOnly; SameSite=Lax");
                respond(exchange, 200, "{\"success\":true}");
            }
        } else if (cookie == null || !cookie.contains(SESSION)) {
            respond(exchange, 401, "");
        } else if (path.equals("/api/auditlogs") && method.equals("POST")) {
            // The body is a JSON array, and each element is kept so tests can read the first audit
            // entry.
            JsonParser.parseString(body).getAsJsonArray().forEach(e -> auditEntries.add(e.getAsJsonObject()));
            // A null body makes respond send 204 with no content.
            respond(exchange, 204, null);
        } else if (path.equals("/api/roles")) {
            JsonArray roles = new JsonArray();
            roles.add(role("Administrator"));
            roles.add(role("Officer"));
            respond(exchange, 200, roles.toString());
        } else if (path.equals("/api/users") && method.equals("GET")) {
            // The tool has to ask for Wi-Fi passwords when it lists users.
            assertTrue(query.contains("includeWifiPassword=true"));
            JsonArray list = new JsonArray();
            synchronized (users) {
                // A user is listed when the query contains type= followed by its type, so a query
                // asking for both USER and GROUP returns both kinds.
                users.values().stream().filter(u -> query.contains("type=" + u.get("type").getAsString())).forEach(list::add);
            }
            respond(exchange, 200, list.toString());
        } else if (path.equals("/api/users") && method.equals("POST")) {
            JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
            // A new entry starts enabled with the Officer role, then takes displayName, email and
            // roles from the request, so the stored roles are the ones the tool sent.
            JsonObject created = addUser(sent.get("type").getAsString(), sent.get("username").getAsString(), true, "Officer");
            for (String field : new String[]{"displayName", "email", "roles"}) {
                created.add(field, sent.get(field));
            }
            respond(exchange, 200, created.toString());
        } else if (path.startsWith("/api/users/") && method.equals("PUT")) {
            JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
            // A PUT replaces the stored user with the sent body as is. substring(11) strips
            // "/api/users/" to leave the id, so /api/users/3 gives 3.
            users.put(Long.parseLong(path.substring(11)), sent);
            respond(exchange, 200, body);
        } else if (path.startsWith("/api/users/") && method.equals("DELETE")) {
            // Removes by id and answers 204 with no body.
            users.remove(Long.parseLong(path.substring(11)));
            respond(exchange, 204, null);
        } else {
            respond(exchange, 404, "");
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        // For a null body, a length of -1 tells HttpServer there is no response body, while an
        // empty string is sent with length 0.
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        // Closing the response stream finishes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Returns the first stored user or group with this username, or null when there is none. The
     * map lock is held because iterating a synchronized map's view needs it.
     */
    private JsonObject user(String name) {
        synchronized (users) {
            return users.values().stream().filter(u -> name.equals(u.get("username").getAsString())).findFirst().orElse(null);
        }
    }

    /** Runs the tool's main with a config for the loopback server and returns its exit code. */
    private int runTool(boolean dryRun, String handleMissingData, String bobRow, String... options) throws IOException {
        // The rows are the officers group, alice in it, the given bob row, and carol, whose e-mail
        // is not an address.
        Path csv = TestSupport.write(dir.resolve("people.csv"), "Type,User Name,Display Name,Email,Member Of\n"
                + "g,officers,Officers,,\n"
                + "u,alice,Alice,alice@example.com,officers\n"
                + bobRow
                + "u,carol,Carol,not-an-email,\n");
        return runMain(dryRun, handleMissingData, TestSupport.files(csv, "enabled=true"), options);
    }

    /** Runs the tool's main with a config for the loopback server and the given data source settings. */
    private int runMain(boolean dryRun, String handleMissingData, String source, String... options) throws IOException {
        // apiUrl uses the port the server actually bound, and the logs go under the temp
        // directory, where the import test reads the .log file.
        Path config = TestSupport.write(dir.resolve("config.xml"), "<appsettings>"
                + "<apiUrl>http://127.0.0.1:" + server.getAddress().getPort() + "</apiUrl>"
                + "<digestAuthEnabled>true</digestAuthEnabled><apiKey>" + API_KEY + "</apiKey><apiSecret>" + API_SECRET + "</apiSecret>"
                + "<maxErrorsAllowed>1</maxErrorsAllowed><timeoutSecs>10</timeoutSecs><maxUserProcessThreads>2</maxUserProcessThreads>"
                + "<handleMissingData>" + handleMissingData + "</handleMissingData><excludeData>admin</excludeData>"
                + "<dryRunMode>" + dryRun + "</dryRunMode><noDryRunApplyPrompt>true</noDryRunApplyPrompt>"
                + "<logPath>" + dir.resolve("logs") + "</logPath>"
                + source + "</appsettings>");
        List<String> args = new ArrayList<>(List.of(options));
        // The config path goes last, after options such as --stats or --export.
        args.add(config.toString());
        // The first exit ends the run; main's own error handling exits again after it.
        List<Integer> exits = new ArrayList<>();
        // Replaces the exit so main cannot end the test JVM: the status is recorded and an
        // exception unwinds main.
        SystemExit.setHandler(status -> {
            exits.add(status);
            throw new TestSupport.ExitCalled(status);
        });
        assertThrows(TestSupport.ExitCalled.class, () -> UserImporterTool.main(args.toArray(new String[0])));
        // The first status recorded is the run's result.
        return exits.get(0);
    }

    @Test
    void consoleLogStillReachesTheErrorStreamAfterATestSwappedIt() {
        PrintStream original = System.err;
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        PrintStream keptStream = new PrintStream(kept, true);
        try {
            System.setErr(keptStream);
            JunitConsoleHandler handler = new JunitConsoleHandler();
            // A harness captures the error stream for one record, then puts the earlier stream back.
            System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
            handler.publish(new LogRecord(Level.INFO, "captured"));
            System.setErr(keptStream);
            handler.publish(new LogRecord(Level.INFO, "after restore"));
            // checkError flushes the stream and returns false only if no write to it has failed.
            assertFalse(keptStream.checkError());
            assertTrue(kept.toString().contains("after restore"));
        } finally {
            System.setErr(original);
        }
    }

    @Test
    void importsUsersAndGroupAndDisablesMissingUser() throws IOException {
        // The bad e-mail row is excluded and counted, so the run ends with code 1 (partial success).
        assertEquals(1, runTool(false, "disable", BOB, "--stats"));

        // The tool logged in through the Digest handshake and sent audit entries, the first of
        // type MIDDLEWARE_EVENT with a client field.
        assertTrue(requests.contains("POST /api/account/auth/impersonate"));
        assertEquals("MIDDLEWARE_EVENT", auditEntries.get(0).get("eventType").getAsString());
        assertTrue(auditEntries.get(0).has("client"));
        JsonObject officers = user("officers");
        assertEquals("GROUP", officers.get("type").getAsString());
        JsonObject alice = user("alice");
        assertEquals("alice@example.com", alice.get("email").getAsString());
        assertEquals("officers", alice.getAsJsonArray("groups").get(0).getAsJsonObject().get("name").getAsString());
        // alice's group reference carries the id the server assigned to the created officers
        // group, so the tool used the id returned when the group was created.
        assertEquals(officers.get("id").getAsLong(), alice.getAsJsonArray("groups").get(0).getAsJsonObject().get("id").getAsLong());
        assertEquals("officers", user("bob").getAsJsonArray("groups").get(0).getAsJsonObject().get("name").getAsString());
        // carol was never created on the server.
        assertEquals(null, user("carol"));
        // olduser, absent from the CSV, was disabled in disable mode, while admin, also absent but
        // named by excludeData, stays enabled.
        assertFalse(user("olduser").get("enabled").getAsBoolean());
        assertTrue(user("admin").get("enabled").getAsBoolean());
        // The stats line is read from the first .log file found in the log directory.
        String log = Files.readString(Files.list(dir.resolve("logs")).filter(f -> f.toString().endsWith(".log")).findFirst().orElseThrow());
        assertTrue(log.contains("Stats::3::0::0::"), log);

        // A second run without bob deletes him, as handleMissingData says; nothing else changes.
        assertEquals(1, runTool(false, "delete", "", "--stats"));
        // bob was deleted in this run; olduser, absent from the CSV both times, is gone as well,
        // and alice is still enabled.
        assertEquals(null, user("bob"));
        assertEquals(null, user("olduser"));
        assertTrue(user("alice").get("enabled").getAsBoolean());
    }

    @Test
    void importsMembersOfDirectoryGroup() throws Exception {
        // A plain LDAP directory without a schema, so the group and person object classes and the
        // member attribute need no definitions.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=reader", "secret");
        config.setSchema(null);
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: cn=officers,dc=example,dc=com", "objectClass: group", "cn: officers",
                "member: uid=alice,dc=example,dc=com", "member: uid=bob,dc=example,dc=com");
        ldap.add("dn: uid=alice,dc=example,dc=com", "objectClass: person", "uid: alice", "cn: Alice");
        ldap.add("dn: uid=bob,dc=example,dc=com", "objectClass: person", "uid: bob", "cn: Bob");
        // startListening binds a free port, which the config receives as domainUrl.
        ldap.startListening();
        try {
            // The group's members are read from its member attribute, which holds their DNs.
            runMain(false, "disable", "<advancedMappingMode>true</advancedMappingMode>"
                    + "<localActiveDirectory><domainUrl>ldap://127.0.0.1:" + ldap.getListenPort() + "</domainUrl>"
                    + "<authenticationType>simple</authenticationType><principal>cn=reader</principal><secret>secret</secret>"
                    + "</localActiveDirectory><databaseMapping><tableMappings>"
                    + "<tableMapping name=\"directory\" fromLocalActiveDirectory=\"true\"><activeDirectoryMapping>"
                    + "<searchBase>dc=example,dc=com</searchBase>"
                    + "<groupSearchOption filter=\"objectClass=group\" attributes=\"*,member\" primaryKey=\"cn\"/>"
                    + "<userSearchOption filter=\"objectClass=person\" attributes=\"uid,cn\" primaryKey=\"uid\"/>"
                    + "</activeDirectoryMapping></tableMapping></tableMappings><selectQueries>"
                    + "<selectQuery importInto=\"users\">SELECT `uid` AS username, `cn` AS displayname FROM `ad_users`</selectQuery>"
                    + "<selectQuery importInto=\"groups\">SELECT `cn` AS groupname FROM `ad_groups`</selectQuery>"
                    + "<selectQuery importInto=\"relationships\">SELECT member_id AS userorgroup1, 'member of' AS relationship,"
                    + " group_id AS userorgroup2 FROM `ad_members`</selectQuery></selectQueries></databaseMapping>");
        } finally {
            // Shut down in finally, so the listener closes even if the run throws.
            ldap.shutDown(true);
        }

        // Only the imported users are checked, not the exit code: alice was linked to officers
        // from the group's member values, and bob's displayName came from cn.
        assertEquals("officers", user("alice").getAsJsonArray("groups").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Bob", user("bob").get("displayName").getAsString());
    }

    @Test
    void dryRunChangesNothing() throws IOException {
        // A dry run ends with the same code as a real run of this input.
        assertEquals(1, runTool(true, "disable", BOB));

        // The tool only read: users were listed, nothing was created and nothing was updated.
        assertTrue(requests.contains("GET /api/users"));
        assertFalse(requests.contains("POST /api/users"));
        assertTrue(requests.stream().noneMatch(r -> r.startsWith("PUT ")));
    }

    @Test
    void exportsServerUsersToCsv() throws IOException {
        // dave is stored without an enabled field, which is how the server's JSON shows a disabled
        // user.
        addUser("USER", "dave", false, "Officer");
        Path export = dir.resolve("export.csv");
        // --export single,<path> writes the server's users to that file, and this run exits with
        // 0.
        assertEquals(0, runTool(false, "disable", BOB, "--export", "single," + export));

        String csv = Files.readString(export);
        // admin is exported even though excludeData names it.
        assertTrue(csv.contains("admin") && csv.contains("olduser"), csv);
        // a disabled user exports as disabled, so that re-importing the export keeps him so
        assertTrue(csv.contains("\"USER\",\"dave\",,\"false\","), csv);
    }
}
