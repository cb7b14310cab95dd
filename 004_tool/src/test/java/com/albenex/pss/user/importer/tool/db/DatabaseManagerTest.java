/*
 * Drives DatabaseManager directly with configs built by TestSupport.config: createDatabase, then
 * processInputTableData, then the mapped map or the CSV dumps written under dumpFileDir. Input
 * tables come from the directory, from CSV files or from an .xlsx workbook, and the configured
 * select queries map their columns to users, groups, memberships and Wi-Fi rows. Before each test
 * a fresh directory is started with a key pair made by keytool, and its certificate file is kept
 * for the test that connects to it.
 */
package com.albenex.pss.user.importer.tool.db;

import com.albenex.pss.user.importer.tool.TestSupport;
import com.albenex.pss.user.importer.tool.config.Configuration;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Advanced mapping: users and groups of a served in-memory LDAP directory, reached over LDAPS with its certificate
 * configured, are loaded into the tool's H2 database, then mapped to users, groups and memberships by the configured
 * select queries.
 */
class DatabaseManagerTest {

    @TempDir
    Path dir;

    /**
     * Started before each test on a free loopback port, with an LDAPS listener only.
     */
    private InMemoryDirectoryServer ldap;
    /**
     * DER file of the directory's certificate, listed under certificates in the directory settings
     * of the config.
     */
    private Path certificate;

    @BeforeAll
    static void trapExit() {
        // Runs once for the class, before any test.
        TestSupport.trapExit();
    }

    @BeforeEach
    void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=reader", "secret");
        // No schema, so entries may carry the directory's distinguishedName and memberOf attributes.
        config.setSchema(null);
        // A key for the directory whose certificate names 127.0.0.1, made with the JDK's keytool.
        Path keyStore = dir.resolve("ldap.p12");
        // keytool from the running JDK writes a self-signed RSA key pair into a PKCS12 store, and
        // the SAN entry lets a client that checks host names accept 127.0.0.1.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "ldap", "-keyalg", "RSA", "-dname", "CN=stub-ldap", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit").inheritIO().start();
        // A non-zero status means keytool failed, and every later step reads the store it writes.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, "changeit".toCharArray());
        }
        // getEncoded gives the certificate in DER form, which is saved as ldap.cer.
        certificate = Files.write(dir.resolve("ldap.cer"), store.getCertificate("ldap").getEncoded());
        // The key manager reads the same store and password, so the server presents the generated
        // certificate.
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore.toFile(), "changeit".toCharArray(), "PKCS12", null), null);
        // Binds loopback on port 0 for a free port, which the test reads back with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress(), 0,
                ssl.createSSLServerSocketFactory(), null));
        ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        // The group's distinguishedName equals the memberOf values of alice and bob, while carl
        // has no memberOf.
        ldap.add("dn: cn=officers,dc=example,dc=com", "objectClass: top", "objectClass: group", "cn: officers",
                "distinguishedName: cn=officers,dc=example,dc=com");
        ldap.add("dn: uid=alice,dc=example,dc=com", "objectClass: top", "objectClass: person", "uid: alice",
                "cn: Alice Smith", "mail: alice@example.com", "memberOf: cn=officers,dc=example,dc=com");
        ldap.add("dn: uid=bob,dc=example,dc=com", "objectClass: top", "objectClass: person", "uid: bob",
                "cn: Bob Jones", "memberOf: cn=officers,dc=example,dc=com");
        ldap.add("dn: uid=carl,dc=example,dc=com", "objectClass: top", "objectClass: person", "uid: carl", "cn: Carl");
        ldap.startListening();
    }

    @AfterEach
    void stopDirectory() {
        ldap.shutDown(true);
    }

    @Test
    void mapsDirectoryUsersAndGroupsThroughH2() throws Exception {
        Path dumpDir = Files.createDirectories(dir.resolve("dump"));
        // The group search returns cn and distinguishedName, and the user search returns uid, cn
        // and mail. The select queries rename these to username, displayname and email and take
        // memberships from ad_members. pageSize 2 is smaller than the three person entries.
        Configuration configuration = TestSupport.config(dir, "<maxErrorsAllowed>-1</maxErrorsAllowed>"
                + "<advancedMappingMode>true</advancedMappingMode>"
                + "<localActiveDirectory><domainUrl>ldaps://127.0.0.1:" + ldap.getListenPort() + "</domainUrl>"
                + "<authenticationType>simple</authenticationType><principal>cn=reader</principal>"
                + "<secret>secret</secret><pageSize>2</pageSize>"
                + "<certificates><certificate><path>" + certificate + "</path></certificate></certificates></localActiveDirectory>"
                + "<databaseMapping dumpFileDir=\"" + dumpDir + "/\"><tableMappings>"
                + "<tableMapping name=\"directory\" fromLocalActiveDirectory=\"true\"><activeDirectoryMapping>"
                + "<searchBase>dc=example,dc=com</searchBase>"
                + "<groupSearchOption filter=\"objectClass=group\" attributes=\"cn,distinguishedName\" primaryKey=\"cn\"/>"
                + "<userSearchOption filter=\"objectClass=person\" attributes=\"uid,cn,mail\" primaryKey=\"uid\"/>"
                + "</activeDirectoryMapping></tableMapping></tableMappings><selectQueries>"
                + "<selectQuery importInto=\"users\">SELECT `uid` AS username, `cn` AS displayname, `mail` AS email FROM `ad_users`</selectQuery>"
                + "<selectQuery importInto=\"groups\">SELECT `cn` AS groupname FROM `ad_groups`</selectQuery>"
                + "<selectQuery importInto=\"relationships\">SELECT member_id AS userorgroup1, 'member of' AS relationship,"
                + " group_id AS userorgroup2 FROM `ad_members`</selectQuery>"
                + "</selectQueries></databaseMapping>");

        // Builds the database, loads and maps the input tables, then reads the mapped users and
        // groups.
        DatabaseManager databaseManager = new DatabaseManager(new State(configuration));
        databaseManager.createDatabase();
        databaseManager.processInputTableData();
        Map<String, UserOrGroupData> data = databaseManager.getUserOrGroupsMap();

        // carl, who is in no group, is absent from the result; users are keyed by uid and the
        // group by cn.
        assertEquals(Set.of("alice", "bob", "officers"), data.keySet());
        assertEquals(UserOrGroup.PssUserType.GROUP, data.get("officers").getType());
        UserOrGroupData alice = data.get("alice");
        assertEquals("Alice Smith", alice.getDisplayName());
        assertEquals("alice@example.com", alice.getEmail());
        // alice and bob each end up in officers, the group whose distinguishedName their memberOf
        // holds.
        assertEquals(Set.of(new UserOrGroupName("officers")), alice.getGroups());
        assertEquals(Set.of(new UserOrGroupName("officers")), data.get("bob").getGroups());
        // No entry was flagged with an error reason.
        assertTrue(data.values().stream().allMatch(d -> d.getErrorReason().isEmpty()));
        // The relationships dump is written under dumpFileDir and names alice.
        assertTrue(Files.readString(dumpDir.resolve("relationships.csv")).contains("alice"));
    }

    @Test
    void dumpKeepsEachWifiBandUnderItsOwnColumn() throws Exception {
        Path dumpDir = Files.createDirectories(dir.resolve("dump"));
        // One user in a table named people, and one Wi-Fi row for alice whose two band flags
        // differ.
        Path users = TestSupport.write(dir.resolve("people.csv"), "username\nalice\n");
        Path wifis = TestSupport.write(dir.resolve("wifis.csv"),
                "userorgroup,ssid,securitytype,passwordorkey,24hzonly,5hzonly\nalice,office,WPA_PSK,secret123,true,false\n");
        Configuration configuration = TestSupport.config(dir, "<maxErrorsAllowed>-1</maxErrorsAllowed>"
                + "<advancedMappingMode>true</advancedMappingMode><databaseMapping dumpFileDir=\"" + dumpDir + "/\"><tableMappings>"
                + "<tableMapping name=\"people\" fromFilePath=\"" + users + "\"/>"
                + "<tableMapping name=\"wifis\" fromFilePath=\"" + wifis + "\"/></tableMappings><selectQueries>"
                + "<selectQuery importInto=\"users\">SELECT `username` FROM `people`</selectQuery>"
                + "<selectQuery importInto=\"users_wifi\">SELECT `userorgroup`, `ssid`, `securitytype`, `passwordorkey`, `24hzonly`, `5hzonly` FROM `wifis`</selectQuery>"
                + "</selectQueries></databaseMapping>");

        DatabaseManager databaseManager = new DatabaseManager(new State(configuration));
        databaseManager.createDatabase();
        databaseManager.processInputTableData();

        // The dump keeps the bands as given: 2.4 GHz only, not 5 GHz only.
        List<String> lines = Files.readAllLines(dumpDir.resolve("user_wifis.csv"));
        // Columns are found by header name after stripping quotes, so the check does not depend on
        // column order; 24hzonly has to read true and 5hzonly false, as in wifis.csv.
        List<String> headers = Arrays.asList(lines.get(0).replace("\"", "").split(","));
        String[] row = lines.get(1).replace("\"", "").split(",");
        assertEquals("true", row[headers.indexOf("24hzonly")]);
        assertEquals("false", row[headers.indexOf("5hzonly")]);
    }

    @Test
    void spreadsheetCellsLandInTheirHeaderColumns() throws Exception {
        // The workbook is written and closed before the tool reads the file.
        Path file = dir.resolve("people.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = workbook.createSheet("people");
            // The header has a gap at cell 1, and bob's row stops before the email cell.
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("username");
            header.createCell(2).setCellValue("displayname");
            header.createCell(3).setCellValue("email");
            Row alice = sheet.createRow(1);
            alice.createCell(0).setCellValue("alice");
            alice.createCell(2).setCellValue("Alice Smith");
            alice.createCell(3).setCellValue("alice@example.com");
            Row bob = sheet.createRow(2);
            bob.createCell(0).setCellValue("bob");
            bob.createCell(2).setCellValue("Bob Jones");
            // A second sheet with no rows at all.
            workbook.createSheet("blank");
            workbook.write(out);
        }
        // The query names columns by their header text in the people sheet.
        Configuration configuration = TestSupport.config(dir, "<maxErrorsAllowed>-1</maxErrorsAllowed>"
                + "<advancedMappingMode>true</advancedMappingMode><databaseMapping><tableMappings>"
                + "<tableMapping name=\"people\" fromFilePath=\"" + file + "\"/></tableMappings><selectQueries>"
                + "<selectQuery importInto=\"users\">SELECT `username`, `displayname`, `email` FROM `people`</selectQuery>"
                + "</selectQueries></databaseMapping>");

        DatabaseManager databaseManager = new DatabaseManager(new State(configuration));
        databaseManager.createDatabase();
        databaseManager.processInputTableData();
        Map<String, UserOrGroupData> data = databaseManager.getUserOrGroupsMap();

        // displayname is read from cell 2 despite the empty cell 1, so values follow their
        // header's column index rather than their position among the cells present.
        assertEquals("Alice Smith", data.get("alice").getDisplayName());
        assertEquals("alice@example.com", data.get("alice").getEmail());
        assertEquals("Bob Jones", data.get("bob").getDisplayName());
        // A cell absent at the end of a row reads as null.
        assertNull(data.get("bob").getEmail());
    }
}
