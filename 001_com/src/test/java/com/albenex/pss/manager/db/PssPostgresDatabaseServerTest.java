/*
 * Runs the managed PostgreSQL server twice on one data folder under a temporary home. The first
 * run must create the cluster and the second must reuse it, and each run must accept a JDBC login
 * with the stored password. The server is stopped in a finally block after each run. Before each
 * test, user.home points at the JUnit folder and OsUtil's cached config folder is cleared, so the
 * settings file the test writes is the one found; both are put back afterwards. A second test
 * checks how a version string before 10 is cut to its major version.
 */
package com.albenex.pss.manager.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.util.OsUtil;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The managed PostgreSQL server in a temporary data folder, with the binaries of the installed
 * PostgreSQL (PSS_TEST_PG_BIN, else the newest /usr/lib/postgresql/N/bin) and port PSS_TEST_PG_PORT
 * (25432, below the ephemeral ports that outgoing connections take). PostgreSQL refuses to run as
 * root, so as root the server runs as the user postgres.
 */
class PssPostgresDatabaseServerTest {

    @TempDir
    Path home;

    /**
     * The user.home in force before the test, which restoreHome puts back.
     */
    private String realHome;

    @BeforeEach
    void useTemporaryHome() {
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // Cleared after the property changes, so the config folder is looked up again under the
        // temporary home and not taken from an earlier lookup.
        OsUtil.clearCachedAppConfigDir();
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", realHome);
        // Cleared again so later tests do not keep a config folder inside the deleted temporary
        // home.
        OsUtil.clearCachedAppConfigDir();
    }

    @Test
    void createsStartsStopsAndRestartsTheCluster() throws Exception {
        String port = System.getenv().getOrDefault("PSS_TEST_PG_PORT", "25432");
        File dataDir = home.resolve("data").toFile();
        Files.createDirectories(dataDir.toPath());
        // Root is told by the JVM's user.name; only then does the server run as the postgres user.
        boolean root = "root".equals(System.getProperty("user.name"));
        if (root) {
            // The home is made readable and traversable by others, so the postgres user can reach
            // the data folder under it; the data folder itself is handed to postgres.
            Files.setPosixFilePermissions(home, PosixFilePermissions.fromString("rwxr-xr-x"));
            Files.setOwner(dataDir.toPath(), FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName("postgres"));
        }
        File settingsFile = OsUtil.getAppConfigFile();
        Files.createDirectories(settingsFile.getParentFile().toPath());
        // Names the data folder, the port and the binaries. As root, a command prefix is added
        // that runs the server commands through runuser as postgres. Every entry ends in a
        // newline, so the optional last entry can be appended or left off.
        Files.writeString(settingsFile.toPath(), "infrastructure.dir=" + dataDir + "\ndatabase.port=" + port
                + "\ndatabase.pgsql.binDir=" + pgBinDir() + "\n" + (root ? "database.pgsql.commandPrefix=runuser -u postgres --\n" : ""));
        InitSettings settings = new InitSettings(false);
        File dbDir = new File(dataDir, "pgsql");

        // Both servers get the same settings and pgsql folder, so the second run finds the cluster
        // that the first one created.
        PssPostgresDatabaseServer server = new PssPostgresDatabaseServer(null, settings, dbDir);
        server.initialise(null);
        try {
            assertTrue(server.isNewlyInstalled());
            assertConnects(port, settings);
        } finally {
            // Stopped in finally, so a failed assertion does not leave a server holding the port
            // when the second run starts.
            server.stopServer();
        }

        PssPostgresDatabaseServer again = new PssPostgresDatabaseServer(null, settings, dbDir);
        again.initialise(null);
        try {
            // On the same folder the server is not newly installed, and the password stored by the
            // first run must still log in.
            assertFalse(again.isNewlyInstalled());
            assertConnects(port, settings);
        } finally {
            again.stopServer();
        }
    }

    @Test
    void aVersionBefore10IsNamedByItsFirstTwoNumbers() {
        // as PG_VERSION names an old cluster that the start checks for an upgrade
        assertEquals("8.3", PssPostgresDatabaseServer.parseMajorVersion("postgres (PostgreSQL) 8.3.23"));
    }

    /**
     * Logs in to the server's database as its user, with the password PasswordFileHelper gives for
     * these settings, and requires a valid connection within 5 seconds. Try-with-resources closes
     * it before the server is stopped.
     */
    private static void assertConnects(String port, InitSettings settings) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:" + port + "/" + PssPostgresDatabaseServer.DB_NAME,
                PssPostgresDatabaseServer.DB_USER, PasswordFileHelper.getPassword(settings))) {
            assertTrue(c.isValid(5));
        }
    }

    /**
     * Returns PSS_TEST_PG_BIN when it is set. Otherwise it returns the bin folder of the version
     * folder under /usr/lib/postgresql that compares highest, and throws when there is none.
     */
    private static String pgBinDir() {
        String configured = System.getenv("PSS_TEST_PG_BIN");
        if (configured != null)
            return configured;
        // listFiles gives null when the folder is absent, and that is treated as no installed
        // versions.
        File[] versions = new File("/usr/lib/postgresql").listFiles();
        return Arrays.stream(versions == null ? new File[0] : versions)
                .max(Comparator.comparingInt(f -> Integer.parseInt(f.getName().replaceAll("\\D", "0"))))
                .map(f -> new File(f, "bin").getPath())
                .orElseThrow(() -> new IllegalStateException("No PostgreSQL installed; set PSS_TEST_PG_BIN"));
    }
}
