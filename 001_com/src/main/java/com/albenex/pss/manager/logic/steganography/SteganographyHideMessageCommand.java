/*
 * Turns the configuration and a message into the process command that runs the external
 * executable's hide subcommand on one file.
 */
package com.albenex.pss.manager.logic.steganography;

import com.albenex.pss.util.process.ProcessCommand;

import java.nio.file.Path;

public class SteganographyHideMessageCommand {
    private static final String HIDE_MESSAGE_COMMAND = "hide";
    private final SteganographyConfig config;

    public SteganographyHideMessageCommand(SteganographyConfig config) {
        this.config = config;
    }

    /**
     * Arguments are the executable path, "hide", then flag-value pairs for input, output, message
     * and the HSM settings; hsmPort must be non-null, which the config guarantees only when
     * enabled at download.
     */
    public ProcessCommand create(String message, Path inputFile, Path outputFile) {
        return ProcessCommand.withArgs(
                config.executablePath(),
                HIDE_MESSAGE_COMMAND,
                "--file-path", inputFile.toString(),
                "--output-path", outputFile.toString(),
                "--message", message,
                "--username", config.hsmUsername(),
                "--password", config.hsmPassword(),
                "--uid", config.hsmKeyId(),
                "--host", config.hsmHost(),
                "--port", config.hsmPort().toString());
    }
}
