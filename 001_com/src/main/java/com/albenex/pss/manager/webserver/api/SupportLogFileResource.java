/*
 * Serves support downloads: zip archives of this server's service log, thread dump and SD card
 * CSV, or one device's audit log with its recent auxiliary files, and a plain-text user import
 * log. retrieve checks the permission that fits the request, then doRetrieve names the archive and
 * hands a StreamingOutput lambda to the download helper, so the zip is built only while the
 * response body is written. With includeWorkers, generateCoreAndWorkerLogs also fetches each grid
 * worker's and standby core's files over HTTP from the gridservice, gridthread and gridsdcardsinfo
 * paths under /api/support/logfile/, matching this class's own grid-authenticated endpoints. A
 * failed node fetch is written into the archive as text instead of stopping it. did and isVehicle
 * are fixed per instance and choose between system and device output.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.grid.GridStandbyCoreController;
import com.albenex.pss.manager.logic.grid.GridWorkerController;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAuxFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssLog;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.albenex.pss.manager.auth.PssPermission.DEVICE_AUDIT_LOGS_DOWNLOAD;
import static com.albenex.pss.manager.auth.PssPermission.DOWNLOAD_SYSTEM_LOG;
import static com.albenex.pss.manager.auth.PssPermission.USER_IMPORT_TOOL_SETTINGS_VIEW;
import static com.albenex.pss.manager.auth.PssPermission.VEHICLE_AUDIT_LOGS_DOWNLOAD;
import static com.albenex.pss.manager.webserver.auth.ApiAuthType.GRID;
import static com.albenex.pss.util.ThreadUtil.writeThreadStatusInfo;
import static jakarta.ws.rs.core.Response.Status.SERVICE_UNAVAILABLE;

public class SupportLogFileResource extends PssSubResource {
    private static final Log LOG = Log.makeLog();
    private static final String LINE_SEPARATOR = System.lineSeparator();
    /**
     * Year, month, day, underscore, hour, minute, second, so stamped names sort by time; each use
     * builds its own SimpleDateFormat, which keeps that non-thread-safe class off shared state.
     */
    private static final String DATE_FORMAT = "yyyyMMdd_HHmmss";

    /**
     * Upper bound on audit entries read for one device report in getDeviceLogReport.
     */
    private static final int MAX_AUDIT_LOG_ENTRIES = 20000;
    /**
     * Upper bound passed to getRecentAuxillaryFiles for one device's auxiliary files.
     */
    private static final int MAX_AUX_FILES = 1550;

    /**
     * Device id; doRetrieve and generateResult treat null as the system-log case, while retrieve
     * treats an empty string the same as null.
     */
    private final String did;
    /**
     * Only selects which permission retrieve demands; the audit type in doRetrieve is
     * DOWNLOAD_DEVICE_LOGS for both devices and vehicles.
     */
    private final boolean isVehicle;

    public SupportLogFileResource(PssResourceContext resourceContext, String did, boolean isVehicle) {
        super(resourceContext);
        this.did = did;
        this.isVehicle = isVehicle;
    }

    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @PssPermissionRequired({DOWNLOAD_SYSTEM_LOG, DEVICE_AUDIT_LOGS_DOWNLOAD, VEHICLE_AUDIT_LOGS_DOWNLOAD})
    public Response retrieve(@QueryParam("includeWorkers") boolean includeWorkers) throws IOException {
        // Requires the single permission matching the request: device logs, vehicle logs, or
        // system logs when no id is set; a failed check ends with 403 and a text body.
        if (!StringUtil.isEmpty(did)) {
            if (!isVehicle && !hasPermission(DEVICE_AUDIT_LOGS_DOWNLOAD)) {
                throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity("you don't have permission to download device logs").build());
            }

            if (isVehicle && !hasPermission(VEHICLE_AUDIT_LOGS_DOWNLOAD)) {
                throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity("you don't have permission to download vehicle logs").build());
            }
        } else if (!hasPermission(DOWNLOAD_SYSTEM_LOG)) {
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity("you don't have permission to download system logs").build());
        }
        // Audit on, so the download is recorded with its archive name.
        return doRetrieve(includeWorkers, true);
    }

    /**
     * Builds the archive name, which is also the zip's root folder: "pss_logs_" plus a timestamp
     * for system logs, or "pss_dev_", device dir name, "_", serial number, "_" and a timestamp for
     * a device.
     */
    private Response doRetrieve(boolean includeWorkers, boolean audit) {
        StringBuilder resourceNameBuilder = new StringBuilder("pss_");
        if (did == null) {
            resourceNameBuilder.append("logs_");
        } else {
            resourceNameBuilder.append("dev_");
            resourceNameBuilder.append(Device.getDeviceDirName(did)).append("_");
            // The controller is needed only for the serial number in the name.
            DeviceController dc = DeviceResource.getDeviceController(this, did);
            resourceNameBuilder.append(dc.getSerialNumber());
            resourceNameBuilder.append("_");
        }
        resourceNameBuilder.append(new SimpleDateFormat(DATE_FORMAT).format(DateUtil.getNow()));
        String resourceName = resourceNameBuilder.toString();
        String parameter;
        AuditTemplateType type;
        // With audit off, as in the grid-authenticated getWorkerLog, type and parameter stay null.
        if (audit) {
            parameter = resourceName;
            if (did == null) {
                type = AuditTemplateType.DOWNLOAD_SYSTEM_LOG;
            } else {
                type = AuditTemplateType.DOWNLOAD_DEVICE_LOGS;
            }
        } else {
            parameter = null;
            type = null;
        }
        // The lambda runs when the body is streamed, after this method returns; the generate
        // methods catch and log their own errors, so a failure yields a truncated archive rather
        // than a different status.
        return createFileDownloadResponseWithAuditTemplateAndParams(
            (StreamingOutput) output -> {
                if (includeWorkers) {
                    generateCoreAndWorkerLogs(resourceName, output);
                } else {
                    generateResult(resourceName, output);
                }
            },
            resourceName + ".zip",
            type,
            parameter
        );
   }

    /**
     * Streams this node's service log as the raw body, not zipped; a client disconnect is only
     * logged, other errors become the error built by badRequest, possibly after part of the body
     * was sent.
     */
    @GET
    @Path("gridservice")
    @PssPermissionRequired(type = GRID)
    public Response getServiceLogForGrid() {
        String resourceName = "pss_logs_" + new SimpleDateFormat(DATE_FORMAT).format(new Date());
        return Response.ok((StreamingOutput) output -> {
            try {
                generateServiceLog(resourceName, output);
            } catch (EOFException | SocketTimeoutException e) {
                LOG.error("Client disconnected during download");
            } catch (Exception e) {
                LOG.error(e, "Worker log download failed to generate service logs");
                throw badRequest("Worker log download failed to generate service logs");
            }
       }).build();
    }

    /**
     * Streams this node's thread dump as text, with the same disconnect and failure handling as
     * getServiceLogForGrid.
     */
    @GET
    @Path("gridthread")
    @PssPermissionRequired(type = GRID)
    public Response getThreadDumpForGrid() {
        return Response.ok((StreamingOutput) output -> {
            try {
                generateThreadDump(output);
            } catch (EOFException | SocketTimeoutException e) {
                LOG.error("Client disconnected during download");
            } catch (Exception e) {
                LOG.error(e, "Worker log download failed to generate thread logs");
                throw badRequest("Worker log download failed to generate thread logs");
            }
        }).build();
    }

    /**
     * Streams this node's SD card CSV; unlike the other grid endpoints, failures surface as 503
     * through webException.
     */
    @GET
    @Path("gridsdcardsinfo")
    @PssPermissionRequired(type = GRID)
    public Response getSdCardCsvFileForGrid() {
        return Response.ok((StreamingOutput) output -> {
            try {
                generateSdCardInfo(output);
            } catch (EOFException | SocketTimeoutException e) {
                LOG.error("Client disconnected during download");
            } catch (Exception e) {
                String message = "Worker log download failed to generate sd card csv";
                LOG.error(e, message);
                throw webException(SERVICE_UNAVAILABLE, message);
            }
        }).build();
    }

    /**
     * Grid-authenticated local archive: same content as retrieve without workers, but skips
     * retrieve's permission branches and is not audited.
     */
    @GET
    @Path("grid")
    @PssPermissionRequired(type = GRID)
    public Response getWorkerLog() throws IOException {
        return doRetrieve(false, false);
    }

    @GET
    @Path("user-import-tool")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @PssPermissionRequired(PssPermission.USER_IMPORT_TOOL_SETTINGS_VIEW)
    public Response retrieve() {
        // Repeats the annotation's permission as an explicit check so a caller without it gets a
        // 403 with a readable message.
        if (!hasPermission(USER_IMPORT_TOOL_SETTINGS_VIEW)) {
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity("you don't have permission to download user import tool logs").build());
        }

        String resourceName = "pss_user-import-tool_" + new SimpleDateFormat(DATE_FORMAT).format(new Date());
        return createFileDownloadResponse((StreamingOutput) this::generateUserImportLog, resourceName + ".txt", AuditTemplateType.USER_IMPORT_LOG_DOWNLOAD);
    }

    /**
     * Layout: root folder, then a folder per non-boundary worker and per standby core holding that
     * node's three files, then this server's own files at the root. Names shared within a group
     * get the id appended: workers "w" with ids 3 and 7 become "w_3" and "w_7", while a lone "x"
     * stays "x"; boundary workers are skipped but still count toward the group size.
     */
    private void generateCoreAndWorkerLogs(String resourceName, OutputStream output) {

        try (ZipOutputStream zipOutputStream = new ZipOutputStream(output)) {
            // An entry whose name ends in "/" is a folder in the zip, so the root folder exists
            // even if nothing else is added.
            zipOutputStream.putNextEntry(new ZipEntry(resourceName + "/"));
            zipOutputStream.closeEntry();

            List<GridWorkerController> workers = getLogic().gridLogic().workerListSnapshot();
            List<GridStandbyCoreController> standbyCores = getLogic().gridLogic().standbyListSnapshot();

            Map<String, List<GridWorkerController>> workerNameMap = workers.stream().collect(Collectors.groupingBy(GridWorkerController::getWorkerName));
            for (String workerName : workerNameMap.keySet()) {
                for (GridWorkerController worker : workerNameMap.get(workerName)) {
                    if (!worker.isBoundaryService()) {
                        addZipEntriesForNode(zipOutputStream,
                            resourceName,
                            worker.getGridWebUri(),
                            workerNameMap.get(workerName).size() == 1 ? worker.getWorkerName() : worker.getWorkerName() + "_" + worker.getId());
                    }
                }
            }

            Map<String, List<GridStandbyCoreController>> standbyCoresMap = standbyCores.stream().collect(Collectors.groupingBy(GridStandbyCoreController::getName));
            for (String standbyCoreName : standbyCoresMap.keySet()) {
                for (GridStandbyCoreController standby : standbyCoresMap.get(standbyCoreName)) {
                    addZipEntriesForNode(zipOutputStream,
                        resourceName,
                        standby.getWebAddress(),
                        standbyCoresMap.get(standbyCoreName).size() == 1 ? standby.getName() : standby.getName() + "_" + standby.getId());
                }
            }
            // Local files go last, after all remote fetches.
            addBackendLogs(resourceName, zipOutputStream);
        } catch (EOFException | SocketTimeoutException e) {
            LOG.error("Client disconnected during download");
        } catch (Exception exception) {
            LOG.error(exception, "Error generating log file");
        }
    }

    /**
     * GETs the URL with the grid auth header and a 30 second timeout and copies it in 8192-byte
     * chunks. On IOException the message is written into the same output, so the zip entry holds
     * the error text, after whatever part of the content was already copied.
     */
    private void copyContentFromGridNode(String nodeName, String url, String description, OutputStream output) throws IOException {
        try {
            InputStream serviceInput = HttpUtil.getContentAsInputStream(url, getLogic().gridLogic().getGridAuthHeader(), 30, TimeUnit.SECONDS);
            IoUtil.copyInputStreamToOutputStream(serviceInput, output, 8192);
        } catch (IOException e) {
            // Leading blank lines separate the error from any partial content before it.
            String failedServiceLogs = "\n\nError fetching " + description + " for worker " + nodeName + ": " + e.getMessage();
            LOG.error(e, failedServiceLogs);
            IoUtil.writeOutputStream(failedServiceLogs.getBytes(StandardCharsets.UTF_8), output);
        }
    }

    /**
     * One entry at root/node/filename; the content comes from copyContentFromGridNode, which
     * absorbs fetch errors, so the entry is still closed when a node is unreachable.
     */
    private void addZipEntryForNode(String resourceName, String nodeName, String filename, String url, String description, ZipOutputStream zipOutputStream) throws IOException {
        ZipEntry entry = new ZipEntry(resourceName + "/" + nodeName + "/" + filename);
        zipOutputStream.putNextEntry(entry);
        copyContentFromGridNode(nodeName, url, description, zipOutputStream);
        zipOutputStream.closeEntry();
    }

    /**
     * Without a node URL, writes a note file named "<node>-unavailable.txt" at the archive root
     * instead of a node folder. Otherwise, for node URL U, requests
     * U/api/support/logfile/gridservice, gridthread and gridsdcardsinfo into three entries.
     */
    private void addZipEntriesForNode(ZipOutputStream zipOutputStream, String resourceName, String nodeUrl, String nodeName) throws IOException {
        if (StringUtil.isEmpty(nodeUrl)) {
            String noWebUrl = "Cannot download logs for node " + nodeName + " as grid.web.url is not configured for this worker.";
            LOG.info(noWebUrl);
            ZipEntry serviceZipEntry = new ZipEntry(resourceName + "/" + nodeName + "-unavailable.txt");
            zipOutputStream.putNextEntry(serviceZipEntry);
            IoUtil.writeOutputStream(noWebUrl.getBytes(StandardCharsets.UTF_8), zipOutputStream);
            zipOutputStream.closeEntry();
            return;
        }
        String nodeUrlResourcePrefix = nodeUrl + "/api/support/logfile/";
        addZipEntryForNode(resourceName, nodeName, "service-logs.txt", nodeUrlResourcePrefix + "gridservice", "service logs", zipOutputStream);
        addZipEntryForNode(resourceName, nodeName, "thread-info.txt", nodeUrlResourcePrefix + "gridthread", "thread dump", zipOutputStream);
        addZipEntryForNode(resourceName, nodeName, "sd-cards.csv", nodeUrlResourcePrefix + "gridsdcardsinfo", "sd cards info", zipOutputStream);
    }

    /**
     * Order is service log, thread dump, SD card CSV; an exception in one stops the rest.
     */
    private void addBackendLogs(String resourceName, ZipOutputStream zipOutputStream) throws Exception {
        addServiceLog(resourceName, zipOutputStream);
        addThreadDump(resourceName, zipOutputStream);
        addSdCardInfo(resourceName, zipOutputStream);
    }

    /**
     * Local-only archive: system files when did is null, else the one device's logs.
     */
    void generateResult(String resourceName, OutputStream result) {
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(result)) {
            zipOutputStream.putNextEntry(new ZipEntry(resourceName + "/"));
            zipOutputStream.closeEntry();

            if (did == null) {
                addBackendLogs(resourceName, zipOutputStream);
            } else {
                addDeviceLogs(resourceName, zipOutputStream);
            }
        } catch (EOFException | SocketTimeoutException e) {
            LOG.error("Client disconnected during download");
        } catch (Exception exception) {
            LOG.error(exception, "Error generating log file");
        }
    }

    /**
     * Builds a temporary SD_CARDS_INFO service log resource, copies it out and deletes it. The
     * stream is flushed but not closed because it belongs to the caller: closing would end the zip
     * or the response.
     */
    private void generateSdCardInfo(OutputStream outputStream) throws Exception {
        ServiceResource.ServiceLogResource serviceLogResource = getLogic().createServiceLogResource("sd-cards-info", PssLog.LogType.SD_CARDS_INFO);
        serviceLogResource.transfer(outputStream);
        getLogic().deleteServiceResource(serviceLogResource, true);
        outputStream.flush();
    }

    /**
     * Puts the CSV at root/sd-cards.csv; generateSdCardInfo writes into the open entry and leaves
     * it to be closed here.
     */
    void addSdCardInfo(String rootFolderName, ZipOutputStream zipOutputStream) throws Exception {
        ZipEntry zipEntry = new ZipEntry(rootFolderName + "/sd-cards.csv");
        zipOutputStream.putNextEntry(zipEntry);
        generateSdCardInfo(zipOutputStream);
        zipOutputStream.closeEntry();
    }

    /**
     * Returns at most one device; empty when did is null, unknown, or not yet in the database, and
     * then addDeviceLogs writes only the devices folder.
     */
    private List<Device> getDevices() {
        if (did != null) {
            DeviceController dc = getLogic().deviceLogic().findDeviceController(did);
            if (dc != null && dc.isInDatabase()) {
                return CollectionUtil.list(dc.getDevice());
            }
        }
        return Collections.emptyList();
    }

    /**
     * Layout per device: root/devices/<dir>/ with device_<dir>.log holding the audit report, then
     * its auxiliary files in the same folder.
     */
    void addDeviceLogs(String rootFolderName, ZipOutputStream zipOutputStream) throws IOException {
        zipOutputStream.putNextEntry(new ZipEntry(rootFolderName + "/devices/"));
        zipOutputStream.closeEntry();

        for (Device device : getDevices()) {
            String logFileName = String.format("%s/devices/%s/", rootFolderName, Device.getDeviceDirName(device.getLongId()));
            ZipEntry zipEntry = new ZipEntry(logFileName);
            zipOutputStream.putNextEntry(zipEntry);
            zipOutputStream.closeEntry();

            // %2$s is used twice, so the dir name appears in both the folder and the file name.
            logFileName = String.format("%1$s/devices/%2$s/device_%2$s.log", rootFolderName, Device.getDeviceDirName(device.getLongId()));
            zipEntry = new ZipEntry(logFileName);
            zipOutputStream.putNextEntry(zipEntry);
            // getBytes() with no argument encodes with the platform default charset.
            zipOutputStream.write(getDeviceLogString(device).getBytes());
            zipOutputStream.closeEntry();

            addDeviceAuxFiles(device, rootFolderName, zipOutputStream);
        }
    }

    /**
     * Adds up to MAX_AUX_FILES recent files, each under the folder of the device that the aux file
     * record names. One read-only context stays open for the whole loop.
     */
    private void addDeviceAuxFiles(Device d, String rootFolderName, ZipOutputStream zipOutputStream) throws IOException {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            for (DeviceAuxFile daf : ctxt.db.deviceAuxFiles.getRecentAuxillaryFiles(d, MAX_AUX_FILES)) {
                Device device = daf.getDevice();
                String dumpFileName = String.format("%s/devices/%s/%s", rootFolderName, Device.getDeviceDirName(device.getLongId()), daf.getName());
                LOG.info("Appending device file %s", dumpFileName);
                ZipEntry zipEntry = new ZipEntry(dumpFileName);
                Date dafDownloadTime = daf.getDownloadTimeStamp();
                // Entries keep the download time when one is recorded; otherwise the zip stream's
                // default time applies.
                if (dafDownloadTime != null) {
                    zipEntry.setLastModifiedTime(FileTime.fromMillis(dafDownloadTime.getTime()));
                }

                // Each failure is logged and that file skipped. A duplicate entry name makes
                // putNextEntry throw ZipException, so a later same-named file is dropped; a read
                // failure after putNextEntry leaves that entry truncated, and the next
                // putNextEntry closes it.
                try (LockedFileStoreFile file = getLogic().getLockedFileStoreFile(daf);
                     InputStream is = file.read()) {
                    zipOutputStream.putNextEntry(zipEntry);
                    IoUtil.copyInputStreamToOutputStream(is, zipOutputStream, 4096);
                    zipOutputStream.closeEntry();
                } catch (Throwable t) {
                    LOG.error("Failed to store device aux file %s: %s", dumpFileName, t.toString());
                }
            }
        }
    }

    /**
     * Same create, transfer, delete and flush sequence as generateSdCardInfo, for the PSS_LOG
     * type; the name is passed to createServiceLogResource.
     */
    void generateServiceLog(String name, OutputStream outputStream) throws Exception {
        ServiceResource.ServiceLogResource serviceLogResource = getLogic().createServiceLogResource(name, PssLog.LogType.PSS_LOG);
        serviceLogResource.transfer(outputStream);
        getLogic().deleteServiceResource(serviceLogResource, true);
        outputStream.flush();
    }

    void addServiceLog(String rootFolderName, ZipOutputStream zipOutputStream) throws Exception {
        ZipEntry zipEntry = new ZipEntry(rootFolderName + "/service-logs.txt");
        zipOutputStream.putNextEntry(zipEntry);
        // The fixed name "service-logs" is used inside archives, while the gridservice endpoint
        // passes a timestamped name.
        generateServiceLog("service-logs", zipOutputStream);
        zipOutputStream.closeEntry();
    }

    void addThreadDump(String rootFolderName, ZipOutputStream zipOutputStream) throws Exception {
        ZipEntry zipEntry = new ZipEntry(rootFolderName + "/thread-info.txt");
        zipOutputStream.putNextEntry(zipEntry);
        generateThreadDump(zipOutputStream);
        zipOutputStream.closeEntry();
    }

    /**
     * Writes a header with the current time, then each line from writeThreadStatusInfo ending in
     * CRLF. The writer uses the platform default charset and is flushed, not closed, so the
     * caller's stream stays open.
     */
    void generateThreadDump(OutputStream outputStream) throws IOException {
        final OutputStreamWriter writer = new OutputStreamWriter(outputStream);
        writer.write("Thread information at " + new Date() + ":\r\n\r\n");
        writeThreadStatusInfo(new ThreadUtil.ThreadInfoWriter() {
            @Override
            public void warn(String str) {
                info(str);
            }

            @Override
            public void error(String str) {
                info(str);
            }

            @Override
            public void info(String str) {
                try {
                    writer.write(str);
                    writer.write("\r\n");
                } catch (IOException ignored) { }
            }
        }, false);
        writer.flush();
    }

    private String getDeviceLogString(Device device) {
        return getDeviceLogReport(device);
    }

    /**
     * Reads up to MAX_AUDIT_LOG_ENTRIES local entries for the device and writes them in the
     * reverse of the order find returns them. Columns are padded to 23, 24, 14 and 60 characters;
     * longer values are not cut, so they push later columns right.
     */
    private String getDeviceLogReport(Device device) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            List<AuditEntry> entries = ctxt.db.auditEntries.find(null, null, Basestation.LOCAL, device, false, null, null, null, null, null, null, null, null, null, null, MAX_AUDIT_LOG_ENTRIES, false);
            StringBuilder sb = new StringBuilder();

            for (ListIterator<AuditEntry> it = entries.listIterator(entries.size()); it.hasPrevious();) {
                AuditEntry entry = it.previous();
                String s = String.format("%-23s, %-24s, %-14s, %-60s, %s", entry.getTimestamp(), entry.getEventType(), entry.getUser().getFullUsername(true), entry.getDetailsReport(), entry.getText());
                sb.append(s).append(LINE_SEPARATOR);
            }
            return sb.toString();
        }
     }

    /**
     * Same create, transfer, delete and flush sequence as the other service logs, for
     * USER_IMPORT_LOG; errors are logged only, since the download status is already sent.
     */
    void generateUserImportLog(OutputStream outputStream) {
        try {
            ServiceResource.ServiceLogResource serviceLogResource = getLogic().createServiceLogResource("user-import-logs", PssLog.LogType.USER_IMPORT_LOG);
            serviceLogResource.transfer(outputStream);
            getLogic().deleteServiceResource(serviceLogResource, true);
            outputStream.flush();
        } catch (EOFException | SocketTimeoutException e) {
            LOG.error("Client disconnected during download");
        } catch (Exception exception) {
            LOG.error(exception, "Error generating log file");
        }
    }
}
