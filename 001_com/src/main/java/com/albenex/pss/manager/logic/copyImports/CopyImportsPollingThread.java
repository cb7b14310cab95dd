/*
 * Mirrors evidence exports from a remote server into local incidents. It logs in, creates a feed
 * and subscribes to exports, then polls that feed and reacts to each changed or deleted export.
 * Ready exports that have no local incident are downloaded as ZIP files and imported on a single
 * importer thread. Access-link updates and deletions run on a separate updater thread. Export IDs
 * that are being imported are tracked so that events arriving mid-import are held back and
 * replayed by the polling thread once the import finishes. Any failure tears down the connection
 * state and the whole cycle is retried after a pause.
 */
package com.albenex.pss.manager.logic.copyImports;

import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.export.JsonExportIncidentMetadata;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.ImportFileUtil;
import com.albenex.pss.manager.metadata.DeviceMetadata;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.ImportFileApprover;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.LongTask;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.xml.CustomFieldListXml;
import com.albenex.pss.manager.model.custom_fields.xml.CustomFieldXml;
import com.albenex.pss.manager.model.download.DownloadState;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.ExportsResource;
import com.albenex.pss.manager.webserver.api.dto.AccessUrlAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateFeedResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;
import com.albenex.pss.manager.webserver.api.dto.LoginResponseAdto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.xml.JaxbUtil;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.Response;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The polling loop runs on this thread. The importing, changed-while-importing and
 * deleted-while-importing collections are only touched from it. The completed-import set is shared
 * with the importer thread and is guarded by its own monitor.
 */
public class CopyImportsPollingThread extends Thread {
    /**
     * Serves as both the pause before reconnecting after a failure and the longest wait for the
     * local custom-field import to report completion.
     */
    private static final int RETRY_TIME_MS = 20000;
    /**
     * Identifier of the user-defined incident field that holds the remote export ID as text. Local
     * incidents are matched to exports through this field.
     */
    private static final String EXPORT_ID_FIELD_NAME = "exportJobId";
    private static final String EXPORT_SIG_FIELD_NAME = "exportSignature";

    /**
     * Device name used for a video whose metadata names no device. It becomes both the DID and the
     * device type of the device created for it.
     */
    private static final String DEFAULT_DEVICE_DID = "export";

    private static final Log LOG = Log.makeLog();

    private Logic logic;
    private WebApiClient client;
    /**
     * Both executors are single-threaded and are rebuilt on every connection cycle in run. They
     * are shut down when polling ends, so queued work is dropped after a failure.
     */
    private ScheduledExecutorService importThread;
    private ScheduledExecutorService updateThread;
    private String feedId;
    /**
     * Key into each feed event's data map that selects the export-list payload belonging to this
     * subscription.
     */
    private int subscriptionId;
    private boolean running = true;
    private CustomField exportIdCf;
    private CustomField exportSigCf;

    /**
     * Owned by the polling thread. An ID is added before its import task is queued and removed by
     * processCompletedImports, even when the import failed.
     */
    private HashSet<Long> importingExportIds = new HashSet<>(); // export IDs currently being imported
    /**
     * Holds only the latest changed record per export. An overwrite keeps just the newest, and a
     * later delete event discards it.
     */
    private HashMap<Long, ExportAdto> changedWhileImportingExports = new HashMap<>(); // export IDs changed while being imported
    private HashSet<Long> deletedWhileImportingExportIds = new HashSet<>(); // export IDs deleted while being imported
    /**
     * Filled by the importer thread under its own lock, then drained and cleared by the polling
     * thread after each feed event.
     */
    private HashSet<Long> completedImportExportIds = new HashSet<>(); // export IDs which have just finished importing
    /**
     * Local incident custom fields, loaded once during setup. Searched by name when copying field
     * values from export metadata.
     */
    private List<CustomField> customFields;

    public CopyImportsPollingThread(Logic logic, WebApiClient client) {
        this.logic = logic;
        setName("dmz-export-poller");
        this.client = client;
    }

    /**
     * The order matters: closing the client can make a blocked request fail, and clearing running
     * plus the interrupt stops the run loop instead of letting it retry. Any error while doing
     * this is logged, not thrown.
     */
    public void shutdown() {
        try {
            client.close();
            running = false;
            this.interrupt();
        } catch (Throwable t) {
            LOG.error(t, "Error shutting down poller thread");
        }
    }

    /**
     * Each cycle logs in, sets up fields on the first successful cycle only, creates a new feed
     * and subscription, then polls until something throws. Interruption ends the loop. Any other
     * error is logged and followed by a 20 second sleep before retrying with a fresh login.
     */
    @Override
    public void run() {
        boolean doneSetup = false;
        while (running) {
            try {
                login();
                // Setup runs only until it first succeeds. A failure inside it throws before
                // doneSetup is set, so it is attempted again on the next cycle.
                if (!doneSetup) {
                    setupUserDefinedFields();
                    doneSetup = true;
                }
                initExportFeed();

                // Reset per cycle because the new subscription replays exports from event 1. Stale
                // in-flight markers would otherwise block those exports forever. The completed set
                // is not cleared here.
                importThread = null;
                updateThread = null;
                importingExportIds.clear();
                changedWhileImportingExports.clear();
                deletedWhileImportingExportIds.clear();
                try {
                    importThread = ThreadUtil.newSingleThreadScheduledExecutor("dmz-export-importer", 0, true, false);
                    updateThread = ThreadUtil.newSingleThreadScheduledExecutor("dmz-export-updater", 0, true, false);
                    // Returns only by throwing, so the finally block always runs after a failed
                    // poll or an interrupt.
                    pollExportFeed();
                } finally {
                    if (importThread != null) {
                        importThread.shutdownNow();
                    }
                    if (updateThread != null) {
                        updateThread.shutdownNow();
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag after the catch cleared it. The continue then
                // re-checks running, which is now false, and the thread exits.
                running = false;
                Thread.currentThread().interrupt();
                continue;
            } catch (Throwable e) {
                LOG.error(e, "Cannot connect to main server");
                try {
                    Thread.sleep(RETRY_TIME_MS);
                } catch (InterruptedException e1) {
                    running = false;
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Fetches the server's incident field definitions as XML and adds the two export fields to
     * them. The set is then imported locally, and the local field list is re-read to find those
     * two fields. Both must be found or the method throws, which fails the cycle in run.
     */
    private void setupUserDefinedFields() throws Throwable {
        byte[] customFieldXmlBytes = client.getXml("/api/incidents/customFields/export");
        String customFieldXml = new String(customFieldXmlBytes, StandardCharsets.UTF_8);

        CustomFieldListXml list = parseFieldDefinitions(customFieldXml);
        fondleFieldDefinitions(list);
        importFieldDefinitions(list);
        // Cleared first so that a field found on an earlier attempt cannot satisfy the checks
        // below.
        exportIdCf = null;
        exportSigCf = null;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            customFields = ctxt.db.customFields.find(false, true, CustomFieldFamily.INCIDENT_ALL);
            for (CustomField cf : customFields) {
                if (cf.getName().equals(EXPORT_ID_FIELD_NAME)) {
                    exportIdCf = cf;
                } else if (cf.getName().equals(EXPORT_SIG_FIELD_NAME)) {
                    exportSigCf = cf;
                }
            }
        }
        if (exportIdCf == null) {
            throw new Exception("No user-defined field with ID " + EXPORT_ID_FIELD_NAME);
        }
        if (exportSigCf == null) {
            throw new Exception("No user-defined field with sig " + EXPORT_SIG_FIELD_NAME);
        }
    }

    /**
     * Configure the details of the user-defined fields we need to hold export data
     */
    private void fondleFieldDefinitions(CustomFieldListXml list) {
        //add text field for exported incident ID
        CustomFieldXml exportIdField = new CustomFieldXml();
        exportIdField.identifier = EXPORT_ID_FIELD_NAME;
        exportIdField.displayName = "Export ID";
        exportIdField.valueType = CustomField.CustomFieldValueType.TEXT;
        exportIdField.fieldType = CustomField.CustomFieldFieldType.USER_DEFINED;
        exportIdField.purpose = CustomField.CustomFieldPurpose.INCIDENT;
        exportIdField.columnWidth = CustomField.FieldColumnWidth.NARROW;
        exportIdField.permissionGroup = CustomField.FieldPermGroup.ONE;
        exportIdField.showInSummary = true;
        exportIdField.showInIncidentEditor = false;
        exportIdField.numTextLines = 1;
        list.customFields.add(exportIdField);

        //add text field at end for signature
        CustomFieldXml exportSigField = new CustomFieldXml();
        exportSigField.identifier = EXPORT_SIG_FIELD_NAME;
        exportSigField.displayName = "Export Signature";
        exportSigField.valueType = CustomField.CustomFieldValueType.TEXT;
        exportSigField.fieldType = CustomField.CustomFieldFieldType.USER_DEFINED;
        exportSigField.purpose = CustomField.CustomFieldPurpose.INCIDENT;
        exportSigField.columnWidth = CustomField.FieldColumnWidth.NARROW;
        exportSigField.permissionGroup = CustomField.FieldPermGroup.ONE;
        exportSigField.numTextLines = 1;
        list.customFields.add(exportSigField);

        // Every field definition, including those from the server, loses its validator and
        // conditions. This is done before the list is marshalled for the local import.
        list.customFieldValidators = new ArrayList<>(); // remove the validators and field conditions
        for (CustomFieldXml field : list.customFields) {
            field.validator = null;
            field.conditions = new ArrayList<>();
        }
    }

    /**
     * Unmarshall the provided XML fragment into a list of CustomFieldXml objects
     */
    private CustomFieldListXml parseFieldDefinitions(String customFieldXml) throws JAXBException, SAXException, ParserConfigurationException {
        JAXBContext context = JAXBContext.newInstance(CustomFieldListXml.class);
        Unmarshaller um = context.createUnmarshaller();
        // Unmarshalling goes through JaxbUtil.secureUnmarshal rather than calling the unmarshaller
        // directly.
        return (CustomFieldListXml) JaxbUtil.secureUnmarshal(um, customFieldXml);
    }

    /**
     * Ask the local app to import the list of custom fields
     */
    private void importFieldDefinitions(CustomFieldListXml list) throws Exception {
        String xml = convertFieldDefinitionsToString(list);
        Object mutex = new Object();
        WebApplicationException[] e = new WebApplicationException[1];
        boolean[] complete = new boolean[1];

        // The mutex is taken before the import starts and is only released inside wait. A
        // completion callback on another thread therefore cannot run its notify before this thread
        // is waiting.
        synchronized (mutex) {
            logic.customFieldsLogic().importCustomFields(CustomFieldFamily.INCIDENT_ALL_WITH_CLIPS, xml, true, new LongTask.LongTaskListener() {
                LongTask task;

                @Override
                public void setLongTask(LongTask task) {
                    this.task = task;
                    // The listener registers itself on the task it is given, so the completion
                    // callback depends on this hook being called.
                    task.addLongTaskListener(this);
                }

                @Override
                public void longTaskWarning(String warningMessage, Throwable throwable, int currentValue) {
                }

                @Override
                public void longTaskStarting(String statusMsg, int minValue, int maxValue, int currentValue) {
                }

                @Override
                public void longTaskProgressed(String statusMsg, int currentValue) {
                }

                @Override
                public void longTaskComplete(String statusMsg) {
                    synchronized (mutex) {
                        // A task error is turned into a server-error WebApplicationException
                        // carrying the task's message. The waiting caller then rethrows it.
                        if (task.hasError()) {
                            e[0] = new WebApplicationException(Response.serverError().entity(task.getError().getMessage()).build());
                        }
                        complete[0] = true;
                        mutex.notifyAll();
                    }
                }
            }, AuditSession.SYSTEM, false, false);
            // Waits once for at most 20 seconds. If the wait returns with neither an error nor
            // completion flagged, the import counts as timed out.
            mutex.wait(RETRY_TIME_MS);
            if (e[0] != null) {
                throw e[0];
            }
            if (!complete[0]) {
                throw new Exception("User defined field import process timed out");
            }
        }
    }

    /**
     * Converts the supplied list of custom field XML objects into an XML document string
     */
    private String convertFieldDefinitionsToString(CustomFieldListXml list) throws Exception {
        try {
            JAXBContext context = JAXBContext.newInstance(CustomFieldListXml.class);
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            StringWriter sw = new StringWriter();
            marshaller.marshal(list, sw);
            return sw.toString();
        } catch (JAXBException t) {
            throw new Exception("There was a problem exporting the custom fields.", t);
        }
    }

    /**
     * Log into the server and (if successful) remember auth cookies for future requests
     */
    private void login() throws Throwable {
        LOG.info("Logging in");
        client.enableAuth();
        LoginResponseAdto response = client.post("/api/account/auth", new Object(), LoginResponseAdto.class);
        client.disableAuth();
        client.installCookiesFromLastRequest();

        if (response == null) {
            throw new Error("No response to login request.");
        }
        if (!response.success) {
            throw new Error("Login failed");
        }
    }

    /**
     * Creates a new feed and subscribes it to exports. The returned feed ID and subscription ID
     * together address this cycle's events in pollExportFeed.
     */
    private void initExportFeed() throws Throwable {
        LOG.info("Initialising feed");
        feedId = client.post("/api/feeds", null, CreateFeedResponseAdto.class).feedId;
        LOG.info("Feed id: %s", feedId);

        LOG.info("Subscribing to exports");
        ExportsResource.ExportSubscriptionAdto subscriptionRequest = new ExportsResource.ExportSubscriptionAdto();
        subscriptionRequest.feedId = feedId;
        subscriptionId = client.post("/api/exports/subscribe", subscriptionRequest, CreateSubscriptionResponseAdto.class).subscriptionId;
        LOG.info("Video Export id: %s", subscriptionId);
    }

    /**
     * Fetches events starting at ID 1 and follows each response's nextId. For each event, changes
     * are handled before deletions, and then finished imports are reconciled. The first event that
     * carries this subscription's data is treated as the full export list, and it triggers a
     * single sweep for incidents whose export has gone.
     */
    private void pollExportFeed() throws Throwable {

        long eventId = 1;
        boolean expungedDeadIncidents = false;
        while (true) {
            LOG.trace("Polling feed");
            FeedEventSetAdto<FeedEventAdto.ExportList> response = client.get(WebApi.getFeedEventUrl(feedId, eventId), new GenericType<FeedEventSetAdto<FeedEventAdto.ExportList>>() { });
            LOG.trace("Processing event %s", eventId);
            // An event may carry no data for this subscription. In that case only completed
            // imports are processed and the event ID advances.
            FeedEventAdto.ExportList exports = response.data.get(subscriptionId);
            if (exports != null) {
                if (exports.exports != null) {
                    for (ExportAdto export : exports.exports) {
                        handleExportChanged(export);
                    }
                }
                if (!expungedDeadIncidents) {
                    expungedDeadIncidents = true;
                    // Runs after the changes of the first event are handled. Passing a null export
                    // list makes every export-tagged incident in the sweep look missing.
                    deleteIncidentsWhereExportMissing(exports.exports);
                }
                if (exports.deletedExports != null) {
                    for (long exportId : exports.deletedExports) {
                        handleExportRemoved(exportId);
                    }
                }
            }
            // Runs after every event, so events held back during an import are replayed on the
            // next poll after it completes.
            processCompletedImports();
            eventId = response.nextId;
        }
    }

    /**
     * If we've deleted or destroyed exports for which we used to have incidents, delete those incidents here.
     *
     * The download and import process is intended to be retry-able - so if errors occur while importing or updating
     * then we expect to catch up on the next polling operation.
     *
     * It follows, then, that if we delete an export we'll get a deleted event for it, so if not, we must have deleted it
     * while we weren't running and we should delete the associated incident.
     */
    private void deleteIncidentsWhereExportMissing(List<ExportAdto> exports) {
        HashSet<String> exportIds = new HashSet<>();
        if (exports != null) {
            for (ExportAdto export : exports) {
                exportIds.add("" + export.id);
            }
        }
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            IncidentFilter filter = new IncidentFilter();
            filter.visibility = OwnedItemVisibility.FILTER_INCLUDE_NON_DELETED;
            List<IncidentSummary> summaries = ctxt.db.incidents.find(filter, null, 3000, IncidentDao.IncidentOrder.MOST_RECENTLY_CREATED);
            for (IncidentSummary summary : summaries) {
                // Despite its name, this value is read from the export ID field, not the signature
                // field.
                Variant sigValue = summary.fieldValues.get(exportIdCf.getName());
                if (sigValue != null && !StringUtil.isEmpty(sigValue.getText())) {
                    //this looks like an exported incident
                    if (!exportIds.contains(sigValue.getText())) {
                        //Missing! delete it.
                        updateThread.execute(new Runnable() {
                            @Override
                            public void run() {
                                deleteIncident(summary);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Runs on the polling thread. A pending change is replayed before a pending delete for the
     * same export. Because the completed-set lock is held throughout, the importer thread waits to
     * record its next finished import until this returns.
     */
    private void processCompletedImports() {
        synchronized (completedImportExportIds) {
            for (Long exportId : completedImportExportIds) {
                importingExportIds.remove(exportId);
    
                // A replayed change goes through processChangedExport again. If the import failed,
                // the export still has no incident and gets a fresh import attempt when it is
                // ready.
                ExportAdto changedExport = changedWhileImportingExports.remove(exportId);
                if (changedExport != null) {
                    //there is an update for this export
                    processChangedExport(changedExport);
                }
                if (deletedWhileImportingExportIds.remove(exportId)) {
                    //this export has been deleted
                    processRemovedExport(exportId);
                }
            }
            completedImportExportIds.clear();
        }
    }

    /**
     * If the export is still importing, any held-back change is discarded and the delete is
     * deferred. This stops an import that is still running from recreating the incident after it
     * was deleted.
     */
    private void handleExportRemoved(long exportId) {
        if (importingExportIds.contains(exportId)) {
            changedWhileImportingExports.remove(exportId);
            deletedWhileImportingExportIds.add(exportId);
        } else {
            processRemovedExport(exportId);
        }
    }

    /**
     * While an import is in progress, changes are not applied. Only the latest record is kept for
     * replay once the import completes.
     */
    private void handleExportChanged(ExportAdto export) {
        if (importingExportIds.contains(export.id)) {
            changedWhileImportingExports.put(export.id, export);
        } else {
            processChangedExport(export);
        }
    }

    /**
     * Only evidence exports are mirrored. When there is no incident for the export and the export
     * is ready, it is marked importing and queued for download and import, then link refresh. When
     * an incident exists, only its access links are refreshed. An export that is not ready and has
     * no incident is ignored until a later change event.
     */
    private void processChangedExport(ExportAdto export) {
        if (export.exportProfile == null || export.exportProfile.type != ExportProfileType.EVIDENCE_EXPORT) {
            return;
        }
        IncidentSummary is = findIncidentForExportId(export.id);
        if (is == null) {
            // the export hasn't been downloaded yet -- if it's ready, do so now.
            if (export.ready) {
                // Marked on the polling thread before the task is queued. A change event for the
                // same export during the import is then held back rather than starting a second
                // import.
                importingExportIds.add(export.id);
                importThread.execute(() -> {
                    try {
                        downloadAndImport(export);
                        updateAccessUrls(export);
                        synchronized (completedImportExportIds) {
                            completedImportExportIds.add(export.id);
                        }
                    } catch (Throwable e) {
                        LOG.error(e, "Failed to import export %s", export.id);
                        // Success and failure are both recorded as completed. Otherwise the export
                        // would stay in the importing set and all its later events would be held
                        // back.
                        synchronized (completedImportExportIds) {
                            completedImportExportIds.add(export.id);
                        }
                    }
                });
            }
        } else {
            updateThread.execute(() -> {
                try {
                    updateAccessUrls(export);
                } catch (Throwable e) {
                    LOG.error(e, "Failed to update URLS for %s", export.id);                
                }
            });
        }
    }

    /**
     * Queues deletion of the most recently created non-deleted incident tagged with this export
     * ID. If none exists, nothing happens.
     */
    private void processRemovedExport(long exportId) {
        IncidentSummary is = findIncidentForExportId(exportId);
        if (is != null) {
            // we have an import for this export -- delete it.
            updateThread.execute(() -> deleteIncident(is));
        }
    }

    /**
     * Find the current incident which has the provided export ID in its export ID field
     */
    private IncidentSummary findIncidentForExportId(long exportId) {
        // Matches the export ID as text on the export ID field and takes only the most recently
        // created non-deleted incident. It returns null if none matches.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            IncidentFilter filter = new IncidentFilter();
            filter.visibility = OwnedItemVisibility.FILTER_INCLUDE_NON_DELETED;
            filter.customFields = new HashMap<>();
            filter.customFields.put(exportIdCf, new Variant.Pair(Variant.text("" + exportId), null));
            List<IncidentSummary> summary = ctxt.db.incidents.find(filter, null, 1, IncidentDao.IncidentOrder.MOST_RECENTLY_CREATED);
            if (summary.size() > 0) {
                return summary.get(0);
            }
        }
        return null;
    }

    /**
     * Downloads the export ZIP into a fixed temp directory using a separate copy of the client,
     * then imports it. The directory is cleared before use and deleted afterwards whether the
     * import succeeds or fails. Imports run one at a time on the single importer thread, so they
     * reuse the same directory name.
     */
    private void downloadAndImport(ExportAdto export) throws Throwable {
        String url = WebApi.getExportDownload(export.id);
        LOG.info("Downloading export %s from %s", export.id, url);

        File tempDir = new File(logic.getAppTempDir(), "export-download");
        if (tempDir.exists()) {
            IoUtil.deleteDir(tempDir);
        }
        try (WebApiClient client = this.client.makeCopy();) {
            // mkdir fails if the directory still exists because the earlier delete did not remove
            // it. That failure stops the import with an exception.
            if (!tempDir.mkdir()) {
                throw new Exception("Failed to make directory " + tempDir);
            }
            File zipFilePath = new File(tempDir, "tmp.zip");
            try (InputStream is = client.readFile(WebApi.getExportDownload(export.id));
                    FileOutputStream os = new FileOutputStream(zipFilePath);) {
                IoUtil.copyInputStreamToOutputStream(is, os, 8192);
            }
            try (ZipFile zipFile = new ZipFile(zipFilePath)) {
                downloadAndImportZipFIle(export, zipFile);
            }
        } finally {
            IoUtil.deleteDir(tempDir);
        }
    }

    /**
     * Given a zip file containing an export, import it.
     */
    private void downloadAndImportZipFIle(ExportAdto export, ZipFile zipFile) throws Exception {
        //find the metadata
        ZipEntry metadataEntry = zipFile.getEntry("metadata.json");
        if (metadataEntry == null) {
            throw new Exception("ZIP file does not contain metadata.json");
        }
        try (InputStreamReader r = new InputStreamReader(zipFile.getInputStream(metadataEntry));) {
            JsonExportIncidentMetadata metadata = MetadataGsonBuilder.getIncidentMetadataExportGson().fromJson(r, JsonExportIncidentMetadata.class);
            HashMap<String, VideoFile> fileNameToVideoMap = importVideosFromMetadata(export, metadata, zipFile);
            Incident i = createIncidentEntityFromMetadata(export, metadata, fileNameToVideoMap);
            logic.updateIncident(i, null, AuditSession.SYSTEM, null, null, null);
        }
    }

    /**
     * Given the metadata associated with an export, import the videos listed into the local database of videos
     *
     * @return map from zip filename to imported video record
     */
    private HashMap<String, VideoFile> importVideosFromMetadata(ExportAdto export, JsonExportIncidentMetadata metadata, ZipFile zipFile) throws Exception {
        MetadataImportCache cache = new MetadataImportCache();
        HashMap<String, VideoFile> result = new HashMap<>();
        if (metadata.clips != null) {
            for (JsonExportIncidentMetadata.Clip clip : metadata.clips) {
                if (clip.videos != null) {
                    for (JsonExportIncidentMetadata.Video video : clip.videos) {
                        // Identity checks against the list ends mark the edge videos. A clip with
                        // a single video is both first and last, so it takes both clip bounds.
                        boolean firstVideoInClip = video == clip.videos.get(0);
                        boolean lastVideoInClip = video == clip.videos.get(clip.videos.size() - 1);
                        if (video.fileName != null) {
                            ZipEntry videoFileEntry = zipFile.getEntry(video.fileName);
                            if (videoFileEntry == null) {
                                throw new Exception("Video file " + video.fileName + " not found in ZIP");
                            }
                            //make a synthetic filename for local use: ex-[exportid]-[zip filename]
                            String fileName = "ex-" + export.id + "-" + video.fileName;
                            String deviceName  = video.device;
                            if (deviceName == null) {
                                //fall back to a default device name when none is given
                                deviceName = DEFAULT_DEVICE_DID;
                            }
                            //create a device if one doesn't exist for this name already - name is 
                            //used for DID and device type
                            DeviceMetadata deviceMetadata = new DeviceMetadata(deviceName, deviceName, 0, false);
                            Device device = logic.configureDevice(deviceMetadata);
                            PssUserOrGroup operator = null;
                            String operatorName = video.operator;
                            if (operatorName != null) {
                                DeviceOperatorMetadata operatorMetadata = new DeviceOperatorMetadata(operatorName, null);
                                operator = logic.importDeviceOperatorMetadata(operatorMetadata, cache);
                            }
                            // The clip bounds override the outer edges. For a clip 10:00 to 10:05
                            // with videos 09:58 to 10:02 and 10:02 to 10:07, the video times
                            // become 10:00 to 10:02 and 10:02 to 10:05.
                            Date videoStartTime = firstVideoInClip ? clip.startTime : video.startTime;
                            Date videoEndTime = lastVideoInClip ? clip.endTime : video.endTime;
                            // create (or find) the videoFile record
                            VideoFile vf = logic.videoLogic().saveOrUpdateVideoFileForImportedFile(device, fileName, operator, videoStartTime, videoEndTime, false, null, new ImportFileApprover() {
                                
                                @Override
                                public boolean proceedWithFileImport(VideoFile vf) {
                                    //only take over an existing video record whose content is not okay,
                                    //so that the correct video data is copied into it
                                    return !vf.isContentOkay();
                                }
                            });
                            // The record is mapped even when its content was already okay, so
                            // clips can still link to a video whose data is already present.
                            result.put(video.fileName, vf);
                            // Bytes are copied from the ZIP only when the record's content is not
                            // okay. Any final download state other than sDone aborts the import.
                            if (!vf.isContentOkay()) {
                                // the file hasn't been uploaded yet, so upload it
                                DeviceController deviceController = logic.deviceLogic().findOrAddDeviceController(device.getLongId());
                                try (InputStream is = zipFile.getInputStream(videoFileEntry);) {
                                    DownloadImpl importDownload = ImportFileUtil.importFile(deviceController, vf.getName(), videoFileEntry.getSize(), is, null, null, null);
                                    if (importDownload.getState() != DownloadState.sDone) {
                                        throw new Exception("Import of video failed: " + importDownload.getState().toString());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Given metadata for an incident, create a new Incident for it as a local entity, with links to videos that have
     * already been uploaded, though the incident is not yet created in the database.
     */
    private Incident createIncidentEntityFromMetadata(ExportAdto export, JsonExportIncidentMetadata metadata, HashMap<String, VideoFile> fileNameToVideoMap) throws Exception {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            //create incident
            PssUserOrGroup owner = logic.findOrCreateUnknownUser();
            Incident incident = new Incident(null, owner, JsonExportIncidentMetadata.Location.toGeoLocation(metadata.location));

            //set timestamps and custom field values
            if (metadata.createdTimeStamp != null) {
                incident.setCreationTimeStamp(metadata.createdTimeStamp);
            }
            if (metadata.editedTimeStamp != null) {
                incident.setEditTimeStamp(metadata.editedTimeStamp);
            }
            if (metadata.customFields != null) {
                for (JsonExportIncidentMetadata.CustomField cfMeta : metadata.customFields) {
                    CustomField cf = findCustomField(cfMeta.name);
                    if (cf != null && cf.getFieldType() == CustomField.CustomFieldFieldType.USER_DEFINED) {
                        Variant value = extractCustomFieldValue(cf, cfMeta);
                        if (value != null) {
                            incident.getProperties().put(cf, value);
                        }
                    }
                }
            }
            //set the export ID & signature field values
            incident.getProperties().put(exportIdCf, Variant.text("" + export.id));
            if (export.signature != null) {
                incident.getProperties().put(exportSigCf, Variant.text(export.signature));
            }

            //create clips
            if (metadata.clips != null) {
                for (JsonExportIncidentMetadata.Clip clipMeta : metadata.clips) {
                    if (clipMeta.videos != null && clipMeta.videos.size() != 0) {
                        Device device = null;
                        List<VideoFile> videoFiles = new ArrayList<>();
                        boolean haveAllVideos = true;

                        for (JsonExportIncidentMetadata.Video video : clipMeta.videos) {
                            VideoFile vf = fileNameToVideoMap.get(video.fileName);
                            // A null or unimported file name drops the whole clip rather than
                            // creating a clip with gaps.
                            if (vf == null) {
                                //no video for the filename
                                LOG.info("No video for file %s - omitting clip %s - %s (maybe VM-2119)", video.fileName, clipMeta.startTime, clipMeta.endTime);
                                haveAllVideos = false;
                                break;
                            }
                            // The clip's device is taken from its first video's record.
                            if (device == null) {
                                device = vf.getDevice();
                            }
                            videoFiles.add(vf);
                        }

                        if (haveAllVideos) {
                            if (device == null) {
                                throw new Exception("Cannot determine device for video clip");
                            }
                            IncidentVideoClip clip = new IncidentVideoClip(device, clipMeta.startTime, clipMeta.endTime, clipMeta.notes, null, null, new Date(), new Date(), videoFiles, clipMeta.audioStreamIndex, clipMeta.videoStreamIndex, clipMeta.exportStatus);
                            incident.addClip(clip);
                        }
                    }
                }
            }
            return incident;
        }
    }

    /**
     * Find the CustomField object for the supplied name
     */
    private CustomField findCustomField(String name) {
        for (CustomField cf : customFields) {
            if (StringUtil.areEqual(cf.getName(), name)) {
                return cf;
            }
        }
        return null;
    }

    /**
     * Extract the text or date value from the supplied metadata object and use it to create a Variant of the appropriate type for supplied CustomField object
     */
    private Variant extractCustomFieldValue(CustomField cf, JsonExportIncidentMetadata.CustomField cfMeta) {
        switch (cf.getValueType()) {
            case BOOL:
                return Variant.bool(Boolean.valueOf(cfMeta.value));
            case DATE:
                return Variant.date(cfMeta.date);
            case ENUMERATION:
            case TEXT:
            case URL:
                return Variant.text(cfMeta.value);
            case TIMESTAMP:
                return Variant.timestamp(cfMeta.timestamp);
            default:
                return null;
        }
    }

    /**
     * Uses a writable context because it saves and deletes access links, and commits even when no
     * live incident matched. The remote link list is fetched with a separate client copy, and a
     * null reply counts as an empty list.
     */
    private void updateAccessUrls(ExportAdto export) throws Throwable {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            // make a list of access links currently associated with the incident
            IncidentSummary incidentSummary = findIncidentForExportId(export.id);
            if (incidentSummary != null && !incidentSummary.isDeleted()) {
                Incident incident = makeFakeIncident(incidentSummary);
                List<TemporaryAccessUrl> incidentAccessUrls = ctxt.db.temporaryAccessUrls.find(incident);
                try (WebApiClient client = this.client.makeCopy();) {
                    AccessUrlAdto[] exportAccessUrls = client.get(WebApi.exportAccessUrls(export.id), AccessUrlAdto[].class);
                    if (exportAccessUrls == null) {
                        exportAccessUrls = new AccessUrlAdto[0];
                    }
                    LOG.info("Updating %s access links for export %s (incident %s)", exportAccessUrls.length, export.id, incidentSummary.id);
                    updateAccessLinks(ctxt, incidentAccessUrls, exportAccessUrls, incident);
                }
            }
            ctxt.commit();
        }
    }

    /**
     * Builds an incident that carries only the ID. It is used to query the incident's existing
     * links and as the owner of new links.
     */
    private Incident makeFakeIncident(IncidentSummary incidentSummary) {
        Incident incident = new Incident(null, null, null);
        incident.setId(incidentSummary.id);
        return incident;
    }

    /**
     * Makes the incident's stored links match the export's current links. Links whose path matches
     * are updated in place, and new paths are saved. Every stored link not matched by a valid,
     * unexpired export link is deleted.
     */
    private void updateAccessLinks(PssHibernateThreadContext ctxt, List<TemporaryAccessUrl> incidentAccessUrls, AccessUrlAdto[] exportAccessUrls, Incident incident) {
        Date now = new Date();
        // Starts holding every stored link. Matches are removed from it below, and whatever is
        // left at the end is deleted.
        HashSet<TemporaryAccessUrl> unused = new HashSet<>(incidentAccessUrls);
        for (AccessUrlAdto exportUrl : exportAccessUrls) {
            if (exportUrl.url == null) {
                LOG.info("Ignoring access link with no path");
            } else if (DateUtil.isAfter(now, exportUrl.expiryDate)) {
                LOG.info("Ignoring expired access link");
            } else {
                String urlPath = extractUrlPath(exportUrl);
                if (urlPath == null) {
                    LOG.info("Ignoring access link with invalid path %s", exportUrl.url);
                } else {
                    TemporaryAccessUrl incidentUrl = findUrl(incidentAccessUrls, urlPath);
                    if (incidentUrl == null) {
                        incidentUrl = new TemporaryAccessUrl();
                        incidentUrl.setIncident(incident);
                        incidentUrl.setUrlPath(urlPath);
                    }
                    incidentUrl.setShowAllFields(true);
                    incidentUrl.setType(exportUrl.type);
                    incidentUrl.setRecipientEmail(exportUrl.recipientEmail);
                    incidentUrl.setTitle(exportUrl.title);
                    incidentUrl.setText(exportUrl.text);
                    // The stored expiry date is replaced only when it differs from the export's
                    // date.
                    if (!DateUtil.areEqual(exportUrl.expiryDate, incidentUrl.getExpiryDate())) {
                        incidentUrl.setExpiryDate(exportUrl.expiryDate);
                    }
                    // Only newly created links are transient and need saving. Existing ones are
                    // assumed to be persisted by the context commit in updateAccessUrls.
                    if (incidentUrl.isTransient()) {
                        LOG.info("Incident %s, adding access link %s", incident.getId(), urlPath);
                        ctxt.db.temporaryAccessUrls.save(incidentUrl);
                    } else {
                        unused.remove(incidentUrl);
                    }
                }
            }
        }

        for (TemporaryAccessUrl url : unused) {
            LOG.info("Incident %s, removing access link %s", incident.getId(), url.getUrlPath());
            ctxt.db.temporaryAccessUrls.delete(url);
        }
    }

    /**
     * Find the URL object in the supplied list which has the supplied URL path
     */
    private TemporaryAccessUrl findUrl(List<TemporaryAccessUrl> incidentAccessUrls, String urlPath) {
        for (TemporaryAccessUrl url : incidentAccessUrls) {
            if (StringUtil.areEqual(url.getUrlPath(), urlPath)) {
                return url;
            }
        }
        return null;
    }

    /**
     * Extracts a URL path from a textual access link, or null if the format is wrong
     */
    private String extractUrlPath(AccessUrlAdto exportUrl) {
        String[] bits = exportUrl.url.split("/");
        if (bits.length > 0) {
            return bits[bits.length - 1];
        }
        return null;
    }

    /**
     * Runs on the updater thread and deletes the one incident by ID under the system audit
     * session.
     */
    protected void deleteIncident(IncidentSummary summary) {
        logic.incidentLogic().deleteIncidents(CollectionUtil.<Long> list(summary.id), null, AuditSession.SYSTEM, null);
    }
}
