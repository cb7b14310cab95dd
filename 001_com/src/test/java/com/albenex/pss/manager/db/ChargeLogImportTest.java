package com.albenex.pss.manager.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ChargeLogImport in a JVM of its own on the test database, as ManageApiKeysTest runs its tool. */
class ChargeLogImportTest {

    @TempDir
    Path home;

    /** A folder named after a device that the database lacks: the device is made and its 14- and 15-column rows kept. */
    @Test
    void importsTheLogsOfANewDevice() throws Exception {
        String url = ManageApiKeysTest.createSchemaAndSettings(home, ctxt -> {});
        Path dir = Files.createDirectories(home.resolve("dev0011223344aa"));
        Files.writeString(dir.resolve("pwr-20231114.log"), "ppd,1700000000,1700000000,startup,battery,none,95,750,21.5,0,-1,100,10,20\n"
            + "ppd,1700000600,1700000600,idle,battery,none,90,755,22.0,600,-1,700,610,20,button\n");

        String out = ManageApiKeysTest.run(home, ChargeLogImport.class, 0, dir.toString());

        assertTrue(out.contains("Inserted 2 charge log entries"), out);
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url); ResultSet r = c.createStatement().executeQuery(
                "select d.long_id, c.temperature, c.shutdown_reason from charge_log c join device d on d.id = c.device_id order by c.log_timestamp")) {
            while (r.next()) {
                rows.add(r.getString(1) + " " + r.getDouble(2) + " " + r.getString(3));
            }
        }
        assertEquals(List.of("00:11:22:33:44:aa 21.5 -", "00:11:22:33:44:aa 22.0 button"), rows);
    }

    /** A row of the second row type is kept as a charge entry of that type. */
    @Test
    void keepsTheRowsOfTheSecondRowType() throws Exception {
        String url = ManageApiKeysTest.createSchemaAndSettings(home, ctxt -> {});
        Path dir = Files.createDirectories(home.resolve("dev0011223344aa"));
        Files.writeString(dir.resolve("pwr-20231114.log"), "ppd2,1700000000,1700000000,idle,battery,none,90,755,22.0,600,-1,700,610,20,button\n");

        String out = ManageApiKeysTest.run(home, ChargeLogImport.class, 0, dir.toString());

        try (Connection c = DriverManager.getConnection(url);
                ResultSet r = c.createStatement().executeQuery("select row_type, shutdown_reason from charge_log")) {
            assertTrue(r.next(), out);
            assertEquals("ppd2 button", r.getString(1) + " " + r.getString(2));
        }
    }
}
