package com.albenex.pss.user.importer.tool.readers;

import com.albenex.pss.user.importer.tool.TestSupport;
import com.albenex.pss.user.importer.tool.config.Configuration;
import com.albenex.pss.user.importer.tool.model.FileData;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.web.client.model.Role;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;
import com.albenex.pss.user.importer.tool.web.client.model.enums.WifiSecurity;
import com.albenex.pss.user.importer.tool.web.client.model.wifi.WifiNetwork;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CSVReaderTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void trapExit() {
        TestSupport.trapExit();
    }

    /**
     * Writes the CSV, configures that one file with the given defaults (strings such as
     * "enabled=true"), maps the defaults, then reads the file.
     */
    private Map<String, UserOrGroupData> read(String fileName, String csv, String... defaults) throws Exception {
        Path file = TestSupport.write(dir.resolve(fileName), csv);
        // -1 lets rows with errors through. DataValidatorTest reads four bad rows under it without
        // an exit.
        Configuration configuration = TestSupport.config(dir, "<maxErrorsAllowed>-1</maxErrorsAllowed>" + TestSupport.files(file, defaults));
        FileData fileData = configuration.getFilesData().get(0);
        fileData.mapDefaultValues();
        CSVReader reader = new CSVReader(new State(configuration));
        reader.readFile(fileData);
        return reader.getUserOrGroupsMap();
    }

    @Test
    void readsUsersAndGroupsFromOneFileWithDefaultsAndLists() throws Exception {
        Map<String, UserOrGroupData> data = read("people.csv",
                "Type,User Name,Display Name,Email,Mobile,Touch Assign ID,Member Of\n"
                + "g,Officers,The officers,,,,\n"
                + "u,alice,Alice A,alice@example.com,+441234567890,\"b1, A2\",Officers\n"
                + "u,carol,,carol@example.com,,,Officers,Extras\n",
                "enabled=true");

        // Keys are the lower-cased names, in the order of the rows.
        assertEquals(List.of("officers", "alice", "carol"), List.copyOf(data.keySet()));
        assertEquals(UserOrGroup.PssUserType.GROUP, data.get("officers").getType());
        UserOrGroupData alice = data.get("alice");
        assertEquals(UserOrGroup.PssUserType.USER, alice.getType());
        assertEquals("Alice A", alice.getDisplayName());
        assertEquals("+441234567890", alice.getMobile());
        // "b1, A2" becomes "A2,B1": the items are trimmed, upper-cased, sorted and joined with a
        // comma.
        assertEquals("A2,B1", alice.getRfidId());
        // There is no Enabled column, so this value comes from the default enabled=true.
        assertEquals(true, alice.getEnabled());
        assertEquals(Set.of(new UserOrGroupName("officers")), alice.getGroups());
        // The last column spills into the cells after it.
        assertEquals(Set.of(new UserOrGroupName("Officers"), new UserOrGroupName("Extras")), data.get("carol").getGroups());
        // carol's empty display name is not counted as an error.
        assertTrue(data.values().stream().allMatch(d -> d.getErrorReason().isEmpty()));
    }

    @Test
    void readsSectionedFile() throws Exception {
        Map<String, UserOrGroupData> data = read("import.csv",
                "[Users]\n"
                + "User Name,Email,Role Name\n"
                + "alice,alice@example.com,Officer\n"
                + "bob,,\n"
                + "[Groups]\n"
                + "Group Name,Display Name\n"
                + "officers,Officers\n"
                + "[Relationships]\n"
                + "UserOrGroup1,Relationship,UserOrGroup2\n"
                + "alice,Member Of,officers\n"
                + "alice,supervises,bob\n"
                + "[Wifi]\n"
                + "UserOrGroup,SSID,Security Type,Password Or Key,Use Static IP,IP,Network Mask,Gateway\n"
                + "alice,Office,WPA2-PSK,correct horse,true,10.0.0.5,255.255.255.0,\n");

        UserOrGroupData alice = data.get("alice");
        assertEquals(Set.of(new Role("Officer")), alice.getRolenames());
        assertEquals(Set.of(new UserOrGroupName("officers")), alice.getGroups());
        // A relationship other than Member Of, here supervises, fills the supervised users.
        assertEquals(Set.of(new UserOrGroupName("bob")), alice.getSupervisedUsers());
        assertEquals(UserOrGroup.PssUserType.GROUP, data.get("officers").getType());
        WifiNetwork wifi = alice.getWifiNetworks().iterator().next();
        // The text WPA2-PSK maps to the wpa2_psk constant.
        assertEquals(WifiSecurity.wpa2_psk, wifi.getSecurity());
        assertEquals("correct horse", wifi.getKeyText());
        assertEquals("10.0.0.5", wifi.getStaticIpConfig().getIp());
        // The trailing empty Gateway cell gives null.
        assertNull(wifi.getStaticIpConfig().getGateway());
        assertTrue(data.values().stream().allMatch(d -> d.getErrorReason().isEmpty()));
    }

    @Test
    void unsupportedSectionStopsTheImport() {
        TestSupport.ExitCalled exit = assertThrows(TestSupport.ExitCalled.class,
                () -> read("import.csv", "[Devices]\nName\nx\n"));
        // An unknown section name ends the run with status 2 rather than being skipped.
        assertEquals(2, exit.status);
    }

    @Test
    void malformedLineStopsTheImport() {
        // The quote opened on bob's line is never closed.
        TestSupport.ExitCalled exit = assertThrows(TestSupport.ExitCalled.class,
                () -> read("people.csv", "User Name,Display Name\nalice,Alice\nbob,\"Bob\ncarol,Carol\n"));
        assertEquals(2, exit.status);
    }
}
