package com.albenex.pss.user.importer.tool.readers;

import com.albenex.pss.user.importer.tool.TestSupport;
import com.albenex.pss.user.importer.tool.config.Configuration;
import com.albenex.pss.user.importer.tool.model.FileData;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.web.client.model.Role;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpreadsheetReaderTest {

    @TempDir
    Path dir;

    /** Adds a sheet whose rows are given as cells; Integer values become numeric cells. */
    private static void sheet(Workbook workbook, String name, Object[]... rows) {
        Sheet sheet = workbook.createSheet(name);
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                // An Integer goes through setCellValue(double), so the cell is numeric, not text.
                if (rows[r][c] instanceof Integer) {
                    row.createCell(c).setCellValue((Integer) rows[r][c]);
                } else {
                    row.createCell(c).setCellValue((String) rows[r][c]);
                }
            }
        }
    }

    private Map<String, UserOrGroupData> read(Workbook workbook) throws Exception {
        Path file = dir.resolve("users.xlsx");
        try (OutputStream out = Files.newOutputStream(file)) {
            workbook.write(out);
        }
        // No defaults are passed, so every value comes from the sheets.
        Configuration configuration = TestSupport.config(dir, "<maxErrorsAllowed>-1</maxErrorsAllowed>" + TestSupport.files(file));
        FileData fileData = configuration.getFilesData().get(0);
        fileData.mapDefaultValues();
        SpreadsheetReader reader = new SpreadsheetReader(new State(configuration));
        reader.readFile(fileData);
        return reader.getUserOrGroupsMap();
    }

    @Test
    void readsOneSheetPerSection() throws Exception {
        Workbook workbook = new XSSFWorkbook();
        // Enabled is the text "false", which is read as boolean false.
        sheet(workbook, "Users", new Object[]{"User Name", "Display Name", "Enabled", "Role Name"},
                new Object[]{"alice", "Alice", "false", "Officer"});
        sheet(workbook, "Groups", new Object[]{"Group Name", "Display Name"}, new Object[]{"officers", "Officers"});
        sheet(workbook, "Relationships", new Object[]{"UserOrGroup1", "Relationship", "UserOrGroup2"},
                new Object[]{"alice", "memberof", "officers"});

        Map<String, UserOrGroupData> data = read(workbook);

        UserOrGroupData alice = data.get("alice");
        assertEquals(UserOrGroup.PssUserType.USER, alice.getType());
        assertEquals(false, alice.getEnabled());
        assertEquals(Set.of(new Role("Officer")), alice.getRolenames());
        assertEquals(Set.of(new UserOrGroupName("officers")), alice.getGroups());
        assertEquals(UserOrGroup.PssUserType.GROUP, data.get("officers").getType());
        assertEquals("Officers", data.get("officers").getDisplayName());
    }

    @Test
    void readsSingleSheetWithTypeColumnAndNumericCells() throws Exception {
        Workbook workbook = new XSSFWorkbook();
        sheet(workbook, "People", new Object[]{"Type", "User Name", "Touch Assign ID", "Member Of"},
                new Object[]{"g", "officers", "", ""},
                new Object[]{"u", "bob", 12345, "officers"});

        Map<String, UserOrGroupData> data = read(workbook);

        assertEquals(UserOrGroup.PssUserType.GROUP, data.get("officers").getType());
        // The numeric cell 12345 comes back as "12345", with no decimal part.
        assertEquals("12345", data.get("bob").getRfidId());
        assertEquals(Set.of(new UserOrGroupName("officers")), data.get("bob").getGroups());
        assertTrue(data.values().stream().allMatch(d -> d.getErrorReason().isEmpty()));
    }

    @Test
    void skipsASheetWithNoRows() throws Exception {
        Workbook workbook = new XSSFWorkbook();
        sheet(workbook, "Users", new Object[]{"User Name"}, new Object[]{"alice"});
        // Sheet2 has no rows at all and adds no records.
        workbook.createSheet("Sheet2");

        assertEquals(Set.of("alice"), read(workbook).keySet());
    }
}
