package com.albenex.pss.user.importer.tool.util;

import com.albenex.pss.user.importer.tool.TestSupport;
import com.albenex.pss.user.importer.tool.config.Configuration;
import com.albenex.pss.user.importer.tool.errors.UserImportError;
import com.albenex.pss.user.importer.tool.model.FileData;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.readers.CSVReader;
import com.albenex.pss.user.importer.tool.report.State;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataValidatorTest {

    @TempDir
    Path dir;

    private State state;

    @BeforeAll
    static void trapExit() {
        TestSupport.trapExit();
    }

    private Map<String, UserOrGroupData> read(String csv, int maxErrorsAllowed) throws Exception {
        Path file = TestSupport.write(dir.resolve("people.csv"), csv);
        Configuration configuration = TestSupport.config(dir,
                "<maxErrorsAllowed>" + maxErrorsAllowed + "</maxErrorsAllowed>" + TestSupport.files(file));
        FileData fileData = configuration.getFilesData().get(0);
        state = new State(configuration);
        CSVReader reader = new CSVReader(state);
        reader.readFile(fileData);
        return reader.getUserOrGroupsMap();
    }

    private int exitStatusOf(String csv) {
        return assertThrows(TestSupport.ExitCalled.class, () -> read(csv, -1)).status;
    }

    @Test
    void badValuesExcludeTheRowAndAreCounted() throws Exception {
        Map<String, UserOrGroupData> data = read("User Name,Email,Mobile,Email Notifications,Enabled\n"
                + "good,good@example.com,+441234567890,true,yes\n"
                + "bademail,not-an-email,,,\n"
                + "badmobile,,01234,,\n"
                + "nomail,,,true,\n"
                + "badflag,,,,maybe\n"
                + "clear,NO_VALUE,NO_VALUE,,\n", -1);

        Map<String, UserOrGroupData> invalid = new LinkedHashMap<>();
        Map<String, UserOrGroupData> valid = DataValidator.getValidData(data, invalid);

        assertEquals(Set.of("good", "clear"), valid.keySet());
        assertEquals(Set.of("bademail", "badmobile", "nomail", "badflag"), invalid.keySet());
        assertTrue(invalid.values().stream().allMatch(d -> d.getErrorReason().contains(UserImportError.Code.INCORRECT_VALUE)));
        assertEquals(true, valid.get("good").getEnabled());
        assertEquals(4, state.getUserImportReport().getUserImportError().getErrorList().size());
    }

    @Test
    void duplicateNameIsFlagged() throws Exception {
        Map<String, UserOrGroupData> data = read("Type,User Name\nu,Alice\ng,alice\n", -1);
        assertTrue(data.get("alice").getErrorReason().contains(UserImportError.Code.DUPLICATED));
    }

    @Test
    void moreErrorsThanAllowedStopsWithCode2() {
        TestSupport.ExitCalled exit = assertThrows(TestSupport.ExitCalled.class,
                () -> read("User Name,Email\na,x\nb,y\n", 1));
        assertEquals(2, exit.status);
    }

    @Test
    void fatalValuesStopTheImportWithCode2() {
        // Wi-Fi passphrase shorter than 8 characters
        assertEquals(2, exitStatusOf("[Users]\nUser Name\nalice\n[Wifi]\nUserOrGroup,SSID,Security Type,Password Or Key\n"
                + "alice,Office,wpa2_psk,short\n"));
        // PEAP identity that is not ASCII
        assertEquals(2, exitStatusOf("[Users]\nUser Name\nalice\n[Wifi]\nUserOrGroup,SSID,Security Type,Identity,Password Or Key\n"
                + "alice,Office,wpa2-peap-mschapv2,jos\u00e9,secret\n"));
        // Static IP that is not an IPv4 address
        assertEquals(2, exitStatusOf("[Users]\nUser Name\nalice\n[Wifi]\nUserOrGroup,SSID,Security Type,Use Static IP,IP,Network Mask\n"
                + "alice,Office,open,true,10.0.0.300,255.255.255.0\n"));
        // Touch assign ID longer than 400 characters
        assertEquals(2, exitStatusOf("User Name,Touch Assign ID\nalice," + "A".repeat(401) + "\n"));
        // Control character in a value
        assertEquals(2, exitStatusOf("User Name,Display Name\nalice,Al\u0007ice\n"));
        // Blank user name
        assertEquals(2, exitStatusOf("User Name,Display Name\n ,Nobody\n"));
    }
}
