/*
 * Presents a local directory as a device, listing, streaming and deleting the files in it and
 * keeping assignment metadata as JSON in hidden files inside it. Each public operation hands its
 * work to the executor as a task and reports back through callbacks. The file list from the last
 * scan is cached in a field, so listFiles without a rescan returns whatever the previous scan
 * left. Caller-supplied names for streaming and deleting pass through resolveInRoot, while the
 * metadata helpers resolve their fixed names against root directly.
 */
package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.discovery.ssh.json.ChargerStatus;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.discovery.util.jetty.PathRangeContentProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.log4j.Logger;

public class DirectoryDeviceController extends BaseDeviceController implements DeviceController {
  private static Logger LOG = Log.makeLog();
  private static Gson gson = new GsonBuilder().create();
  /**
   * Names that scan skips, so the metadata files are never reported as device files.
   */
  private static List<String> metadataFiles = new ArrayList<String>();
  private static final String SERIAL_FILE = ".serial";
  private static final String FIELD_TRIP_FILE = ".fieldtrip";
  private static final String REASSIGN_FILE = ".reassign";

  static {
    metadataFiles.add(SERIAL_FILE);
    metadataFiles.add(FIELD_TRIP_FILE);
    metadataFiles.add(REASSIGN_FILE);
  }

  Path root;
  /**
   * Result of the most recent scan: null until the first scan, and replaced rather than appended
   * to on each rescan.
   */
  List<ExternalAgentFileAdto> files;

  public DirectoryDeviceController(Device device, ScheduledExecutorService executor) {
    super(device, executor);
    root = Paths.get(device.getPath());
  }

  private List<ExternalAgentFileAdto> getFiles() {
    return files;
  }

  /**
   * Rejects any name that, once normalized against the absolute root, lands outside the root or on
   * the root itself.
   */
  private Path resolveInRoot(String file) throws IOException {
    Path base = root.toAbsolutePath().normalize();
    Path resolved = base.resolve(file).normalize();
    // For root /data/dev, "x/../../etc" normalizes to /data/etc and fails startsWith, and "."
    // normalizes to the root and fails the equality check; only entries below the root pass.
    if (!resolved.startsWith(base) || resolved.equals(base)) {
      throw new IOException("File outside device directory: " + file);
    }
    // Returns root.resolve(file) as given, not the normalized absolute path, so a relative root
    // yields a relative path.
    return root.resolve(file);
  }

  // Lists the regular files in the root, skipping the metadata files
  private List<ExternalAgentFileAdto> scan() throws IOException {
    // The field is replaced before listing, so an exception part-way through leaves a partial list
    // cached for later non-rescan calls.
    files = new ArrayList<ExternalAgentFileAdto>();
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
      for (Path file : stream) {
        if (!Files.isDirectory(file) && !metadataFiles.contains(file.getFileName().toString())) {
          ExternalAgentFileAdto record = new ExternalAgentFileAdto();
          // Drops root's name elements from the entry path, giving the name relative to root,
          // which is also used as the import name.
          record.deviceFile = file.subpath(root.getNameCount(), file.getNameCount()).toString();
          record.importFile = record.deviceFile;
          record.size = Files.size(file);

          // The file's last-modified time is reported as its start timestamp.
          record.startTimestamp = new Date(Files.getLastModifiedTime(file).toMillis());
          // The flag comes from the name's suffix: "a.ignore" gets 0, "a.delete" gets 2, and any
          // other name, such as "a.log", gets 1.
          if (record.deviceFile.endsWith(".ignore")) {
            record.flags = 0;
          } else if (record.deviceFile.endsWith(".delete")) {
            record.flags = 2;
          } else {
            record.flags = 1;
          }
          files.add(record);
        }
      }
    }
    return files;
  }

  @Override
  public void listFiles(boolean rescan, OnFiles callback) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // Without a rescan the cached list is passed on, which is null if no scan has run yet.
        if (!rescan) {
          callback.onFiles(getFiles());
          return;
        }
        try {
          callback.onFiles(scan());
        } catch (IOException e) {
          LOG.error("Error accessing device " + getDid(), e);
          // A null list tells the callback the directory could not be read.
          callback.onFiles(null);
        }
      }
    });
  }

  /**
   * Returns null when the file is missing, unreadable or blank after trimming; a Gson syntax error
   * is unchecked and propagates to the caller.
   */
  private ExternalAgentDeviceMetadataAdto readMetadata(String file) {
    String data = readFile(file);
    if (!StringUtil.isEmpty(data)) {
      return gson.fromJson(data, ExternalAgentDeviceMetadataAdto.class);
    }
    return null;
  }

  /**
   * Starts from empty metadata and merges the reassign record first, then the field-trip record; a
   * missing file contributes nothing.
   */
  private ExternalAgentDeviceMetadataAdto readMetadata() throws IOException {
    ExternalAgentDeviceMetadataAdto metadata = new ExternalAgentDeviceMetadataAdto();

    ExternalAgentDeviceMetadataAdto reassign = readMetadata(REASSIGN_FILE);
    if (reassign != null) {
      metadata.merge(reassign);
    }
    ExternalAgentDeviceMetadataAdto fieldTrip = readMetadata(FIELD_TRIP_FILE);
    if (fieldTrip != null) {
      metadata.merge(fieldTrip);
    }

    return metadata;
  }

  @Override
  public void readMetadata(OnMetadata callback) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          callback.onMetadata(readMetadata());
        } catch (IOException e) {
          // An IOException is reported as empty metadata rather than as an error.
          callback.onMetadata(new ExternalAgentDeviceMetadataAdto());
        }
      }
    });
  }

  @Override
  public void assign(ExternalAgentDeviceMetadataAdto metadata, boolean advertise, OnComplete complete, OnError error) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // With reassign set, the full record, flag included, is also saved to the reassign file.
          if (metadata.reassign != null && metadata.reassign.booleanValue()) {
            writeFile(REASSIGN_FILE, gson.toJson(metadata));
            // Clearing the flag on the caller's object keeps it out of the field-trip JSON, since
            // Gson omits null fields by default.
            metadata.reassign = null;
          }
          writeFile(FIELD_TRIP_FILE, gson.toJson(metadata));
          complete.onComplete();
        } catch (IOException e) {
          LOG.error("Failed to assign device " + getDid());
          error.onError();
        }
      }
    });
  }

  /**
   * Deletes in order; if the first delete throws, the second is not attempted.
   */
  private void unassign() throws IOException {
      deleteFile(REASSIGN_FILE);
      deleteFile(FIELD_TRIP_FILE);
  }

  @Override
  public void unassign(OnComplete complete, OnError error) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          unassign();
          complete.onComplete();
        } catch (IOException e) {
          error.onError();
        }
      }
    });
  }

  @Override
  public void getFile(String file, long offset, Long length, OnUploadStarted uploadStarted, OnError error) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        Path p = null;
        try {
          // The content provider streams the file starting at offset, with the given length.
          p = resolveInRoot(file);
          uploadStarted.onUploadStarted(new PathRangeContentProvider(p, offset, length));
        } catch (IOException e) {
          // p is still null here when resolveInRoot itself threw.
          LOG.error(getDid() + " failed to start upload " + file + " " + p);
          error.onError();
        }
      }});
  }

  /**
   * A file that is already absent counts as success.
   */
  private void deleteFile(String file) throws IOException {
      Path actualPath = resolveInRoot(file);
      if (Files.exists(actualPath)) {
        Files.delete(actualPath);
      }
  }

  @Override
  public void deleteFile(String file, OnComplete callback, OnError error) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          deleteFile(file);
          callback.onComplete();
        } catch (IOException e) {
          LOG.error("Unable to delete file" + file);
          error.onError();
        }
      }
    });
  }

  /**
   * Reads the whole file as trimmed UTF-8, giving null when it is absent, unreadable or fails to
   * read.
   */
  private String readFile(String file) {
    try {
      Path absolutePath = root.resolve(file);
      if (!Files.isReadable(absolutePath)) {
        return null;
      }
      return new String(Files.readAllBytes(absolutePath), StandardCharsets.UTF_8).trim();
    } catch (IOException e) {
      LOG.error(e);
      return null;
    }
  }

  private void writeFile(String file, String data) throws IOException {
    // Creates or truncates the file, and SYNC makes each write reach storage before returning.
    Files.write(root.resolve(file), data.getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE,
        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.SYNC);
  }

  @Override
  public void updateDevice(Device device) {
    LOG.info("Update DirectoryDeviceController not required.");
  }

  @Override
  public void idle(OnComplete complete) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        complete.onComplete();
      }});
  }

  @Override
  public void shutdown() {
    LOG.info(getDid() + ": Shutdown");
  }

  @Override
  public BatteryStatus getBatteryStatus() {
    return new BatteryStatus(ChargerStatus.done);
  }
}
