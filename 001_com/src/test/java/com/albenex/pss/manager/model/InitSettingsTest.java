/*
 * Checks how InitSettings reads, updates and replaces the advanced settings file. Before each
 * test, user.home points at a JUnit temporary folder and OsUtil's cached config folder is cleared,
 * so getAppConfigFile resolves inside that folder. Afterwards the real home is restored and the
 * cache cleared again. Tests write the file directly, build InitSettings from it and check the
 * values through its getters.
 */
package com.albenex.pss.manager.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.util.OsUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The advanced settings file under a temporary home folder.
 */
class InitSettingsTest {

    @TempDir
    Path home;

    private String realHome;
    private File settingsFile;

    @BeforeEach
    void useTemporaryHome() throws Exception {
        // The real home is saved before being overwritten because the property is global to the
        // JVM, and leaving it changed would affect later tests.
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // Clearing the cache after changing user.home makes the next lookup use the temporary
        // folder instead of one cached earlier.
        OsUtil.clearCachedAppConfigDir();
        settingsFile = OsUtil.getAppConfigFile();
        // The folder above the settings file does not exist in a fresh temporary home, and
        // Files.writeString fails without it.
        Files.createDirectories(settingsFile.getParentFile().toPath());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", realHome);
        // Cleared again so the next lookup does not reuse the temporary folder.
        OsUtil.clearCachedAppConfigDir();
    }

    @Test
    void readsSetValuesAndDefaultsOtherwise() throws Exception {
        Files.writeString(settingsFile.toPath(), "export.runners=3\nimport.probeRunners=many\n"
                + "web.ssl.excludedProtocols= SSLv3 , ,TLSv1\ndatabase.type=neither\n");

        InitSettings settings = new InitSettings(false);

        assertEquals(3, settings.getExportRunnerCount());
        assertEquals(2, settings.getImportProbeTaskRunnerCount(), "unparsable value gives the default");
        assertEquals(50, settings.getDbMaxConnectionPoolConnections(), "absent key gives the default");
        // Each comma-separated protocol is trimmed and empty entries are dropped, so " SSLv3 ,
        // ,TLSv1" gives SSLv3 and TLSv1.
        assertEquals(List.of("SSLv3", "TLSv1"), settings.getWebserverExcludedSSLProtocols());
        assertEquals(DatabaseType.POSTGRES, settings.getDbType(), "unknown constant gives the default");
    }

    @Test
    void updateSettingsWritesTheFileBack() throws Exception {
        Files.writeString(settingsFile.toPath(), "# site settings\n\nexport.runners=3\ngrid.nodeType=WORKER\n");

        // Sets grid.worker.id to 12 and removes grid.nodeType. export.runners, which is left
        // alone, survives the rewrite, and the removed node type reads back as ISLAND.
        new InitSettings(false).updateSettings(Map.of("grid.worker.id", "12"), List.of("grid.nodeType"));

        InitSettings reread = new InitSettings(false);
        assertEquals(12L, reread.getGridWorkerId());
        assertEquals(3, reread.getExportRunnerCount());
        assertEquals(com.albenex.pss.manager.logic.grid.GridNodeType.ISLAND, reread.getGridNodeType());
    }

    @Test
    void writeNewPropsFileReplacesTheFile() throws Exception {
        Files.writeString(settingsFile.toPath(), "grid.worker.id=7\n");
        InitSettings settings = new InitSettings(false);

        // The same instance sees the new text, so grid.worker.id, no longer present, reads as
        // null.
        settings.writeNewPropsFile("export.runners=5\n");

        assertEquals("export.runners=5\n", settings.getPropsFileText());
        assertEquals(5, settings.getExportRunnerCount());
        assertNull(settings.getGridWorkerId());
    }
}
