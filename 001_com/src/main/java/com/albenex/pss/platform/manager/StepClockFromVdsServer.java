/*
 * Command-line tool that asks the central server for the clock offset and, when the offset is 1.5
 * seconds or more, steps the system clock by it. The server URI comes from the stored settings
 * through a short-lived database wrapper. After a step, the tool prints the time status, schedules
 * a manager restart and queries the offset again so the remaining error is logged.
 */
package com.albenex.pss.platform.manager;

import com.albenex.pss.manager.db.ManageWithDb;
import com.albenex.pss.manager.hibernate.SchemaCreateFailed;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.json.ClockSync;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpUtil;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.StringRequestContent;
import org.eclipse.jetty.http.HttpMethod;

public class StepClockFromVdsServer extends ManageWithDb {
  private static final Log LOG = Log.makeLog();

  public StepClockFromVdsServer() throws ClassNotFoundException, SchemaUpgradeFailed, SchemaCreateFailed, LoginException, SQLException, IOException {
  }

  /**
   * Logs and returns null unless the settings say this installation connects to a server.
   */
  private URI getUri() throws Exception {
    try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
      Settings settings = ctxt.db.settings.get(getSettings(), null);
      if (!settings.getVdsConnectToServer()) {
        LOG.error("Cannot obtain time from central manager unless in site mode");
        return null;
      }
      String scheme = settings.getCvmUseSsl() ? "https" : "http";
      String host = settings.getCvmHost();
      int port = settings.cvmPort();
      return new URI(scheme, null, host, port, "/api/time/sync", null, null);
    }
  }

  /**
   * Posts a fresh ClockSync as JSON and decodes the reply with the same adapter. The offset is in
   * milliseconds and is added to local time, so a positive value means the server is ahead. The
   * shared HTTP client is shut down after every call.
   */
  private static long getOffset(URI uri) throws Exception {
    Gson gson = new GsonBuilder()
      .registerTypeAdapter(ClockSync.class, new ClockSync.Adapter())
      .create();
    HttpClient httpClient = HttpUtil.getHttpClient();
    try {
      LOG.info("Fetching time from %s", uri);
      ContentResponse rsp = httpClient.newRequest(uri)
        .timeout(10, TimeUnit.SECONDS).method(HttpMethod.POST)
        .body(new StringRequestContent("application/json", gson.toJson(new ClockSync())))
        .send();
      ClockSync sync = gson.fromJson(rsp.getContentAsString(), ClockSync.class);
      long offsetMs = sync.getOffset();
      LOG.info("Clock offset %smS", offsetMs);
      return offsetMs;
    } finally {
      HttpUtil.shutdown();
    }
  }

  private static void step(URI uri) throws Exception {
    long offsetMs = getOffset(uri);
    // Offsets strictly between -1500 and 1500 ms are ignored, so 1499 does nothing while 1500
    // steps the clock.
    if (offsetMs > -1500 && offsetMs < 1500) {
      return;
    }
    // The target is in whole epoch seconds, and integer division drops the fraction. For example,
    // 1,000,000 ms local plus an offset of 5,000 ms gives "@1005".
    long abs = (System.currentTimeMillis() + offsetMs) / 1000;
    ProcessCommand cmd = ProcessCommand.withArgs("sudo", "timedatectl", "set-time", "@" + abs).setDescription("set-time");
    LOG.info("%s", cmd.toCommand());
    ProcessUtils.execForeground(cmd);
    cmd = ProcessCommand.withArgs("timedatectl", "status", "--no-pager").setDescription("time-status");
    LOG.info("%s", cmd.toCommand());
    ProcessUtils.execForeground(cmd);
    // restart the manager in about 10 seconds
    cmd = ProcessCommand.withArgs("sudo", "systemd-run", "--on-active=10", "/bin/systemctl", "restart", "pss-manager").setDescription("restart-manager-in-10s");
    LOG.info("%s", cmd.toCommand());
    ProcessUtils.execForeground(cmd);
    // The result is only logged; it shows how far off the clock still is after the step.
    getOffset(uri);
  }

  /**
   * Exits 0 on success. Any Throwable prints its stack trace and exits 1.
   */
  public static void main(String[] args) {
    try {
      URI uri;
      try (StepClockFromVdsServer db = new StepClockFromVdsServer()) {
        uri = db.getUri();
      }
      step(uri);
      System.exit(0);
    } catch (Throwable e) {
      e.printStackTrace();
      System.exit(1);
    }
  }
}
