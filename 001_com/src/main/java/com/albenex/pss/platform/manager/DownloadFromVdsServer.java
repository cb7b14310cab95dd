/*
 * Command-line tool that reads a fetch list of "<uri-path> <dst>" lines, builds a base URI from
 * the stored central-manager host, port and SSL setting, and downloads each path in turn to its
 * destination. The database is opened only long enough to read that base URI. One HTTP client is
 * then shared by all downloads and shut down once at the end, even when a download throws. Each
 * download streams into a ".tmp" file next to the destination, resumes with Range requests after
 * read failures, and renames the file only when the body has been copied completely.
 */
package com.albenex.pss.platform.manager;

import com.albenex.pss.manager.db.ManageWithDb;
import com.albenex.pss.manager.hibernate.SchemaCreateFailed;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.login.LoginException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.InputStreamResponseListener;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.thread.Scheduler;

public class DownloadFromVdsServer extends ManageWithDb {
  private static final Log LOG = Log.makeLog();

  public DownloadFromVdsServer() throws ClassNotFoundException, SchemaUpgradeFailed, SchemaCreateFailed, LoginException, SQLException, IOException {
  }

  /**
   * Logs and returns null when the settings say this installation does not connect to a server.
   * Otherwise the URI holds only scheme, host and port, and each fetch path is resolved against
   * it.
   */
  private URI getUriBase() throws Exception {
    try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
      Settings settings = ctxt.db.settings.get(getSettings(), null);
      if (!settings.getVdsConnectToServer()) {
        LOG.error("Cannot download from central manager unless in site mode");
        return null;
      }
      String scheme = settings.getCvmUseSsl() ? "https" : "http";
      String host = settings.getCvmHost();
      int port = settings.cvmPort();
      return new URI(scheme, null, host, port, null, null, null);
    }
  }

  /**
   * Writes to dst plus ".tmp" and moves that file onto dst only after the whole body is copied, so
   * a failed run leaves dst untouched and the partial file behind. A rejected status or a header
   * timeout throws straight out; only IOExceptions while copying the body are retried.
   */
  private static void download(HttpClient httpClient, URI uri, File dst) throws Exception {
    File tmp = new File(dst.getPath() + ".tmp");
    LOG.info("Downloading %s to %s", uri, tmp);
    // The counting stream stays open across all attempts, so its byte count is the total written
    // to the temporary file and serves as the resume offset.
    try (CountingOutputStream os = new CountingOutputStream(new FileOutputStream(tmp))) {
      int retries = 0;
      while (true) {
        // Each attempt resumes from the bytes already written, so after an IOException the retry
        // asks only for the remainder. After 1000 bytes, for example, the header is "bytes=1000-".
        long curByteCount = os.getByteCount();
        // A timeout of zero leaves the request with no overall time limit; the listener below adds
        // an idle limit instead, so a long download is not cut off just for taking long.
        Request req = httpClient.newRequest(uri)
          .timeout(0, TimeUnit.SECONDS)
          .method(HttpMethod.GET)
          .headers(h -> h.add(HttpHeader.RANGE, "bytes=" + curByteCount + "-"));
        // Once the response begins, every content chunk restarts a 60-second timer, and the timer
        // aborts the request if it expires. A stalled transfer therefore fails, while a slow but
        // steady one can run for any length of time.
        InputStreamResponseListener listener = new InputStreamResponseListener() {
          final AtomicReference<Scheduler.Task> taskRef = new AtomicReference<>();

          @Override
          public void onBegin(Response response) {
            restartBigRequestTimer();
            super.onBegin(response);
          }

          @Override
          public void onContent(Response response, ByteBuffer content, Callback callback) {
            restartBigRequestTimer();
            super.onContent(response, content, callback);
          }

          @Override
          public void onComplete(Result result) {
            cancelBigRequestTimer();
            super.onComplete(result);
          }

          private void cancelBigRequestTimer() {
            Scheduler.Task task = taskRef.get();
            if (task != null) {
              task.cancel();
            }
          }

          // Cancels any pending abort before scheduling a new one, so at most one abort task is
          // live per attempt. When it fires, the abort makes the body read fail, and the retry
          // logic below handles that failure.
          private void restartBigRequestTimer() {
            Scheduler scheduler = httpClient.getScheduler();
            cancelBigRequestTimer();
            taskRef.set(scheduler.schedule(new Runnable() {
              @Override
              public void run() {
                req.abort(new TimeoutException("Total timeout elapsed"));
              }
            }, 60, TimeUnit.SECONDS));
          }
        };
        req.send(listener);
        // Waits up to 60 seconds for the response headers. A TimeoutException here is not caught
        // inside the loop, so it ends the whole run.
        Response rsp = listener.get(60, TimeUnit.SECONDS);
        // 200 is accepted as well as 206. If a server ignores the range and sends 200 after a
        // partial attempt, the part of the body already written is skipped before copying.
        if (rsp.getStatus() != 200 && rsp.getStatus() != 206) {
          throw new Exception("GET failed: status=" + rsp.getStatus() + ", reason=" + rsp.getReason());
        }
        try {
          try (InputStream is = listener.getInputStream()) {
            if (rsp.getStatus() == 200) {
              IOUtils.skipFully(is, curByteCount);
            }
            IoUtil.copyInputStreamToOutputStream(is, os, 4096);
          }
          // The loop is left only after a copy finishes without an IOException.
          break;
        } catch (IOException e) {
          // A failed attempt counts against the limit only if it wrote nothing, and any attempt
          // that added bytes resets the counter. As long as bytes keep arriving the download
          // continues; the eleventh failure in a row with no progress raises an Error.
          if (os.getByteCount() == curByteCount) {
            // no progress
            if (++retries > 10)
              throw new Error("Too many retries");
          } else {
            retries = 0;
          }
        }
      }
    }
    LOG.info("Download complete. Renaming %s to %s", tmp, dst);
    // Without a replace option, Files.move fails if dst already exists.
    Files.move(tmp.toPath(), dst.toPath());
    LOG.info("Done");
  }

  /**
   * One fetch-list entry: the path resolved against the server base URI, and the local file it is
   * saved to.
   */
  private static class Fetch {
    public final String uriPath;
    public final File dst;

    public Fetch(String uriPath, File dst) {
      this.uriPath = uriPath;
      this.dst = dst;
    }
  }

  /**
   * Exit status is 0 only when every listed file has been downloaded. A malformed line, an empty
   * list or any Throwable exits with 1.
   */
  public static void main(String[] args) {
    try {
      if (args.length != 1) {
        System.err.println("usage: DownloadFromVdsServer: <fetch-list-file>");
        System.exit(1);
      }
      File list = new File(args[0]);
      List<Fetch> files = new ArrayList<>();
      AtomicBoolean err = new AtomicBoolean();
      try (BufferedReader r = IoUtil.utf8BufferedReader(list)) {
        AtomicInteger lineno = new AtomicInteger(1);
        // Lines are split on single whitespace characters, so the two fields must be separated by
        // exactly one space or tab. A blank line or a double space yields a word count other than
        // 2 and is reported. The counter and flag are atomic holders because the lambda cannot
        // assign captured locals.
        r.lines().forEach(line -> {
          String[] words = line.split("\\s");
          if (words.length != 2) {
            // The expected format is printed once, before the first bad line. Each bad line is
            // then echoed with its 1-based number, and parsing continues so that all errors are
            // reported together.
            if (!err.getAndSet(true)) {
              System.err.println("Expected \"<uri-path> <dst>\" on each line of file");
            }
            System.err.println("Line " + lineno.get() + ": " + line);
            lineno.incrementAndGet();
            return;
          }
          files.add(new Fetch(words[0], new File(words[1])));
          lineno.incrementAndGet();
        });
      }
      if (err.get()) {
        System.exit(1);
      }
      if (files.isEmpty()) {
        System.err.println("Fetch list is empty");
        System.exit(1);
      }

      URI uri;
      // The database wrapper is closed right after the base URI is read, before any network
      // transfer begins.
      try (DownloadFromVdsServer db = new DownloadFromVdsServer()) {
        uri = db.getUriBase();
      }
      HttpClient httpClient = HttpUtil.getHttpClient();
      try {
        // Files are fetched one after another in list order, and the first exception stops the
        // rest.
        for (Fetch file : files) {
          download(httpClient, uri.resolve(file.uriPath), file.dst);
        }
      } finally {
        HttpUtil.shutdown();
      }
      System.exit(0);
    } catch (Throwable e) {
      LOG.error(e, "Failed: %s", e.getMessage());
      System.exit(1);
    }
  }
}
