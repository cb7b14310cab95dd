package com.albenex.pss.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.junit.jupiter.api.Test;

class ManageServiceOptionsTest {

    private final ManageServiceOptions options = new ManageServiceOptions();

    @Test
    void parsesBootstrapCommand() throws Exception {
        CommandLine cmd = options.parse(new String[] { "-bootstrap", "-username", "admin", "-password", "s3cret",
                "-postgresql", "jdbc:postgresql://localhost:5432/pss", "-fix-dir-permissions" });

        assertTrue(cmd.hasOption(options.bootstrap));
        assertEquals("admin", cmd.getOptionValue(options.username));
        assertEquals("s3cret", cmd.getOptionValue(options.password));
        assertEquals("jdbc:postgresql://localhost:5432/pss", cmd.getOptionValue(options.postgresql));
        assertTrue(cmd.hasOption(options.fixDirPermissions));
        assertFalse(cmd.hasOption(options.sqlServer));
        assertFalse(cmd.hasOption(options.encryptFileSpaces));
    }

    @Test
    void passesTheArgumentsAfterAConfigScriptToTheScript() throws Exception {
        CommandLine cmd = options.parse(new String[] { "-run-config-script", "setup.js", "site=north", "count=2" });

        assertEquals("setup.js", cmd.getOptionValue(options.runConfigScript));
        assertArrayEquals(new String[] { "site=north", "count=2" }, cmd.getArgs());
    }

    @Test
    void choosesTheWebServerCommandOnlyForItsPrimaryOptions() throws Exception {
        CommandLine edit = options.parse(new String[] { "-editaddress", "a1", "-port", "9443", "-enablessl" });
        CommandLine portOnly = options.parse(new String[] { "-port", "9443" });

        assertTrue(options.getConfigureWebServerPrimaryOptions().stream().anyMatch(edit::hasOption));
        assertFalse(options.getConfigureWebServerPrimaryOptions().stream().anyMatch(portOnly::hasOption));
    }

    @Test
    void rejectsUnknownAndAbbreviatedOptions() {
        assertThrows(UnrecognizedOptionException.class, () -> options.parse(new String[] { "-bootstrapp" }));
        assertThrows(UnrecognizedOptionException.class, () -> options.parse(new String[] { "-boot" }));
    }
}
