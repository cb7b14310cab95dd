/*
 * Drives the API-key tool end to end. The test empties and seeds the database, writes a settings
 * file that points at it under a temporary home, then launches the tool in a child JVM with that
 * home and asserts on its exit code and combined output. The two public static helpers are also
 * used by other tool tests, such as ChargeLogImportTest, which pass their own home folder and seed
 * data.
 */
package com.albenex.pss.manager.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.hibernate.HibernateThreadContext.ThreadContextMode;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ManageApiKeys as an administrator runs it, in a JVM of its own, against the test PostgreSQL
 * database that the test empties first (PSS_TEST_DB_* as in PssDatabaseTest); the tool finds the
 * database through the settings file in its home folder.
 */
public class ManageApiKeysTest {

    @TempDir
    static Path home;

    private static String env(String name, String defaultValue) {
        return System.getenv().getOrDefault(name, defaultValue);
    }

    @BeforeAll
    static void createSchemaAndSettings() throws Exception {
        createSchemaAndSettings(home, ctxt -> {});
    }

    /**
     * Empties the test database, creates the schema, stores what data adds and points the tools run with
     * this home at it; gives the database's URL.
     */
    public static String createSchemaAndSettings(Path home, Consumer<PssHibernateThreadContext> data) throws Exception {
        // The defaults point at a local PostgreSQL on its standard port, with a test database and
        // user of the same name.
        String host = env("PSS_TEST_DB_HOST", "localhost");
        String port = env("PSS_TEST_DB_PORT", "5432");
        String name = env("PSS_TEST_DB_NAME", "pss_test");
        String user = env("PSS_TEST_DB_USER", "pss_test");
        String password = env("PSS_TEST_DB_PASSWORD", "pss_test");

        // The credentials go into the URL's query string, so this one URL serves the direct
        // connection, PssDatabase.setup and the tools' settings file.
        String url = String.format("jdbc:postgresql://%s:%s/%s?user=%s&password=%s", host, port, name, user, password);
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            // Dropping the schema with CASCADE removes every table, so each call starts from an
            // empty database; the public schema must already exist, because the statement has no
            // IF EXISTS.
            statement.execute("DROP SCHEMA public CASCADE");
            statement.execute("CREATE SCHEMA public");
        }

        DatabaseType.setDatabaseType(DatabaseType.POSTGRES);
        PssDatabase db = PssDatabase.setup(host, port, name, user, password, url, false, 5, 60);
        try {
            db.createOrUpgradeSchema(db.getUpgradeRequirements(false, true));
            // What the server's first start adds to a new schema, and the tools rely on.
            try (PssHibernateThreadContext ctxt = new PssHibernateThreadContext(db, ThreadContextMode.REGULAR, false)) {
                // Pushed before the seeding calls below, all of which go through this context; the
                // one commit comes after them.
                db.hibernateContext.pushContext(ctxt);
                ctxt.db.basestation.createLocalBasestation();
                ctxt.db.auditLocation.createLocalLocation();
                ctxt.db.auditUsers.initialiseBuiltInAuditUsers();
                // The caller's data runs after the built-in rows exist and before the single
                // commit, so it can refer to them and is committed with them.
                data.accept(ctxt);
                ctxt.commit();
            }
        } finally {
            // In finally, so the database is shut down even when schema creation or seeding
            // throws.
            db.shutdown();
        }

        // The tools find their settings at this fixed path under user.home, and run sets user.home
        // to this same folder.
        Path settings = home.resolve("VideoManager/.pss");
        Files.createDirectories(settings.getParent());
        // Only the connection string is written; the trailing line separator ends that single
        // property line.
        Files.writeString(settings, "database.jdbcConnectionString=" + url + System.lineSeparator());
        return url;
    }

    /**
     * Shorthand for the tests in this class: it uses the shared home and runs the ManageApiKeys
     * tool.
     */
    private static String run(int expectedExitCode, String... args) throws IOException, InterruptedException {
        return run(home, ManageApiKeys.class, expectedExitCode, args);
    }

    /** Runs a database tool's main in a JVM of its own with this home and gives its output. */
    public static String run(Path home, Class<?> tool, int expectedExitCode, String... args) throws IOException, InterruptedException {
        // The child uses the same java executable and class path as the test JVM, so it can load
        // the tool and its dependencies. The user.home setting points it at the prepared home, and
        // --add-opens opens java.time to reflection from class-path code.
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + home, "--add-opens", "java.base/java.time=ALL-UNNAMED",
                tool.getName()));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets one stream hold both the normal output and any stack
        // trace.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never blocks on a full pipe while the
        // test waits for it to exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is the failure message, so a wrong exit code shows what the tool printed.
        assertEquals(expectedExitCode, process.waitFor(), output);
        return output;
    }

    @Test
    void addedKeyIsListed() throws Exception {
        // Only a description and a role are given, so the tool generates the key and secret and
        // prints both.
        String added = run(0, "add", "test uploader", "video_poller");
        // Captures the generated key: the whole run of non-space characters after "Key: ".
        Matcher key = Pattern.compile("Key: (\\S+)").matcher(added);
        assertTrue(key.find(), added);
        assertTrue(added.contains("Secret: "), added);

        String listed = run(0, "list");
        // The role is passed in lower case but must be listed as VIDEO_POLLER, on the key's own
        // line, and that line must end with the description.
        assertTrue(listed.lines().anyMatch(l -> l.contains(key.group(1)) && l.contains("VIDEO_POLLER") && l.endsWith("test uploader")), listed);
    }

    @Test
    void deletedKeyIsNoLongerListed() throws Exception {
        // The key and secret are passed explicitly, so that both the delete and the later check
        // can name the key.
        run(0, "add", "to delete", "video_poller", "fixed-key-1", "secret-1");
        assertTrue(run(0, "delete", "fixed-key-1").contains("Deleting key: fixed-key-1"));

        // Checks the whole listing, so the key must not appear on any line, in any column.
        assertFalse(run(0, "list").contains("fixed-key-1"));
    }
}
