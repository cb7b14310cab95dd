/*
 * Command-line tool that loads device charge logs and battery shutdown audit events into the
 * database. main parses the -d, -a and -t options and the positional paths, then runImport handles
 * the audit CSV first, if one is given, and the paths afterwards. With -d every path belongs to
 * that one device; without it each path is either a directory named after a device or a directory
 * holding such directories. Devices missing from the database are created along the way, each in
 * its own committed context. Each log file is read whole into memory and given to
 * ChargeLogProcessor as a single chunk, together with this class's context factories.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.hibernate.SchemaCreateFailed;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.logic.device.SerialNumberUtil;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAssignmentMode;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.download.ByteProcessingPipe;
import com.albenex.pss.manager.model.download.ChargeLogProcessor;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.opencsv.CSVParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ChargeLogImport extends ManageWithDb {

  private static final Log LOG = Log.makeLog();

  /**
   * Only main creates an importer, inside try-with-resources, so it is closed when the import ends
   * or fails.
   */
  private ChargeLogImport(DomainUser user)
    throws ClassNotFoundException, SchemaUpgradeFailed, SchemaCreateFailed, SQLException, IOException {
    super(user);
  }

  /**
   * Exit status is 0 after a successful run and 1 on bad options, missing arguments or any error.
   * The outer Throwable catch also covers failures before the importer exists, such as in
   * DomainUser.forApplicationUser.
   */
  public static void main(String[] args) throws IOException {
    try {
      final DomainUser user = DomainUser.forApplicationUser();

      final Option device = Option.builder("d")
                                  .longOpt("device")
                                  .desc("The device long id")
                                  .hasArg()
                                  .argName("DEVICE_ID")
                                  .build();

      final Option audit = Option.builder("a")
                                 .longOpt("audit")
                                 .desc(
                                   "A device audit csv export with a list of shutdown events. Missing devices will " +
                                     "also be added via this list. An export can be created from the Audit Log page, " +
                                     "using an Event Type of 'RECORDING_EVENT' and a Message of 'Shut down: battery'.")
                                 .hasArg()
                                 .argName("AUDIT_FILE")
                                 .build();

      final Option timezone = Option.builder("t")
                                    .longOpt("timezone")
                                    .desc("The timezone with which to interpret audit report timestamps.")
                                    .hasArg()
                                    .argName("TIMEZONE")
                                    .build();

      final Options options = new Options();
      options.addOption(device);
      options.addOption(audit);
      options.addOption(timezone);

      CommandLine cmd = null;
      try {
        final CommandLineParser parser = new DefaultParser();
        // A parse failure prints usage, and printUsage itself exits with status 1.
        cmd = parser.parse(options, args);
      } catch (IllegalArgumentException | ParseException e) {
        System.out.println("Invalid options: " + e.getMessage());
        printUsage(options);
        return;
      }

      final List<String> argList = cmd.getArgList();
      // With no -a, no -d and no path there is nothing to do. A lone "-d X" passes this check but
      // is rejected just below.
      if (!cmd.hasOption("a") && !cmd.hasOption("d") && argList.isEmpty()) {
        printUsage(options);
        return;
      }

      try (ChargeLogImport importer = new ChargeLogImport(user)) {
        // An audit file alone is a complete run, but a device id alone is not, because it only
        // says which device the paths belong to. The exception is caught below, logged, and the
        // process exits with 1.
        if (argList.isEmpty() && !cmd.hasOption("a")) {
          throw new IllegalArgumentException("File/Dir argument missing");
        }
        importer.runImport(cmd.getOptionValue("d"), cmd.getOptionValue("a"), cmd.getOptionValue("t"), argList);
      } catch (Exception e) {
        LOG.error(e, "Unexpected error");
        System.exit(1);
      }
      System.exit(0);
    } catch (Throwable e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  private static void printUsage(Options options) {
    final HelpFormatter usage = new HelpFormatter();
    usage.setWidth(100);
    usage.printHelp("ChargeLogImport [-d <DEVICE_ID>] [-a <AUDIT_FILE> [-t <TIMEZONE>] ] FILE/DIR", options);
    System.exit(1);
  }

  /**
   * The audit import runs before the paths, so a device it creates can already be found when -d
   * names it.
   */
  private void runImport(String deviceId, String auditFile, String timezone, List<String> args) throws Throwable {
    if (auditFile != null) {
      processAudit(auditFile, timezone);
    }
    if (!args.isEmpty()) {
      if (deviceId != null) {
        processDevice(deviceId, args);
      } else {
        for (String fd : args) {
          final File file = new File(fd);
          if (!file.exists()) {
            throw new IllegalArgumentException("The path does not exist : " + fd);
          }
          if (!file.isDirectory()) {
            throw new IllegalArgumentException("The path is not a directory : " + fd);
          }

          // Any IllegalArgumentException from treating the path as one device directory makes it
          // be handled instead as a parent of device directories. Subdirectories that fail in the
          // same way are logged and skipped.
          try {
            processDeviceDir(file);
          } catch (IllegalArgumentException e) {
            LOG.info("Scanning dir for device sub dirs : " + file.getAbsolutePath());
            final File[] files = IoUtil.listDir(file, new FileFilter() {
              @Override
              public boolean accept(File file) {
                return file.isDirectory();
              }
            });

            // count is printed before it is incremented and advances only for handled
            // subdirectories. With 5 subdirectories and one skipped, the lines read "0 / 5" up to
            // "3 / 5".
            int count = 0;
            for (File deviceDir : files) {
              try {
                processDeviceDir(deviceDir);
              } catch (IllegalArgumentException e1) {
                LOG.info("Sub dir name is not of the expected format : " + deviceDir.getName());
                continue;
              }
              LOG.info(count++ + " / " + files.length);
            }
          }
        }
      }
    }
  }

  /**
   * Derives the device id from the directory name and creates the device if it is absent, with
   * SINGLE pre-assign mode and its serial number as short id. The commit happens before the logs
   * are processed, so the read-only lookup in processDevice finds the device. The id is also
   * returned.
   */
  private String processDeviceDir(File dir) throws Throwable {
    final String did = FileStorageLogic.getLongIdFromDirName(dir.getName());

    try (PssHibernateThreadContext ctxt = createContext()) {
      Device device = ctxt.db.devices.find(did);
      if (device == null) {
        device = new Device(did, ctxt.db.devices.newRandomId());
        device.setShortId(device.getSerialNumber());
        device.setPreAssignAssignmentMode(DeviceAssignmentMode.SINGLE);
        ctxt.db.devices.save(device);
      }
      ctxt.commit();
    }

    processDevice(did, Collections.singletonList(dir.getAbsolutePath()));
    return did;
  }

  /**
   * Resolves deviceId first as a long id, then as a display id. An ambiguous id or no match at all
   * ends the process with status 1 instead of throwing.
   */
  private void processDevice(String deviceId, List<String> args) throws Throwable {
    Device device = null;
    // The lookup context is read-only and is closed before any file is processed, because
    // processFile opens its own contexts through the factories.
    try (final PssHibernateThreadContext ctxt = createReadOnlyContext()) {
      device = ctxt.db.devices.find(deviceId);

      if (device == null) {
        final List<Device> devices = ctxt.db.devices.findByDisplayId(deviceId);
        if (devices.size() > 1) {
          LOG.error(
            "More than one device matches this id. Perhaps specify one of the following instead : " + devices.stream()
                                                                                                              .map(
                                                                                                                Device::getLongId)
                                                                                                              .collect(
                                                                                                                Collectors
                                                                                                                  .joining(
                                                                                                                    ", ")));
          System.exit(1);
        }
        if (!devices.isEmpty()) {
          device = devices.get(0);
        }
      }

      if (device == null) {
        LOG.error("No devices found matching : " + deviceId);
        System.exit(1);
      }
    }
    // A plain file is processed whatever its name. A directory contributes only files whose names
    // start with "pwr-" and contain ".log", so "pwr-3.log.1" is taken and "charge.log" is not.
    for (String fd : args) {
      final File file = new File(fd);
      if (!file.exists()) {
        throw new IllegalArgumentException("The path does not exist : " + fd);
      }

      if (file.isFile()) {
        processFile(device, file);
      } else {
        LOG.info("Scanning dir for log files : " + file.getAbsolutePath());
        final File[] files = IoUtil.listDir(file, true);
        for (File logFile : files) {
          if (logFile.isFile() && logFile.getName().startsWith("pwr-") && logFile.getName().contains(".log")) {
            processFile(device, logFile);
          }
        }
      }
    }
  }

  private void processAudit(String auditFile, String tz) throws Throwable {
    final File audit = new File(auditFile);
    if (!audit.exists()) {
      throw new IllegalArgumentException("The audit file does not exist : " + auditFile);
    }
    final TimeZone timezone;
    // tz must be exactly one of TimeZone.getAvailableIDs, because TimeZone.getTimeZone quietly
    // falls back to GMT for an unknown id.
    if (tz != null) {
      if (Arrays.stream(TimeZone.getAvailableIDs()).noneMatch(tz::equals)) {
        throw new IllegalArgumentException(String.format("Timezone '%s' is not a valid time zone.", tz));
      }
      timezone = TimeZone.getTimeZone(tz);
    } else {
      timezone = TimeZone.getDefault();
      LOG.info("No timezone specified. Using default.");
    }

    LOG.info("Processing audit file");
    LOG.info("Assuming Audit report date/time is %s", timezone.getDisplayName());
    int newDeviceCount = 0;
    int auditCount = 0;
    // Runs once, before any row is read. The entries saved below refer to Basestation.LOCAL and
    // AuditLocation.LOCAL.
    try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
      ctxt.db.basestation.createLocalBasestation();
      ctxt.db.auditLocation.createLocalLocation();
    }
    final CSVParser parser = new CSVParser();
    try (BufferedReader reader = IoUtil.utf8BufferedReader(audit)) {
      boolean processing = false;
      int typeCol = -1;
      int affectedDeviceCol = -1;
      int textCol = -1;
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        final String[] cols = parser.parseLine(line);
        // Rows with one column or fewer, such as blank lines, are ignored. Data rows count only
        // after a header row whose first cell is "Timestamp". A data row is imported only when its
        // Type equals the RECORDER_EVENT name and its Text starts with "Shut down". Rows too short
        // to reach the device or text column are skipped.
        if (cols.length > 1) {
          // The header sets the indexes of "Type", "Affected device" and "Text". A header missing
          // any of them rejects the whole file.
          if ("Timestamp".equals(cols[0])) {
            processing = true;
            for (int i = 0; i < cols.length; i++) {
              switch (cols[i]) {
                case "Type":
                  typeCol = i;
                  break;
                case "Affected device":
                  affectedDeviceCol = i;
                  break;
                case "Text":
                  textCol = i;
                  break;
                default:
                  break;
              }
            }

            if (textCol == -1 || typeCol == -1 || affectedDeviceCol == -1) {
              throw new IllegalArgumentException("audit file does not appear to be valid");
            }
          } else if (processing & affectedDeviceCol >= 0 && cols.length > affectedDeviceCol && cols.length > textCol &&
            AuditEntry.EventType.RECORDER_EVENT.name().equals(cols[typeCol]) &&
            cols[textCol].startsWith("Shut down")) {
            // The device id is derived from the serial. A device that is not yet known is created
            // with the serial, exactly as written in the audit file, as its short id.
            final String serial = cols[affectedDeviceCol];
            final String did = SerialNumberUtil.getAlbenexDidFromSerialNumber(serial);
            // Each row gets its own context and commit, so rows saved before a later failure stay
            // in the database.
            try (PssHibernateThreadContext ctxt = createContext()) {
              Device device = ctxt.db.devices.find(did);
              if (device == null) {
                newDeviceCount++;
                device = new Device(did, ctxt.db.devices.newRandomId());
                device.setShortId(serial);
                device.setPreAssignAssignmentMode(DeviceAssignmentMode.SINGLE);
                ctxt.db.devices.save(device);
              }
              auditCount++;

              // The first column is parsed as yyyy-MM-dd HH:mm:ss in the chosen zone. A value that
              // does not match throws ParseException, which is not caught here and so ends the run
              // with status 1 in main.
              final Date date = localDateFormat("yyyy-MM-dd HH:mm:ss", timezone).parse(cols[0]);

              final AuditEntry auditEntry = new AuditEntry(
                date,
                AuditEntry.EventType.RECORDER_EVENT,
                getAuditSession(),
                cols[textCol]);
              auditEntry.setAffectedDevice(device);
              auditEntry.setAffectedUser(getAuditUser());
              auditEntry.setLocation(AuditLocation.LOCAL);
              auditEntry.setBasestation(Basestation.LOCAL);

              ctxt.db.auditEntries.save(auditEntry);
              ctxt.commit();
            }
          }
        }
      }
      LOG.info("Created " + newDeviceCount + " new devices.");
      LOG.info("Added " + auditCount + " audit log entries");

    } catch (IOException e) {
      // Only read errors are caught here; they end the process with status 1.
      LOG.error(e, "Error reading audit file");
      System.exit(1);
    }
  }

  /**
   * Returns a new SimpleDateFormat on each call, because instances are not thread-safe and each
   * one holds its own time zone.
   */
  public static DateFormat localDateFormat(String pattern, TimeZone timezone) {
    final DateFormat format = new SimpleDateFormat(pattern);
    format.setTimeZone(timezone);
    return format;
  }

  /**
   * A name that does not match only produces a warning; the file is processed anyway.
   */
  private void processFile(Device device, File logFile) throws Throwable {
    if (!(logFile.getName().startsWith("pwr-") && logFile.getName().contains(".log"))) {
      LOG.warn(
        "Filename (" + logFile.getName() + ") does not match expected pattern (pwr-*.log*). Attempting to process " +
          "anyway...");
    }
    LOG.info("Processing " + logFile.getName());
    final ChargeLogProcessor chargeLogProcessor = new ChargeLogProcessor(this::createContext,
                                                                         this::createReadOnlyContext,
                                                                         device,
                                                                         logFile.getName());

    // The whole file is read into one chunk. endOfChunks then tells the processor that no more
    // data follows.
    final ByteProcessingPipe.DataChunk dataChunk = new ByteProcessingPipe.DataChunk(IoUtil.readFile(logFile));

    chargeLogProcessor.offer(dataChunk);
    chargeLogProcessor.endOfChunks();
  }
}
