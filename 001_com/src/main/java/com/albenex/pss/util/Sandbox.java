/*
 * Prepares a per-run directory and optional named pipes for one helper script, then rewrites a
 * command so it runs inside an nspawn or bwrap sandbox. The static configure call must come first,
 * because setup and secureCommand read the static paths and sandbox type it sets. A sandbox is
 * used in this order: a box* factory (constructor then setup), secureCommand and insertPipeArgs to
 * build the launch arguments, the get*PipeStream methods to read the pipes, and finally clean.
 * clean closes and deletes the pipes and the instance directory, retrying on a scheduled executor
 * if that fails.
 */
package com.albenex.pss.util;

import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Sandbox {

    private static final Log LOG = Log.makeLog();

    /**
     * Absolute directory where the scripts appear inside the sandbox; setup also places the same
     * path as a subtree under the container directory.
     */
    private static final String SCRIPTS = "/opt/pss/usr/share/sandbox-scripts";

    private static final String FFMPEG = "ffmpeg.sh";
    private static final String FFPROBE = "ffprobe.sh";
    private static final String PSSCS = "pss-cs.sh";

    /**
     * Launcher for the nspawn type; secureCommand runs it through sudo.
     */
    private static final String RUN = "run.sh";

    /**
     * Launcher for the bwrap type; secureCommand runs it directly, without sudo.
     */
    private static final String RUN_BWRAP = "run-bwrap.sh";

    /**
     * Generated once per instance; it names the instance directory, the container directory and
     * both pipes, and is the launcher's first argument.
     */
    private final String signature;
    private final String scriptName;

    /**
     * Set only by configure and never cleared.
     */
    private static boolean sandboxingEnabled;

    /**
     * These stay null until configure runs, so setup or secureCommand called before it fails with
     * a NullPointerException.
     */
    private static Path baseDeployPath;
    private static Path containerRootSourcePath;
    private static Path pssToolsUsrPath;

    private static Path scriptsPath;

    private static SandboxType sandboxType = SandboxType.nspawn;

    public enum SandboxType {
        nspawn,
        bwrap
    }

    private Path instanceDir;
    /**
     * Only null versus non-null is checked: null adds the network isolation flag, and any other
     * value, including the empty string the factories pass, leaves networking shared.
     */
    private final String network;
    private final boolean hasNamedOutputPipe;
    private final boolean hasNamedErrorPipe;
    private File outputPipe;
    private File errorPipe;
    private InputStream outputPipeStream;
    private InputStream errorPipeStream;

    /**
     * Private copies taken by the constructor; a null argument becomes an empty immutable list.
     */
    private final List<String> readOnlyPaths;
    private final List<String> readWritePaths;

    /**
     * Created lazily by clean and used only to schedule doClean retries.
     */
    private ScheduledExecutorService cleanupExecutor;
    private ExecutorService namedPipeHandler;

    public static void configure(String baseDeployDir, String containerRootSource, String pssToolsUsrDir,
            String scriptsDir) {
        // The four-argument form always selects nspawn.
        configure(baseDeployDir, containerRootSource, pssToolsUsrDir, scriptsDir, false);
    }

    public static void configure(String baseDeployDir, String containerRootSource, String pssToolsUsrDir,
            String scriptsDir, boolean bwrapEnabled) {
        configure(baseDeployDir, containerRootSource, pssToolsUsrDir, scriptsDir,
                bwrapEnabled ? SandboxType.bwrap : SandboxType.nspawn);
    }

    public static void configure(String baseDeployDir, String containerRootSource, String pssToolsUsrDir,
            String scriptsDir, SandboxType type) {
        // This overwrites static state shared by every instance, and secureCommand reads it at
        // call time, so reconfiguring affects sandboxes that already exist.
        sandboxingEnabled = true;
        baseDeployPath = Paths.get(baseDeployDir);
        containerRootSourcePath = Paths.get(containerRootSource);
        pssToolsUsrPath = Paths.get(pssToolsUsrDir);
        scriptsPath = Paths.get(scriptsDir);
        sandboxType = type;
        LOG.info("Configuring sandbox for %s", type);
    }

    Sandbox(String scriptName, boolean hasNamedOutputPipe, boolean hasNamedErrorPipe, String network,
            List<String> readOnlyPaths, List<String> readWritePaths) {
        this.scriptName = scriptName;
        this.hasNamedOutputPipe = hasNamedOutputPipe;
        this.hasNamedErrorPipe = hasNamedErrorPipe;
        this.network = network;
        this.readOnlyPaths = readOnlyPaths != null ? new ArrayList<>(readOnlyPaths) : Collections.emptyList();
        this.readWritePaths = readWritePaths != null ? new ArrayList<>(readWritePaths) : Collections.emptyList();
        signature = StringUtil.generateSignature(8);
    }

    void setup() throws IOException, InterruptedException {
        // Resulting layout: baseDeploy/<signature>/pss-utils-<signature>/usr.
        instanceDir = Files.createDirectories(Paths.get(baseDeployPath.toString(), signature));
        Path containerDir = Files.createDirectories(Paths.get(instanceDir.toString(), "pss-utils-" + signature));
        Files.createDirectories(Paths.get(containerDir.toString(), "usr"));

        // Copy the script
        Path script = Paths.get(scriptsPath.toString(), scriptName);
        if (!Files.exists(script)) {
            throw new IOException("Missing script : " + script);
        }

        // SCRIPTS is absolute, but Paths.get joins the two strings instead of resolving them, so
        // the copy lands under containerDir rather than at the real SCRIPTS path.
        Path scriptDirPath = Paths.get(containerDir.toString(), SCRIPTS);
        Files.createDirectories(scriptDirPath);
        Files.copy(script, Paths.get(scriptDirPath.toString(), scriptName), StandardCopyOption.REPLACE_EXISTING);

        // The pipe handler thread pool exists only when at least one pipe is requested; the
        // get*PipeStream methods submit their blocking opens to it.
        if (hasNamedOutputPipe || hasNamedErrorPipe) {
            namedPipeHandler = Executors.newCachedThreadPool(new ThreadUtil.NamedThreadFactory(
                    new ThreadUtil.FixedThreadNamer("pipeHandler-" + scriptName, false), false, 0));
            if (hasNamedOutputPipe) {
                outputPipe = ProcessUtils.createNamedPipe(instanceDir, "op_" + signature);
            }
            if (hasNamedErrorPipe) {
                errorPipe = ProcessUtils.createNamedPipe(instanceDir, "ep_" + signature);
            }
        }
    }

    public void clean() {
        LOG.info("Cleaning sandbox resources : %s", instanceDir);
        if (namedPipeHandler != null) {
            // shutdownNow interrupts any handler thread still blocked opening a pipe before the
            // pipes are deleted.
            namedPipeHandler.shutdownNow();
            namedPipeHandler = null;
        }
        if (cleanupExecutor == null) {
            cleanupExecutor = ThreadUtil.newSingleThreadScheduledExecutor("sandbox-cleanup", 0, true, false);
        }
        // The first attempt runs on the caller's thread; only retries go through cleanupExecutor.
        doClean(0);
    }

    void doClean(int retry) {
        try {
            // A pipe is deleted even if its stream was never opened, so that instanceDir can be
            // removed below.
            if (hasNamedOutputPipe && outputPipe != null) {
                try {
                    if (outputPipeStream != null) outputPipeStream.close();
                } catch (IOException e) {
                    LOG.error(e, "Error closing output pipe stream");
                }
                outputPipeStream = null;
                outputPipe.delete();
            }

            if (hasNamedErrorPipe && errorPipe != null) {
                try {
                    if (errorPipeStream != null) errorPipeStream.close();
                } catch (IOException e) {
                    LOG.error(e, "Error closing error pipe stream");
                }
                errorPipeStream = null;
                errorPipe.delete();
            }

            // Any exception here or above, including a failed delete, falls into the retry path
            // below.
            Files.delete(instanceDir);
        } catch (Throwable e) {
            // Retries continue while retry is at most 3: doClean(0) through doClean(3) each
            // schedule the next attempt 5 seconds later, and if doClean(4) fails the failure is
            // logged, giving five attempts in all.
            if (retry <= 3) {
                cleanupExecutor.schedule(() -> doClean(retry + 1), 5, TimeUnit.SECONDS);
                return;
            }
            LOG.info("Failed to cleanup after %s attempts. %s : %s", retry, instanceDir, e.getMessage());
        }
        // This is reached only after success or after the last failed attempt; the early return
        // above keeps the executor alive for a pending retry.
        if (cleanupExecutor != null) {
            cleanupExecutor.shutdownNow();
        }
    }

    public ProcessCommand secureCommand(ProcessCommand command, String description) {
        ProcessCommand securedCommand;

        if (sandboxType == SandboxType.bwrap) {
            securedCommand = ProcessCommand.noArgs(Paths.get(scriptsPath.toString(), RUN_BWRAP).toString())
                    .setDescription("[boxed]" + description);
        } else {
            securedCommand = ProcessCommand.noArgs("sudo").setDescription("[boxed]" + description);
            securedCommand.add(Paths.get(scriptsPath.toString(), RUN).toString());
        }

        List<String> mounts = new ArrayList<>();

        // The launcher takes positional arguments in this order: signature, base deploy directory,
        // container root source. The sandbox flags follow, and the wrapped command comes last.
        securedCommand.add(signature);
        securedCommand.add(baseDeployPath.toString());
        securedCommand.add(containerRootSourcePath.toString());

        if (sandboxType == SandboxType.bwrap) {
            // Each branch emits the same intent in its own tool's syntax: bwrap takes separate
            // flag, source and destination arguments, while nspawn takes a single
            // --flag=source:dest argument.
            if (network == null) {
                securedCommand.add("--unshare-net");
            }
            securedCommand.add("--setenv").add("LD_LIBRARY_PATH").add("/opt/pss/usr/lib64");
            securedCommand.add("--ro-bind").add(scriptsPath.toString()).add(SCRIPTS);
            securedCommand.add("--ro-bind").add(pssToolsUsrPath + "/bin").add("/opt/pss/usr/bin");
            securedCommand.add("--ro-bind").add(pssToolsUsrPath + "/lib64").add("/opt/pss/usr/lib64");
        } else {
            if (network == null) {
                securedCommand.add("--private-network");
            }
            securedCommand.add("--bind-ro=" + pssToolsUsrPath + "/bin:/opt/pss/usr/bin");
            securedCommand.add("--bind-ro=" + pssToolsUsrPath + "/lib64:/opt/pss/usr/lib64");
        }

        // mounts records each bound source so later paths beneath it are skipped; the scripts
        // directory bound for bwrap is not recorded.
        mounts.add(pssToolsUsrPath + "/bin");
        mounts.add(pssToolsUsrPath + "/lib64");

        // Each pipe is bound at the same absolute path inside the sandbox, so the host-side path
        // passed by insertPipeArgs is valid inside it too.
        if (hasNamedOutputPipe) {
            if (sandboxType == SandboxType.bwrap) {
                securedCommand.add("--bind").add(outputPipe.getAbsolutePath()).add(outputPipe.getAbsolutePath());
            } else {
                securedCommand.add("--bind=" + outputPipe.getAbsolutePath());
            }
            mounts.add(outputPipe.getAbsolutePath());
        }

        if (hasNamedErrorPipe) {
            if (sandboxType == SandboxType.bwrap) {
                securedCommand.add("--bind").add(errorPipe.getAbsolutePath()).add(errorPipe.getAbsolutePath());
            } else {
                securedCommand.add("--bind=" + errorPipe.getAbsolutePath());
            }
            mounts.add(errorPipe.getAbsolutePath());
        }

        // Path.startsWith compares whole name elements, so with tools at /t the path /t/bin/x is
        // skipped, but /t/binx is mounted. A repeated path is also skipped, because a path starts
        // with itself.
        readOnlyPaths.forEach(path -> {
            if (mounts.stream().noneMatch(m -> Paths.get(path).startsWith(m))) {
                if (sandboxType == SandboxType.bwrap) {
                    securedCommand.add("--ro-bind").add(path).add(path);
                } else {
                    securedCommand.add("--bind-ro=" + path);
                }
                mounts.add(path);
            } else {
                LOG.info("Skipping sandbox r/o mount of %s as parent dir already mounted.", path);
            }
        });

        // Read-write paths are checked after the read-only ones, so a read-write path under an
        // already mounted read-only path is skipped and stays read-only.
        readWritePaths.forEach(path -> {
            if (mounts.stream().noneMatch(m -> Paths.get(path).startsWith(m))) {
                if (sandboxType == SandboxType.bwrap) {
                    securedCommand.add("--bind").add(path).add(path);
                } else {
                    securedCommand.add("--bind=" + path);
                }
                mounts.add(path);
            } else {
                LOG.info("Skipping sandbox r/w mount of %s as parent dir already mounted.", path);
            }
        });

        // The wrapped command's arguments go last, after every sandbox flag.
        securedCommand.add(command.toStringArray());

        return securedCommand;
    }

    public File getOutputPipe() {
        return outputPipe;
    }

    public File getErrorPipe() {
        return errorPipe;
    }

    public boolean hasNamedOutputPipe() {
        return hasNamedOutputPipe;
    }

    public boolean hasNamedErrorPipe() {
        return hasNamedErrorPipe;
    }

    public InputStream getOutputPipeStream() {
        // The stream is opened lazily once; while it is still null, every later call tries again.
        if (hasNamedOutputPipe && outputPipeStream == null) {
            try {
                // If the pipe is a FIFO, opening it for reading blocks until a writer opens it, so
                // the open runs on the handler thread and the wait here is bounded at 5 seconds.
                Future<FileInputStream> future = namedPipeHandler.submit(() -> new FileInputStream(outputPipe));
                try {
                    outputPipeStream = future.get(5, TimeUnit.SECONDS);
                } catch (InterruptedException | TimeoutException e) {
                    try {
                        // Opening the write end pairs with the blocked read-side open, which lets
                        // the handler thread return before the future is cancelled.
                        OutputStream os = new FileOutputStream(outputPipe);
                        os.close();
                    } catch (Throwable t) {
                        // Ok as we need to force unblock the other thread
                    }
                    future.cancel(true);
                    throw e;
                }
            } catch (Throwable e) {
                // On any failure, including ExecutionException from get or a missing handler after
                // clean, the error is logged and null is returned; an interrupt is re-asserted on
                // the calling thread.
                LOG.error(e, "Unable to create input stream for output pipe");
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return outputPipeStream;
    }

    public InputStream getErrorPipeStream() {
        // Mirrors getOutputPipeStream for the error pipe, with the same 5-second bound and the
        // same write-side unblock.
        if (hasNamedErrorPipe && errorPipeStream == null) {
            try {
                Future<FileInputStream> future = namedPipeHandler.submit(() -> new FileInputStream(errorPipe));
                try {
                    errorPipeStream = future.get(5, TimeUnit.SECONDS);
                } catch (InterruptedException | TimeoutException e) {
                    try {
                        OutputStream os = new FileOutputStream(errorPipe);
                        os.close();
                    } catch (Throwable t) {
                        // Ok as we need to force unblock the other thread
                    }
                    future.cancel(true);
                    throw e;
                }
            } catch (Throwable e) {
                LOG.error(e, "Unable to create input stream for error pipe");
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return errorPipeStream;
    }

    public static Sandbox boxFFProbe(List<String> readOnlyPaths, boolean needsNetwork)
            throws IOException, InterruptedException {
        // ffprobe always gets both pipes and no read-write paths.
        Sandbox sandbox = new Sandbox(FFPROBE, true, true, needsNetwork ? "" : null, readOnlyPaths, null);
        sandbox.setup();
        return sandbox;
    }

    public static Sandbox boxFFMpeg(List<String> readOnlyPaths, List<String> readWritePaths, boolean needsNetwork)
            throws IOException, InterruptedException {
        // The list is copied so the caller's list is not modified by the fonts entry; a null
        // readOnlyPaths makes this throw.
        readOnlyPaths = new ArrayList<>(readOnlyPaths);
        readOnlyPaths.add("/etc/fonts");
        Sandbox sandbox = new Sandbox(FFMPEG, true, true, needsNetwork ? "" : null, readOnlyPaths, readWritePaths);
        sandbox.setup();
        return sandbox;
    }

    public static Sandbox boxCodecServer(String fontPath, boolean hasNamedOutputPipe, boolean hasNamedErrorPipe)
            throws IOException, InterruptedException {
        // The empty string counts as network enabled, so the codec server never gets the isolation
        // flag; a null fontPath gives no read-only paths.
        Sandbox sandbox = new Sandbox(PSSCS, hasNamedOutputPipe, hasNamedErrorPipe, /* needsNetwork */ "",
                fontPath == null ? null : Collections.singletonList(fontPath), null);
        sandbox.setup();
        return sandbox;
    }

    public static String ffProbePath() {
        // The script's path as seen inside the sandbox, under SCRIPTS.
        return Paths.get(SCRIPTS, FFPROBE).toString();
    }

    public static String ffMpegPath() {
        return Paths.get(SCRIPTS, FFMPEG).toString();
    }

    public static String codecServerPath() {
        return Paths.get(SCRIPTS, PSSCS).toString();
    }

    public static boolean isSandboxingEnabled() {
        return sandboxingEnabled;
    }

    public void insertPipeArgs(List<String> arguments) {
        // Both pipe options are inserted at index 0, output last, so for args [a] the result is
        // [--npout, out, --nperr, err, a].
        if (hasNamedErrorPipe) {
            arguments.addAll(0, CollectionUtil.list("--nperr", getErrorPipe().toString()));
        }
        if (hasNamedOutputPipe) {
            arguments.addAll(0, CollectionUtil.list("--npout", getOutputPipe().toString()));
        }
    }
}
