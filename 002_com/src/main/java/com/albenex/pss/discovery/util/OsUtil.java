/*
 * Detects the operating system once, when the class loads, from the os.name property, and every
 * OS-specific helper switches on that result. Only Linux has implementations; on Windows these
 * helpers throw UnsupportedOperationException. An unset or unrecognised os.name makes class
 * initialisation throw, so no member of the class can be used. runCmd does not depend on the
 * platform and turns a nonzero exit status into IOException.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

public class OsUtil {

  private final static Logger LOG = Log.makeLog();

  private enum Platform { Linux, Windows };
  private static Platform platform;

  /**
   * Formats in the JVM's default time zone, with the date-and-time layout that timedatectl
   * set-time accepts.
   */
  private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  static {
    String osName = System.getProperty("os.name");
    if (StringUtil.isEmpty(osName)) {
      throw new UnsupportedOperationException("os.name is not defined");
    }
    // Locale.ROOT keeps the uppercasing independent of the default locale. Linux must be a prefix,
    // while WINDOWS may appear anywhere, as in "Windows 10".
    String upper = osName.toUpperCase(Locale.ROOT);
    if (upper.startsWith("LINUX")) {
      platform = Platform.Linux;
    } else if (upper.contains("WINDOWS")) {
      platform = Platform.Windows;
    } else {
      throw new UnsupportedOperationException("unsupported os.name: " + osName);
    }
  }

  public static File getConfigDir() {
    switch (platform) {
    case Linux:
      return new File("/etc/pss");
    default:
      throw new UnsupportedOperationException();
    }
  }

  public static String getHostname() {
    switch (platform) {
    case Linux:
      try {
        // The file ends with a newline, which trimToNull removes; blank content becomes null.
        String hostname = new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname")), StandardCharsets.UTF_8);
        return StringUtil.trimToNull(hostname);
      } catch (IOException e) {
        LOG.error("Error reading hostname", e);
        return null;
      }
    default:
      throw new UnsupportedOperationException();
    }
  }

  public static Watchdog newWatchdog() {
    switch (platform) {
      case Linux:
        return new LinuxWatchdog();
      default:
        throw new UnsupportedOperationException();
    }
  }

  public static void reboot() throws IOException {
    switch (platform) {
      case Linux:
        String command = "reboot";
        // Runtime.exec only starts the process: it neither waits for it nor reads its output.
        Runtime.getRuntime().exec(command);
        break;
      default:
        throw new UnsupportedOperationException();
    }
  }

  public static void restart() throws IOException {
    switch (platform) {
      case Linux:
        // --no-block makes systemctl queue the restart and return at once instead of waiting for
        // the job. Runtime.exec splits this string on whitespace.
        String command = "systemctl --no-block restart pss-discovery";
        Runtime.getRuntime().exec(command);
        break;
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Takes epoch milliseconds. An I/O error or an interruption is logged rather than thrown.
   */
  public static void setSystemTime(long ms) {
    if (platform == Platform.Linux) {
      try {
        ProcessUtils.execForeground(ProcessCommand.withArgs("timedatectl", "set-time", dateFormatter.format(new Date(ms))));
      } catch (InterruptedException | IOException e) {
        LOG.error("Failed to set system time", e);
      }
    } else {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Waits for both output consumers to finish before checking the status, so the process's output
   * is fully copied before the IOException is raised.
   */
  public static void runCmd(ProcessCommand cmd) throws InterruptedException, IOException {
    int status = ProcessUtils.execForeground(cmd, null, null, true, true);
    if (status != 0) {
      throw new IOException(cmd + " returned " + status);
    }
  }

}
