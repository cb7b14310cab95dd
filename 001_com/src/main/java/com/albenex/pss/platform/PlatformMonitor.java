/*
 * Watches the platform change-request directory on a daemon thread. When a file ending in .ready
 * is created there, it scans the directory named by that file without its suffix for .plcr request
 * files. Requests addressed to another device's serial are skipped. The rest are applied by a
 * PlatformChangeDispatcher, and its log and output files are copied back beside the request under
 * timestamped names. A single monitor lives in a static field guarded by the class lock:
 * initialize creates it, logicInitComplete hands it the Logic passed to later requests, and
 * shutdown stops its thread.
 */
package com.albenex.pss.platform;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThrowingPrintWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Monitors mount directory for requests and processes them.
 */
public class PlatformMonitor {

    private static final Log LOG = Log.makeLog();

    private static PlatformMonitor theMonitor;

    /**
     * Priorities passed to OsUtil.getPlatformStatusFile; only the software-version one is used in
     * this class.
     */
    public static final int STATUS_PRIORITY_SW_VER            = 50;
    public static final int STATUS_PRIORITY_VDS_SERVER        = 51;
    public static final int STATUS_PRIORITY_VDS_CLIENT        = 52;
    public static final int STATUS_PRIORITY_FIREWALL          = 53;
    public static final int STATUS_PRIORITY_TIMEZONE          = 54;
    public static final int STATUS_PRIORITY_LOGIC_INIT        = 55;

    private Path watchDir;
    private String serial;
    /**
     * Matches request file names ending in a hyphen, text matching the device serial regex, and
     * .plcr; group 1 captures the serial part.
     */
    private Pattern serialFileNamePattern;
    private WatchService ws;
    private Thread t;
    /**
     * Stays null until logicInitComplete runs and is read under the monitor's lock for each
     * request, so requests handled before then are dispatched with a null Logic.
     */
    private Logic logic;

    /**
     * Monitor platform for change requests.
     */
    public static void initialize() {
        // The version status file is rewritten on every call, before the already-initialized
        // check, so a second call still writes it before throwing.
        File verFile = OsUtil.getPlatformStatusFile("pss-manager-version", STATUS_PRIORITY_SW_VER);
        if (verFile != null) {
            try (ThrowingPrintWriter w = IoUtil.utf8PrintWriter(verFile)) {
                w.println("Version: " + Version.desc(null));
            } catch (Throwable e) {
                LOG.error(e, "Error writing version to status file %s", verFile);
            }
        }
        synchronized (PlatformMonitor.class) {
            if (theMonitor != null) {
                // A second initialize without an intervening shutdown is treated as a programming
                // error, not a recoverable exception.
                throw new Error("Platform monitoring already initialized");
            }
            try {
                File dir = OsUtil.getPlatformChangeRequestDir();
                if (dir != null) {
                    String serial = OsUtil.getPlatformDeviceSerialNumber();
                    LOG.info("Serial number: %s", serial);
                    Path path = dir.toPath();
                    // If the request directory is absent or not a directory, no monitor is
                    // created, and shutdown and logicInitComplete then do nothing.
                    if (Files.isDirectory(path)) {
                        theMonitor = new PlatformMonitor(path, serial, OsUtil.getPlatformDeviceSerialNumberRegex());
                    }
                }
            } catch (IOException e) {
                LOG.error(e, "Failed to initialize platform monitoring");
            }
        }
    }

    /**
     * Stop monitoring platform for change requests.
     */
    public static void shutdown() {
        synchronized (PlatformMonitor.class) {
            if (theMonitor == null) {
                return;
            }
            try {
                // The static reference is cleared only when shutdown_ succeeds; on failure the
                // monitor stays registered and a later initialize will throw.
                theMonitor.shutdown_();
                theMonitor = null;
            } catch (IOException | InterruptedException e) {
                LOG.error(e, "Failed to shutdown platform monitoring");
            }
        }
    }

    /**
     * Notify the static monitor that the logic has completed initialization.
     *
     * @param logic    Initialized logic.
     */
    public static void logicInitComplete(final Logic logic) {
        synchronized (PlatformMonitor.class) {
            if (theMonitor != null) {
                theMonitor.setLogic(logic);
            }
        }
    }

    private PlatformMonitor(Path dir, String serial, String serialRegex) throws IOException {
        this.watchDir = dir;
        this.serial = serial;
        // The dot in .plcr is escaped for the regex; for a name like req-<serial>.plcr, where
        // <serial> matches the serial regex, group 1 yields that serial.
        this.serialFileNamePattern = Pattern.compile(".*-(" + serialRegex + ")" + ".plcr".replace(".", "\\."));
        this.ws = dir.getFileSystem().newWatchService();
        // Only the directory itself is watched, not its subdirectories; handle acts only on
        // creations and merely logs the other kinds.
        dir.register(this.ws, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
        this.t = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        watch();
                    }
                },
                "platform-monitor"
                );
        // Daemon so that a thread blocked in take() never keeps the JVM alive.
        this.t.setDaemon(true);
        this.t.start();
    }

    private void setLogic(final Logic logic) {
        synchronized(this) {
            // Passing null clears the logic; setting a non-null logic while one is already set is
            // an error.
            if (logic != null && this.logic != null) {
                throw new Error("Logic already set");
            }
            this.logic = logic;
        }
    }

    private Logic getLogic() {
        synchronized(this) {
            return logic;
        }
    }

    private void watch() {
        LOG.info("Monitoring %s", this.watchDir);
        while (true) {
            try {
                WatchKey wk = this.ws.take();
                handle(wk);
                // reset() re-arms the key for further events and returns false once the key is
                // invalid, such as when the directory goes away or the service is closed.
                if (!wk.reset()) {
                    LOG.info("Exiting on cancelled watch");
                    return;
                }
            } catch (ClosedWatchServiceException e) {
                LOG.info("Exiting on closed watch service");
                return;
            } catch (InterruptedException e) {
                LOG.info("Exiting on thread interrupt");
                return;
            } catch (Throwable e) {
                LOG.error(e, "Error processing watch");
            }
        }
    }

    private void handle(WatchKey wk) {
        List<WatchEvent<?>> events = wk.pollEvents();
        // Each event gets its own try, so a failure in one does not drop the rest of the batch.
        for (WatchEvent<?> e : events) {
            try {
                handle((WatchEvent<Path>) e);
            } catch (Throwable ex) {
                LOG.error(ex, "Error processing event");
            }
        }
    }

    private void handle(WatchEvent<Path> e) {
        LOG.info("kind=%s, count=%s, path=%s", e.kind(), e.count(), e.context());
        if (e.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
            String fn = e.context().getFileName().toString();
            // The .ready file marks a mount directory as ready; the directory's name is the
            // marker's name with its suffix stripped.
            if (fn.endsWith(".ready")) {
                Path mountDir = this.watchDir.resolve(FileUtil.stripFileSuffix(fn));
                if (Files.isDirectory(mountDir)) {
                    scan(mountDir);
                } else {
                    LOG.warn("Didn't find expected mount: %s", mountDir);
                }
            }
        }
    }

    private void scan(final Path dir) {
        try {
            LOG.info("Scanning: %s", dir);
            try (Stream<Path> s = Files.list(dir)) {
                s.forEach((f) -> {
                    String filename = f.getFileName().toString();
                    Matcher matcher = serialFileNamePattern.matcher(filename);
                    // Files named for a serial are processed only on the matching device. Other
                    // .plcr files are processed on any device, and their logs get this device's
                    // serial appended so logs from different devices stay apart.
                    if (matcher.matches()) {
                        String fileNameSerial = matcher.group(1);
                        if (serial.equals(fileNameSerial)) {
                            process(dir, f, true);
                        } else {
                            LOG.info("Ignoring request file for other device: %s", filename);
                        }
                    } else if (filename.endsWith(".plcr")) {
                        process(dir, f, false);
                    }
                });
            }
            LOG.info("Scanned: %s", dir);
        } catch (IOException e) {
            LOG.error(e, "Failed to scan: %s", dir);
        }
    }

    private void process(final Path dir, final Path file, boolean serialMatched) {
        try {
            LOG.info("Processing: %s", file);

            // UTC timestamp: eight-digit year-month-day, a hyphen, six-digit hour-minute-second
            // and the literal UTC; the same value names both this request's log and its output
            // directory.
            String timestamp = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss'UTC'"));

            File changeRequestFile = file.toFile();
            // The dispatcher writes into a temporary log, which is copied next to the request
            // afterwards.
            File logFile = File.createTempFile("change-request", ".log");
            File resourceDir = dir.toFile();
            try {
                PlatformResourceAccessor resourceAccessor = new DirectoryPlatformResourceAccessor(resourceDir);
                PlatformOutputProcessor outputFileProcessor = new OutputProcessor(dir, file, timestamp);
                // The Logic is read once here, so a logicInitComplete arriving mid-request does
                // not change it.
                new PlatformChangeDispatcher(false, logFile, resourceAccessor, outputFileProcessor, getLogic(), null).apply(changeRequestFile);
            } finally {
                Path logPath = logFile.toPath();
                if (Files.exists(logPath)) {
                    copyLog(dir, file, serialMatched, timestamp, logFile);
                    Files.delete(logPath);
                }
            }
        } catch (Throwable e) {
            LOG.error(e, "Failed to process: %s", file);
        }
    }

    /**
     * Binds one request's directory, file and timestamp, so every output file that request
     * produces lands in the same output directory.
     */
    private class OutputProcessor implements PlatformOutputProcessor {
        Path dir;
        Path file;
        String timestamp;

        private OutputProcessor(Path dir, Path file, String timestamp) {
            this.dir = dir;
            this.file = file;
            this.timestamp = timestamp;
        }

        @Override
        public void reportStatus(PlatformChangeStatus status) {
            // Status is only logged, not written to any file.
            LOG.info("%s: %s", status.type, status.desc);
        }

        @Override
        public void processOutputFile(Path outputFile) {
            copyOutputFile(this.dir, this.file, this.timestamp, outputFile);
        }
    }

    private void copyLog(Path dir, Path file, boolean serialMatched, String timestamp, File tmpLogFile) {
        try {
            StringBuilder fn = new StringBuilder();
            fn.append(FileUtil.stripFileSuffix(file.getFileName().toString()));
            if (!serialMatched) {
                fn.append("-")
                .append(this.serial);
            }
            fn.append("-")
            .append(timestamp);
            File logFile = dir.resolve(fn.toString() + ".log").toFile();
            // Example: stem req with unmatched serial S gives req-S-<timestamp>.log; if that
            // exists, req-S-<timestamp>-1.log, then -2, and so on until a free name is found.
            int i = 1;
            while (logFile.exists()) {
                logFile = dir.resolve(fn.toString() + "-" + i + ".log").toFile();
                ++i;
            }
            OsUtil.copyPlatformOutputFile(tmpLogFile, logFile);
            LOG.info("Log written: %s", logFile);
        } catch (Throwable e) {
            LOG.error(e, "Failed to copy log file");
        }
    }

    private void copyOutputFile(Path dir, Path file, String timestamp, Path tmpOutputFile) {
        Path outputDir = null;
        try {
            // The output directory is <request stem>-<timestamp>-output beside the request, and
            // each file keeps its own name inside it.
            String dn = FileUtil.stripFileSuffix(file.getFileName().toString()) + "-" + timestamp + "-output";
            outputDir = dir.resolve(dn);
            String fn = tmpOutputFile.getFileName().toString();
            File outputFile = outputDir.resolve(fn).toFile();
            OsUtil.copyPlatformOutputFile(tmpOutputFile.toFile(), outputFile);
            LOG.info("Output file copied: %s", outputFile);
        } catch (Throwable e) {
            // outputDir is still null only if building the name failed, in which case the mount
            // directory is reported instead.
            LOG.error(e, "Failed to copy output file %s to %s", tmpOutputFile, outputDir == null ? dir : outputDir);
        }
    }

    private void shutdown_() throws IOException, InterruptedException {
        // Interrupting and closing covers both blocking exits of watch(), since take() throws
        // either InterruptedException or ClosedWatchServiceException.
        this.t.interrupt();
        this.ws.close();
        // Waits at most one second; because the thread is a daemon, one still busy with a request
        // will not block JVM exit.
        this.t.join(1000);
    }

}
