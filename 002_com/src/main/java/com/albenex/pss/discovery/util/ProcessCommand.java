/*
 * Describes an external command to run: its argument list, working directory, optional
 * description, extra environment variables, and how waiting for it reacts to a timeout or an
 * interruption. Static factories create it and chainable setters adjust it. ProcessUtils reads it
 * back through the getters and toStringArray to start and supervise the process. Null or empty
 * arguments are dropped as they are added, so only add ever filters the list.
 */
package com.albenex.pss.discovery.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessCommand {

  private static final File CURRENT_FOLDER = new File(".");

  final private static boolean DEBUG_SHOW_ENV = false;

  private List<String> parameters;
  private File workingDir;
  private String description;
  /**
   * Null means no extra variables; the getter then returns an empty map.
   */
  private Map<String, String> environmentVariables;
  /**
   * Zero by default, which ProcessUtils treats as waiting with no timeout.
   */
  private long joinTimeoutMs;
  private boolean terminateOnJoinTimeout;
  private boolean terminateOnInterruptedException;

  /**
   * A null working directory becomes "." and the environment map is copied. The command goes
   * through add, so a null or empty cmd is silently left out of the parameter list.
   */
  private ProcessCommand(String description, File workingDir, Map<String, String> environment, String cmd, String... args) {
    this.description = description;
    if (workingDir == null) {
      this.workingDir = CURRENT_FOLDER;
    } else {
      this.workingDir = workingDir;
    }
    if (environment != null) {
      this.environmentVariables = new HashMap<>(environment);
    } else {
      this.environmentVariables = null;
    }
    this.parameters = new ArrayList<>();
    add(cmd);
    if (args != null) {
      add(args);
    }
  }

  /**
   * The asserts run only when assertions are enabled, and they require cmd to have no surrounding
   * whitespace.
   */
  public static ProcessCommand noArgs(String cmd) {
    assert cmd != null;
    assert cmd.trim().equals(cmd);
    return new ProcessCommand(null, null, null, cmd);
  }

  public static ProcessCommand withArgs(String cmd, String... args) {
    assert cmd != null;
    assert cmd.trim().equals(cmd);
    return new ProcessCommand(null, null, null, cmd, args);
  }

  public static ProcessCommand exe(File exe, String... args) {
    return withArgs(exe.getPath(), args);
  }

  /**
   * Unlike the constructor, this does not replace null with "."; ProcessBuilder then uses the
   * JVM's current directory.
   */
  public ProcessCommand setWorkingDir(File workingDir) {
    this.workingDir = workingDir;
    return this;
  }

  public ProcessCommand setDescription(String description) {
    this.description = description;
    return this;
  }

  /**
   * The map is created on first use; setting a name again overwrites its value.
   */
  public ProcessCommand setEnv(String name, String value) {
    if (environmentVariables == null) {
      environmentVariables = new HashMap<>();
    }
    environmentVariables.put(name, value);
    return this;
  }

  /**
   * A null map is ignored, and entries in vars override existing ones with the same name.
   */
  public ProcessCommand setEnv(Map<String, String> vars) {
    if (vars != null) {
      if (environmentVariables == null) {
        environmentVariables = new HashMap<>(vars);
      } else {
        environmentVariables.putAll(vars);
      }
    }
    return this;
  }

  public ProcessCommand add(String ... params) {
    for (String param : params) {
      if (param == null || param.length() == 0) {
        continue;
      }
      this.parameters.add(param);
    }
    return this;
  }

  public ProcessCommand replace(String lookFor, String replaceWith) {
    return replace(lookFor, new String[] {replaceWith});
  }

  /**
   * A parameter matches when its trimmed form equals lookFor, and it is replaced in place by every
   * element of replaceWith in order. For example, replacing "%f" in [cp, %f, /tmp] with {a, b}
   * gives [cp, a, b, /tmp]. Replacement values are not filtered the way add filters them.
   */
  public ProcessCommand replace(String lookFor, String[] replaceWith) {
    List<String> newParams = new ArrayList<String>();
    for (int p=0; p<parameters.size(); ++p) {
      String part = parameters.get(p);
      if (part.trim().equals(lookFor)) {
        for (String replace : replaceWith) {
          newParams.add(replace);
        }
      } else {
        newParams.add(part);
      }
    }
    parameters = newParams;

    return this;
  }

  public File getWorkingDir() {
    return this.workingDir;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Returns a read-only view, so callers cannot change the stored variables through it.
   */
  public Map<String, String> getEnvironmentVariables() {
    if (environmentVariables == null) {
      return Collections.emptyMap();
    }
    return Collections.unmodifiableMap(environmentVariables);
  }

  public long getJoinTimeoutMs() {
    return this.joinTimeoutMs;
  }

  public boolean getTerminateOnJoinTimeout() {
    return terminateOnJoinTimeout;
  }

  public boolean getTerminateOnInterruptedException() {
    return terminateOnInterruptedException;
  }

  /**
   * A timeout greater than zero enables the timed wait in ProcessUtils. The flag chooses between
   * destroying the process and throwing a RuntimeException when the timeout passes.
   */
  public void setJoinTimeout(long joinTimeoutMs, boolean terminateOnJoinTimeout) {
    this.joinTimeoutMs = joinTimeoutMs;
    this.terminateOnJoinTimeout = terminateOnJoinTimeout;
  }

  public void setTerminateOnInterruptedException(boolean terminate) {
    this.terminateOnInterruptedException = terminate;
  }

  public String[] toStringArray() {
    return parameters.toArray(new String[parameters.size()]);
  }

  @Override
  public String toString() {

    return "ProcessCommand: {" + StringUtil.cList(this.parameters) + "}";
  }

  public String toCommand() {
    return StringUtil.join(toStringArray());
  }

}
