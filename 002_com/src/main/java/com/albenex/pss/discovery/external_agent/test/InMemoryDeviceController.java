/*
 * Simulates a recording device entirely in memory so the external agent can be tested. It
 * repeatedly disconnects from the device manager, generates a fresh batch of fake recording,
 * fieldtrip and event-log files, and reconnects one second later, so the agent sees new content.
 * Metadata reads, listing, download, delete and idle requests run as tasks on the shared executor
 * and answer through the supplied callbacks. The file list, stored metadata and last status change
 * time are shared between those tasks and the caller's thread. A trip starts one second after
 * construction, on every assign, and one second after a delete leaves the list empty.
 */
package com.albenex.pss.discovery.external_agent.test;

import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.device.BaseDeviceController;
import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.DeviceController;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.discovery.ssh.json.ChargerStatus;
import com.albenex.pss.discovery.util.jetty.CancellableInputStreamContentProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class InMemoryDeviceController extends BaseDeviceController implements DeviceController {
    private static final Logger LOG = Log.makeLog();

    private final DeviceManager manager;
    /**
     * Factory shared with every fake recording and fieldtrip file this controller creates.
     */
    final PssFileFactory fileFactory = new PssFileFactory();
    private final Random rand = new Random();
    /**
     * Every file the device currently exposes, in creation order; each trip appends to it without
     * clearing it, and deleteFile removes entries by device file name.
     */
    private List<FakeFile> pssFiles;
    /**
     * Set by assign and null until then, in which case readMetadata answers with an empty metadata
     * object.
     */
    private ExternalAgentDeviceMetadataAdto metadata = null;
    /**
     * Template recording, measured once in the constructor and passed to each fake recording file.
     */
    private File templateFile = new File("/tmp/template.pss");
    /**
     * Epoch milliseconds of the latest activity (listing, assigning, downloading, deleting, idling
     * or generating files), exposed by getLastStatusChangeTime.
     */
    private long lastStatusChangeTime = new Date().getTime();
    private int numberOfUsers;
    /**
     * Byte size reported by the template stream, used as the advertised size of every fake
     * recording.
     */
    private long newFileSize;

    public InMemoryDeviceController(DeviceManager manager, Device d, int numberOfUsers,
                                    ScheduledExecutorService executor) {
        super(d, executor);
        this.manager = manager;
        this.numberOfUsers = numberOfUsers;
        this.pssFiles = new ArrayList<>();
        try {
            // Any IOException while measuring the template aborts construction, rethrown as an
            // Error below, so the first trip is scheduled only if measuring succeeds.
            newFileSize = getFileSize(templateFile);
            int secondsUntilLeave = 1;
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    LOG.info("Going on a trip now..");
                    goOnATrip();
                }
            }, secondsUntilLeave, TimeUnit.SECONDS);
        }
        catch (IOException e) {
            throw new Error(e);
        }
    }

    private long getFileSize(File pssfile) throws IOException {
        // Opens the template with zero ids and timestamp and one user only to read its size;
        // try-with-resources closes the stream again.
        try (FakePssFileInputStream fake = new FakePssFileInputStream(pssfile, 0, 0, 0, 0, 0, 1)) {
            return fake.getFileSize();
        }
    }

    @Override
    public void updateDevice(Device device) {
        LOG.info("Update InMemoryDeviceController not required.");
    }

    @Override
    public void readMetadata(final OnMetadata callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Falls back to a new, empty metadata object until assign has stored one, so the
                // callback never receives null.
                callback.onMetadata(metadata != null ? metadata : new ExternalAgentDeviceMetadataAdto());
            }
        });
    }

    @Override
    public void listFiles(boolean rescan, final OnFiles callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                lastStatusChangeTime = new Date().getTime();
                // Copies only the transfer objects, so callers get their own list rather than the
                // internal FakeFile list.
                List<ExternalAgentFileAdto> files = new ArrayList<ExternalAgentFileAdto>(pssFiles.size());
                for (FakeFile f : pssFiles) {
                    files.add(f.adto);
                }
                callback.onFiles(files);
            }
        });
    }

    @Override
    public void assign(ExternalAgentDeviceMetadataAdto metadata, boolean advertise, final OnComplete complete,
                       final OnError error) {
        // Metadata is stored on the caller's thread before the completion task is queued, so later
        // readMetadata calls return it.
        this.metadata = metadata;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    lastStatusChangeTime = new Date().getTime();
                    complete.onComplete();
                }
                catch (Throwable t) {
                    LOG.error("Failed to assign device " + getDid(), t);
                    error.onError();
                }
            }
        });
        // Assigning also sends the device on a trip: it is removed, restocked with files and
        // re-added a second later, independent of the queued completion.
        goOnATrip();
    }

    /**
     * Removes the device from the manager by path, adds a fresh batch of files synchronously on
     * the calling thread, then schedules re-adding this same controller after one second.
     */
    private void goOnATrip() {
        manager.removeDevice(getPath());
        createSomeFakeFiles();
        final int secondsToGoAwayFor = 1;
        // Captures this controller for the anonymous Runnable, where this would refer to the
        // Runnable itself.
        final InMemoryDeviceController dc = this;
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                LOG.info(String.format("Reconnecting after having been gone for %d seconds", secondsToGoAwayFor));
                manager.addDevice(dc);
            }
        }, secondsToGoAwayFor, TimeUnit.SECONDS);
        LOG.info(String.format("Going away for %d seconds", secondsToGoAwayFor));
    }

    /**
     * Appends 25 recordings sharing one random basestation, fieldtrip and recorder id, then one
     * fieldtrip file and one event log; a failure is logged and leaves whatever was already added
     * in the list.
     */
    private void createSomeFakeFiles() {
        final int numFilesToCreate = 25;
        lastStatusChangeTime = new Date().getTime();
        try {
            // The double 2^32 narrows to Integer.MAX_VALUE, so the bound is 2147483646 and each id
            // is drawn from 0 to 2147483645.
            int basestationId = rand.nextInt((int) Math.pow(2, 32) - 1);
            int fieldTripId = rand.nextInt((int) Math.pow(2, 32) - 1);
            int recorderId = rand.nextInt((int) Math.pow(2, 32) - 1);
            // Whole seconds since the epoch; recording i starts i seconds after this.
            int baseStartTimestamp = (int) (new Date().getTime() / 1000);
            for (int i = 0; i < numFilesToCreate; ++i) {
                ExternalAgentFileAdto fileAdto = new ExternalAgentFileAdto();
                final int startTimestamp = baseStartTimestamp + i;
                fileAdto.size = newFileSize;
                fileAdto.startTimestamp = new Date(startTimestamp * 1000L);
                // The name joins the start time in milliseconds with the index, e.g.
                // startTimestamp 103 and i 3 give PSS-fake-1030003.pss.
                fileAdto.deviceFile = "PSS-fake-" + fileAdto.startTimestamp.getTime() + i + ".pss";
                fileAdto.importFile = fileAdto.deviceFile;
                fileAdto.flags = 1;
                LOG.info(String.format("Created a fake file called %s with startTimestamp %d (%s)", fileAdto.deviceFile, startTimestamp, fileAdto.startTimestamp));
                FakeFile f = new FakePssFile(fileFactory, fileAdto, basestationId, fieldTripId, recorderId, i, startTimestamp, templateFile, numberOfUsers);
                pssFiles.add(f);
            }
            {
                ExternalAgentFileAdto fieldtripAdto = new ExternalAgentFileAdto();
                // The advertised size is the JSON template's character count.
                fieldtripAdto.size = PssFileFactory.TEMPLATE_FIELDTRIP.length();
                // Same path as PssFileFactory.FIELDTRIP_NAME; each trip adds another entry with
                // this name, and lookups by name pick the first one.
                fieldtripAdto.deviceFile = "/tmp/PSS-fieldtrip-e7c9bb61-5ffcdc59";
                fieldtripAdto.importFile = fieldtripAdto.deviceFile;
                fieldtripAdto.flags = 1;
                FakeFile f = new FakeFieldtripFile(fileFactory, fieldtripAdto);
                pssFiles.add(f);
            }
            // Add an event log file
            long nowMillis = new Date().getTime();
            ExternalAgentFileAdto logAdto = new ExternalAgentFileAdto();
            // The event log name is suffixed with the current epoch milliseconds.
            logAdto.deviceFile = "PSS-event-log." + nowMillis;
            logAdto.importFile = logAdto.deviceFile;
            logAdto.flags = 1;
            FakeLogFile log = new FakeLogFile(logAdto, nowMillis, nowMillis + 2000L, 4);
            // The size is set after construction, from the log's own length.
            logAdto.size = log.getLength();
            pssFiles.add(log);
        }
        catch (Throwable t) {
            LOG.error("Error creating some fake pss files", t);
        }
    }

    @Override
    public void unassign(final OnComplete complete, final OnError error) {
        try {
            // Completion always runs on the executor; the catch only covers execute itself
            // failing, for example when the executor rejects the task, and then tries to queue the
            // error callback instead.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    complete.onComplete();
                }
            });
        }
        catch (Throwable t) {
            LOG.error("Error unassigning", t);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    error.onError();
                }
            });
        }
    }

    @Override
    public void getFile(final String file, final long offset, Long length,
                        final OnUploadStarted uploadStarted, final OnError error) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                lastStatusChangeTime = new Date().getTime();
                InputStream fileContents = null;
                long fileSize = 0;
                // The first file whose device name matches wins, and its stream starts at the
                // requested offset.
                for (FakeFile f : pssFiles) {
                    if (file.equals(f.adto.deviceFile)) {
                        fileContents = f.getInputStream(offset);
                        fileSize = f.adto.size;
                        break;
                    }
                }
                // An unknown name reports an error and never calls uploadStarted.
                if (fileContents == null) {
                    error.onError();
                    return;
                }
                // One time in five, cut the stream short (either empty or half the file)
                if (rand.nextInt(5) == 0) {
                    // Half is fileSize / 2 in whole bytes, e.g. 1001 gives 500; the other branch
                    // gives 0, a stream that ends immediately.
                    int bytesBeforeEof = rand.nextInt(2) == 0 ? 0 : Math.round(fileSize / 2);
                    LOG.info("Chance has deemed this file to be limited to " + bytesBeforeEof + " bytes");
                    fileContents = new LimitedInputStream(fileContents, bytesBeforeEof);
                }
                // The possibly truncated stream is wrapped for the upload and handed to the
                // callback on the executor thread.
                uploadStarted.onUploadStarted(new CancellableInputStreamContentProvider(fileContents));
            }
        });
    }

    @Override
    public void deleteFile(final String file, final OnComplete callback, final OnError error) {
        LOG.debug("deleting file " + file);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    lastStatusChangeTime = new Date().getTime();
                    // A name that is not listed leaves the list unchanged and still reports
                    // completion.
                    removeFile(file);
                    // Emptying the list, or deleting from an already empty one, schedules another
                    // trip a second later, which brings in a new batch.
                    if (pssFiles.isEmpty()) {
                        int leaveIn = 1;
                        executor.schedule(new Runnable() {
                            @Override
                            public void run() {
                                LOG.debug(String.format("Leaving after %d seconds", leaveIn));
                                goOnATrip();
                            }
                        }, leaveIn, TimeUnit.SECONDS);
                        LOG.debug(String.format("Will leave after %d seconds", leaveIn));
                    }
                    callback.onComplete();
                }
                catch (Throwable t) {
                    // A failure logs the file name and reports an error instead of completion.
                    LOG.error("Unable to delete file" + file);
                    error.onError();
                }
            }
        });
    }

    /**
     * Removes the first entry with a matching device file name; returns false when none matches.
     */
    private boolean removeFile(String filename) {
        FakeFile toRemove = null;
        for (FakeFile file : pssFiles) {
            if (file.adto.deviceFile.equals(filename)) {
                toRemove = file;
                break;
            }
        }
        if (toRemove == null) {
            return false;
        }
        return pssFiles.remove(toRemove);
    }

    @Override
    public BatteryStatus getBatteryStatus() {
        // Always reports a charger status of done.
        return new BatteryStatus(ChargerStatus.done);
    }

    @Override
    public void idle(final OnComplete complete) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                lastStatusChangeTime = new Date().getTime();
                complete.onComplete();
            }
        });
    }

    @Override
    public void shutdown() {
    }

    public long getLastStatusChangeTime() {
        return lastStatusChangeTime;
    }
}
