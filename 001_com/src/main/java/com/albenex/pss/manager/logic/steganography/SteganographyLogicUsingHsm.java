/*
 * Hides a message in a file by running an external process: it asks the provider for the message,
 * builds the hide command from the config, runs it through the command executor and returns the
 * output path on exit code zero. Failures inside the run, including a non-zero exit, reach the
 * caller as SteganographyException.
 */
package com.albenex.pss.manager.logic.steganography;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.process.CommandExecutor;
import com.albenex.pss.util.process.ProcessCommand;

import java.io.IOException;
import java.nio.file.Path;

public class SteganographyLogicUsingHsm implements SteganographyLogic {

    private static final Log LOG = Log.makeLog();

    private final SteganographyConfig config;
    private final CommandExecutor commandExecutor;

    public SteganographyLogicUsingHsm(SteganographyConfig config, CommandExecutor commandExecutor) {
        this.config = config;
        this.commandExecutor = commandExecutor;
    }

    @Override
    public Path performSteganography(String steganographyObjectId, Path inputFile, Path outputFile, String currentUsername, SteganographyMessageProvider steganographyMessageProvider) {
        LOG.info("Performing steganography for object with id: %s on file: %s", steganographyObjectId, inputFile);
        // Runs before the try, so a provider error such as an empty username propagates unwrapped.
        var message = steganographyMessageProvider.execute(steganographyObjectId, currentUsername);
        var hideMessageCommand = new SteganographyHideMessageCommand(config).create(message, inputFile, outputFile);
        try {
            return executeSteganographyCommand(steganographyObjectId, outputFile, hideMessageCommand);
        } catch (InterruptedException e) {
            // Restores the interrupt status, which is cleared when InterruptedException is thrown,
            // before wrapping.
            Thread.currentThread().interrupt();
            throw new SteganographyException(e);
        } catch (Exception e) {
            // This also catches the SteganographyException for a non-zero exit, which is then
            // wrapped as the cause of a new one.
            throw new SteganographyException(e);
        }
    }

    private Path executeSteganographyCommand(String steganographyObjectId, Path outputFile, ProcessCommand hideMessageCommand)
            throws InterruptedException, IOException {
        var stopWatch = StopWatch.createStarted();
        // Timing covers only the process run; the exit code alone decides success, and the output
        // file is not checked.
        int exitCode = commandExecutor.execForeground(hideMessageCommand);
        LOG.info("Steganography for object with id: %s took %s.", steganographyObjectId, stopWatch.toString());
        if (exitCode == 0) {
            LOG.info("Steganography for object with id: %s was successful.", steganographyObjectId);
            return outputFile;
        }
        LOG.error("Error executing steganography process for object with id: %s. Process exit code: %s",
                steganographyObjectId,
                exitCode);
        throw new SteganographyException("Error when performing steganography.");
    }
}
