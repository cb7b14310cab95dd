package com.albenex.pss.util.process;

import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessCommand {
  /**
   * A null working directory resolves to "." so getWorkingDir is non-null unless setWorkingDir is
   * given null later.
   */
  private static final File CURRENT_FOLDER = new File(".");
  private static final boolean DEBUG_SHOW_ENV = false;

  /** Command plus all parameters */
  private List<String> parameters;

  private File workingDir;

  private String description;

  private Map<String, String> environmentVariables;

  private long joinTimeoutMs;

  private boolean terminateOnJoinTimeout;

  private boolean terminateOnInterruptedException;

  private ProcessCommand(String description, File workingDir,
      Map<String, String> environment, String cmd, String... args) {
    this.description = description;

    if (workingDir == null) {
      this.workingDir = CURRENT_FOLDER;
    } else {
      this.workingDir = workingDir;
    }

    if (environment != null) {
      // The environment map is copied, so later setEnv calls do not change the caller's map, and
      // copy() gets an independent one.
      this.environmentVariables = new HashMap<String, String>(environment);
    } else {
      this.environmentVariables = null;
    }

    this.parameters = new ArrayList<String>();

    // Null or empty cmd and args are dropped by add, so parameters may be empty and index 0 then
    // absent.
    add(cmd);
    if (args != null) {
      add(args);
    }
  }


  /**
   * Creates a new {@link ProcessCommand} with the given command and no
   * parameters
   *
   * @param cmd          cmd to start process (path + file name for exe).
   *                     Must not be padded.
   *
   * @return       {@link ProcessCommand}
   */
  public static ProcessCommand noArgs(String cmd) {
    assert cmd != null;
    assert cmd.trim().equals(cmd);
    return new ProcessCommand(null, null, null, cmd);
  }

  /**
   * Creates a new {@link ProcessCommand} with the given command and parameters
   *
   * @param cmd          cmd to start process (path + file name for exe).
   *                     Must not be padded.
   * @param args         any number of arguments passed to the program
   *
   * @return       {@link ProcessCommand}
   */
  public static ProcessCommand withArgs(String cmd, String... args) {
    assert cmd != null;
    assert cmd.trim().equals(cmd);
    return new ProcessCommand(null, null, null, cmd, args);
  }


  /**
   * Creates a new {@link ProcessCommand} running the given executable, and
   * an optional number of string arguments
   *
   * @param exe          cmd to start process - typically an executable
   * @param args         any number of arguments passed to the program
   *
   * @return       {@link ProcessCommand}
   */
  public static ProcessCommand exe(File exe, String... args) {
    return withArgs(exe.getPath(), args);
  }


  /**
   * Creates a new {@link ProcessCommand} with the given command and parameters
   * as a single string delimited by spaces, like in "copy a.txt b.txt".
   *
   * Requires that no parameter or command can contain a space (inc. file
   * paths!)
   *
   * @param cmd          cmd and parameters delimited by spaces (single
   *                     spaces!)
   *
   * @return       {@link ProcessCommand}
   */
  public static ProcessCommand splitIntoCmdAndArgs(String cmd) {
    assert cmd != null;
    // Splits on single spaces only; a quoted path containing spaces would be cut apart. Empty
    // pieces from doubled spaces are dropped by add.
    String[] bits = StringUtil.split(cmd, " ");
    return new ProcessCommand(null, null, null, bits[0],
        Arrays.copyOfRange(bits, 1, bits.length));
  }



  /**
   * Create a copy of this {@link ProcessCommand}
   *
   * @return   copy
   */
  public ProcessCommand copy() {
    // Rebuilds through the constructor so parameters and environment are copied; the join timeout
    // and terminate flags are not carried over and reset to their defaults.
    return new ProcessCommand(description, workingDir,
        environmentVariables, parameters.get(0),
        CollectionUtil.toArray(String.class, parameters.subList(1, parameters.size())));
  }



  /**
   * Set the process's working directory. Use "." to set it to the current
   * folder.
   *
   * @param workingDir                  new working directory for new
   *                                    executed process
   * @return                            ProcessCommend for chaining
   */
  public ProcessCommand setWorkingDir(File workingDir) {
    // Unlike the constructor, null is stored as given here.
    this.workingDir = workingDir;
    return this;
  }




  /**
   * Set process description (for logging)
   *
   * @param description         process description
   * @return                    ProcessCommend for chaining
   */
  public ProcessCommand setDescription(String description) {
    this.description = description;
    return this;
  }


  public ProcessCommand setEnv(String name, String value) {
    if (environmentVariables == null) {
      environmentVariables = new HashMap<String,String>();
    }
    // Creates the map on first use; a later value for the same name replaces the earlier one.
    environmentVariables.put(name, value);
    return this;
  }


  public ProcessCommand setEnv(Map<String, String> vars) {
    if (vars != null) {
      if (environmentVariables == null) {
        environmentVariables = new HashMap<String,String>(vars);
      } else {
        environmentVariables.putAll(vars);
      }
    }
    return this;
  }



  /**
   * Add parameters to the ProcessCommand
   *
   * @param params    parameters to add; null or empty ones are skipped
   *
   * @return      ProcessCommend for chaining
   */
  public ProcessCommand add(String... params) {
    for (String param : params) {
      if (param != null && param.length() != 0) {
        parameters.add(param);
      }
    }
    return this;
  }


  /**
   * Replaces one parameter with a single replacement one
   *
   * @param lookFor     find parameter with this value - parameter is
   *                    replaced/removed if it matches (trimmed)
   * @param replaceWith preplacement parameter
   *
   * @return        ProcessCommend for chaining
   */
  public ProcessCommand replace(String lookFor, String replaceWith) {
    return replace(lookFor, new String[] { replaceWith });
  }


  /**
   * Replaces one parameter with new ones
   *
   * @param lookFor     find parameter with this value - parameter is
   *                    replaced/removed if it matches (trimmed)
   * @param replaceWith preplacement parameters
   *
   * @return            ProcessCommend for chaining
   */
  public ProcessCommand replace(String lookFor, String[] replaceWith) {
    List<String> newParams = new ArrayList<String>();
    for (int p=0; p<parameters.size(); p++) {
      String part = parameters.get(p);
      // Matches the trimmed parameter against lookFor exactly; every match is replaced, and an
      // empty replaceWith array removes it. The command at index 0 can also match.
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

  /**
   * Gets the current folder to be used in launching process
   */
  public File getWorkingDir() {
    return workingDir;
  }

  /**
   * Gets the name/desceiption of the process
   */
  public String getDescription() {
    return description;
  }

  /**
   * Returns a read-only view, so callers must use setEnv to change variables.
   */
  public Map<String, String> getEnvironmentVariables() {
    if (environmentVariables == null) {
      return Collections.emptyMap();
    } else {
      return Collections.unmodifiableMap(environmentVariables);
    }
  }


  /**
   * Gets the timeout for a {@link Process#waitFor()} when executing this
   * command.
   */
  public long getJoinTimeoutMs() {
    // Zero unless setJoinTimeout was called.
    return joinTimeoutMs;
  }

  public boolean getTerminateOnJoinTimeout() {
    return terminateOnJoinTimeout;
  }

  public boolean getTerminateOnInterruptedException() {
    return terminateOnInterruptedException;
  }



  /**
   * Sets the timeout for a {@link Process#waitFor()} when executing this
   * command.
   *
   * @param joinTimeoutMs           number of milliseconds to wait for
   *                                process exit
   * @param terminateOnJoinTimeout  whether to terminate the process when the
   *                                timeout expires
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
    return "ProcessCommand: {" + StringUtil.cList(parameters) + "}";
  }



  /**
   * Joins parameters into one display string; arguments containing spaces become ambiguous, so use
   * toStringArray for execution.
   */
  public String toCommand() {
    return StringUtil.join(toStringArray());
  }

}
