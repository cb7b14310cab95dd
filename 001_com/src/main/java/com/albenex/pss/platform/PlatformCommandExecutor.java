/*
 * Runs a Command change as a local process inside a fresh temporary directory that is removed
 * afterwards. Files attached to the request are Base64-decoded into that directory first. The
 * program is either the request's cmd or the first attached file, optionally run under sudo.
 * Standard output lines are logged as info and standard error lines as errors. When the process
 * ends, each file it left in the "output" subdirectory goes to the output processor.
 */
package com.albenex.pss.platform;

import com.albenex.pss.manager.util.LineParser;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.platform.changes.Command;
import com.albenex.pss.util.ContextLogger;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.stream.Stream;

/**
 * Platform change command executor.
 */
public class PlatformCommandExecutor {

    /**
     * Receives the command line, the process output and the completion status. The inner line
     * parsers use it too.
     */
    private ContextLogger logger;
    /**
     * Handed every file found in the output directory after the process exits, whatever its exit
     * status.
     */
    private PlatformOutputProcessor outputProcessor;

    public PlatformCommandExecutor(ContextLogger logger,
                                   PlatformOutputProcessor outputProcessor) {
        this.logger = logger;
        this.outputProcessor = outputProcessor;
    }

    /**
     * Execute a command.
     *
     * @param request        details of the command to be executed
     * @throws IOException
     * @throws InterruptedException
     */
    public void execute(Command request) throws IOException, InterruptedException {

        // The finally block removes the directory even when validation or the process fails. That
        // includes files already written before a later file was rejected.
        File tmpDir = Files.createTempDirectory("ec-command").toFile();
        try {
            execute(request, tmpDir);
        } finally {
	    OsUtil.removePlatformOutputDirectory(tmpDir);
        }
    }

    private void execute(Command request,
                         File tmpDir) throws IOException, Error, InterruptedException {

        String program;
        // cmd takes precedence. Attached files are still written even when cmd is set.
        if (request.cmd != null) {
            program = request.cmd;
        } else if (request.files == null || request.files.length <= 0 || !StringUtil.isNotEmpty(request.files[0].name) || !Boolean.TRUE.equals(request.files[0].executable)) {
            throw new Error("command or executable file not specified");
        } else {
            // Relative to the working directory set below, e.g. "./run.sh" on a system whose
            // separator is '/'.
            program = "."+File.separator+request.files[0].name;
        }

        if (request.files != null) {
            for (Command.File f : request.files) {
                // Files are checked one at a time while they are written, so an invalid third file
                // fails after the first two are on disk.
                if (StringUtil.isEmpty(f.name) || StringUtil.isEmpty(f.content) || f.executable == null) {
                    throw new Error("Invalid input file");
                }
                File outFile = new File(tmpDir, f.name);
                IoUtil.writeFile(Base64.getDecoder().decode(f.content), outFile);
                if (f.executable && ! outFile.setExecutable(true)) {
                    throw new IOException("Failed to set "+outFile.getPath()+" as executable");
                }
            }
        }

        ProcessCommand cmd;
        // Only Boolean.TRUE enables sudo. Null counts as false.
        if (Boolean.TRUE.equals(request.sudo)) {
            cmd = ProcessCommand.withArgs("sudo", program);
        } else {
            cmd = ProcessCommand.noArgs(program);
        }

        if (request.args != null) {
            cmd.add(request.args);
        }
        cmd.setDescription(request.desc);
        cmd.setWorkingDir(tmpDir);

        File outputDir = new File(tmpDir, "output");
        // Created before the process starts so the program can write results into it. The listing
        // below reads only this directory.
        Files.createDirectory(outputDir.toPath());

        logger.info("Executing: "+cmd.toCommand());

        int exitStatus = ProcessUtils.execForeground(cmd,
                new ProcessUtils.FilterFactory[]{ os -> new LogInfo(os) },
                new ProcessUtils.FilterFactory[]{ os -> new LogErr(os) },
                true, true, false);

        // A non-zero exit status is only logged, not thrown, and output files are still processed.
        if (exitStatus == 0) {
            logger.info("completed");
        } else {
            logger.error("exited with status %s", exitStatus);
        }

        try (Stream<Path> s = Files.list(outputDir.toPath())) {
            s.forEach(path -> outputProcessor.processOutputFile(path));
        }
    }

    private class LogInfo extends LineParser {

        public LogInfo(OutputStream os) {
            super(os);
        }

        @Override
        protected void parseLine(String line) {
            logger.info(line);
        }
    }

    private class LogErr extends LineParser {

        public LogErr(OutputStream os) {
            super(os);
        }

        @Override
        protected void parseLine(String line) {
            logger.error(line);
        }
    }
}
