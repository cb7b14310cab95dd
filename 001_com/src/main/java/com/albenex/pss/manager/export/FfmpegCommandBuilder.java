package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.TempFileAccess;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Sandbox;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFileInputFile;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilter;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterArg;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterChain;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterGraph;
import com.albenex.pss.util.ffmpeg.AvUtil.AvFilterLink;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Assembles an ffmpeg command line and runs it. Arguments are kept in the order they are added,
 * so input options go before the input they belong to ({@link #inputSingleFile}), and output
 * options before {@link #outputFile}. A filter graph built through {@link #filters()} is written
 * out with its stream maps by {@link #completeFilters}.
 *
 * <p>The run reports progress through ffmpeg's machine-readable progress output, and stops ffmpeg
 * when that output has stalled for longer than the configured hang timeout.</p>
 */
public class FfmpegCommandBuilder {

  private static final Log LOG = Log.makeLog();

  /**
   * Matches ffmpeg's progress line for the output position (given in microseconds), capturing
   * tenths of a second, the unit of the export tasks' progress steps: "out_time_ms=12345678"
   * gives 123. Positions under a tenth of a second don't match.
   */
  static final String PROGRESS_TENTHS_REGEX = "out_time_ms=(\\d+)\\d{5}";

  /** Sample rate of generated silence when the caller names none. */
  static final int DEFAULT_SILENCE_SAMPLE_RATE = 48000;

  private final String ffmpegTool;
  private final int hangTimeoutSecs;

  private final List<String> args = new ArrayList<>();
  private final AvFilterGraph filters = new AvFilterGraph();
  private String description = "ffmpeg";
  /**
   * Set when any input is a URL; a sandboxed run then gets network access.
   */
  private boolean needsNetwork;

  /**
   * Local files the command reads; a sandboxed run mounts them read-only.
   */
  protected final Set<String> inputs = new LinkedHashSet<>();

  protected File outputFile;

  public FfmpegCommandBuilder(InitSettings initSettings) {
    this(initSettings.getFfmpegTool(), initSettings.getFfmpegHangTimeoutSecs());
  }

  /**
   * @param ffmpegTool The ffmpeg program.
   * @param hangTimeoutSecs How long ffmpeg may go without reporting progress before it is
   *   stopped; 0 or less for no limit.
   */
  public FfmpegCommandBuilder(String ffmpegTool, int hangTimeoutSecs) {
    this.ffmpegTool = ffmpegTool;
    this.hangTimeoutSecs = hangTimeoutSecs;
  }

  /**
   * Names the process in the log and its output threads.
   */
  public FfmpegCommandBuilder setDescription(String description) {
    this.description = description;
    return this;
  }

  public FfmpegCommandBuilder add(String... arguments) {
    Collections.addAll(args, arguments);
    return this;
  }

  public FfmpegCommandBuilder addAll(Collection<String> arguments) {
    args.addAll(arguments);
    return this;
  }

  /**
   * Records files that the command reads through some other file (such as a concat list), so a
   * sandboxed run can read them too.
   */
  public void addInputs(Collection<String> paths) {
    inputs.addAll(paths);
  }

  public AvFileInputFile inputSingleFile(File file) {
    return inputSingleFile(file.getPath(), FileType.FILE);
  }

  /**
   * A file store file, by its local path or the URL that serves it.
   */
  public AvFileInputFile inputSingleFile(TempFileAccess access) {
    String argument = access.getFfmpegArgument();
    // Only http and https count as URLs. Any other argument is treated as a local path and added
    // to inputs.
    boolean isUrl = argument.startsWith("http://") || argument.startsWith("https://");
    return inputSingleFile(argument, isUrl ? FileType.URL : FileType.FILE);
  }

  /**
   * Adds "-i path" and returns the input, whose streams the filters can use.
   */
  public AvFileInputFile inputSingleFile(String path, FileType type) {
    if (type == FileType.URL) {
      needsNetwork = true;
    } else {
      // Local paths are mounted into the sandbox; URLs are not.
      inputs.add(path);
    }
    add("-i", path);
    // The graph's file is created right after its -i argument, so both follow the same order.
    return filters.newFile();
  }

  public AvFilterGraph filters() {
    return filters;
  }

  /**
   * A stereo silence source in the filter graph, at the given sample rate (48 kHz when null). It
   * has no end, so the output needs a duration ("-t").
   */
  public AvFilterLink getSilentAudio(Integer sampleRate) {
    AvFilterChain chain = filters.newChain(null);
    chain.add(new AvFilter("anullsrc")
        .addArg(new AvFilterArg("channel_layout", "stereo"))
        .addArg(new AvFilterArg("sample_rate", String.valueOf(sampleRate != null ? sampleRate : DEFAULT_SILENCE_SAMPLE_RATE))));
    return chain.getOutLink();
  }

  /**
   * Adds the rotation or flip of the transform to the chain; the identity adds nothing.
   */
  public void transform(AvFilterChain chain, SimpleTransformMatrix transform) {
    if (transform == null) {
      return;
    }
    // A constant with no case adds nothing.
    switch (transform) {
      case IDENT:
        break;
      // transpose=1 turns 90° clockwise and 2 counterclockwise; 3 and 0 are those turns with a
      // vertical flip.
      case ROT_90:
        chain.add(new AvFilter("transpose").addArg(1));
        break;
      // An hflip and a vflip together give a 180° turn.
      case ROT_180:
        chain.add(new AvFilter("hflip"));
        chain.add(new AvFilter("vflip"));
        break;
      case ROT_270:
        chain.add(new AvFilter("transpose").addArg(2));
        break;
      case HFLIP:
        chain.add(new AvFilter("hflip"));
        break;
      case VFLIP:
        chain.add(new AvFilter("vflip"));
        break;
      case ROT_90_VFLIP:
        chain.add(new AvFilter("transpose").addArg(3));
        break;
      case ROT_270_VFLIP:
        chain.add(new AvFilter("transpose").addArg(0));
        break;
    }
  }

  /**
   * Writes the filter graph (when it has any filter) and maps each given stream into the output;
   * null links are skipped. With a fixed frame rate, the output keeps a constant frame rate.
   */
  public void completeFilters(boolean fixedFrameRate, AvFilterLink... outputs) {
    if (!filters.isEmpty()) {
      add("-filter_complex", filters.toString());
    }
    for (AvFilterLink link : outputs) {
      if (link != null) {
        // Once any -map is given, ffmpeg writes only the mapped streams.
        add("-map", link.toMapName());
      }
    }
    if (fixedFrameRate) {
      // cfr duplicates or drops frames to hold the rate constant.
      add("-fps_mode", "cfr");
    }
  }

  public void outputFile(File file) {
    this.outputFile = file;
  }

  /**
   * The full command: the program, the global options, the arguments in the order they were
   * added, then the output file.
   */
  List<String> buildArguments() {
    // outputFile must be set before run.
    if (outputFile == null) {
      throw new IllegalStateException("No output file for " + description);
    }
    List<String> all = new ArrayList<>();
    all.add(ffmpegTool);
    // -nostdin keeps ffmpeg off the console and -y overwrites the output without asking. -progress
    // pipe:1 writes the key=value lines on stdout that run watches, and -nostats drops the status
    // line on stderr.
    Collections.addAll(all, "-hide_banner", "-nostdin", "-y", "-nostats", "-progress", "pipe:1");
    all.addAll(args);
    all.add(outputFile.getPath());
    return all;
  }

  /**
   * Runs ffmpeg and waits for it. A non-zero exit, or a stall longer than the hang timeout, gives
   * an IOException.
   *
   * @param env Extra environment variables, or null.
   * @param progressMonitor Told the output position in tenths of a second as ffmpeg reports it, or null.
   */
  public void run(Map<String, String> env, ProgressMonitor progressMonitor) throws InterruptedException, IOException {
    List<String> arguments = buildArguments();

    Sandbox sandbox = null;
    if (Sandbox.isSandboxingEnabled()) {
      // Inside the sandbox, only the output's folder is writable.
      File outputDir = outputFile.getAbsoluteFile().getParentFile();
      sandbox = Sandbox.boxFFMpeg(new ArrayList<>(inputs), Collections.singletonList(outputDir.getPath()), needsNetwork);
      // The sandbox's ffmpeg replaces the configured tool.
      arguments.set(0, Sandbox.ffMpegPath());
      List<String> rest = new ArrayList<>(arguments.subList(1, arguments.size()));
      // The pipe arguments are inserted after the program name, which is put back in front.
      sandbox.insertPipeArgs(rest);
      arguments = new ArrayList<>(arguments.subList(0, 1));
      arguments.addAll(rest);
    }

    ProcessCommand command = ProcessCommand.withArgs(arguments.get(0), arguments.subList(1, arguments.size()).toArray(new String[0]))
        .setDescription(description);
    if (env != null) {
      command.setEnv(env);
    }
    // Set again on the secured command, since the sandbox may wrap this one in another.
    command.setTerminateOnInterruptedException(true);
    ProcessCommand secured = sandbox != null ? sandbox.secureCommand(command, description) : command;
    secured.setTerminateOnInterruptedException(true);

    // A one-element array, so the stream filter can update it.
    final long[] lastOutput = {System.nanoTime()};
    // Any byte on stdout, progress lines included, resets the hang clock.
    ProcessUtils.FilterFactory watchdog = os -> new FilterOutputStream(os) {
      @Override
      public void write(int b) throws IOException {
        lastOutput[0] = System.nanoTime();
        super.write(b);
      }
    };
    ProcessUtils.FilterFactory[] stdout = progressMonitor == null
        ? new ProcessUtils.FilterFactory[] {watchdog}
        : new ProcessUtils.FilterFactory[] {watchdog, RegexProgressMatcher.createFactory(progressMonitor, PROGRESS_TENTHS_REGEX)};
    // stderr is captured only for the failure message.
    ProcessUtils.CaptureFilterFactory stderr = new ProcessUtils.CaptureFilterFactory();

    LOG.info("Running: %s", secured.toCommand());
    int result;
    try {
      Process process = ProcessUtils.execBackground(secured, stdout, new ProcessUtils.FilterFactory[] {stderr}, sandbox);
      try {
        // Polls each second while ffmpeg runs. For example, a 300-second timeout stops ffmpeg
        // after about 300 to 301 silent seconds.
        while (!process.waitFor(1, TimeUnit.SECONDS)) {
          if (hangTimeoutSecs > 0 && System.nanoTime() - lastOutput[0] > TimeUnit.SECONDS.toNanos(hangTimeoutSecs)) {
            process.destroy();
            // Waits for the stopped process to end before the sandbox is cleaned in finally.
            process.waitFor();
            throw new IOException(String.format("%s made no progress for %s seconds and was stopped", description, hangTimeoutSecs));
          }
        }
        result = process.waitFor();
      } catch (InterruptedException e) {
        // An interrupt stops ffmpeg before the exception goes on.
        process.destroy();
        throw e;
      }
    } finally {
      // Cleaned after success, failure or interrupt.
      if (sandbox != null) {
        sandbox.clean();
      }
    }

    if (result != 0) {
      String errors = stderr.utf8();
      // Only the last 2000 characters of stderr are kept for the message.
      if (errors.length() > 2000) {
        errors = errors.substring(errors.length() - 2000);
      }
      throw new IOException(String.format("%s failed with exit code %s: %s", description, result, errors.trim()));
    }
  }
}
