/*
 * Drives a device over a WebSocket by sending numbered commands and matching each reply to the
 * callback stored under that command's id. A second map keyed by upload id sends incoming binary
 * frames to the upload that asked for them. A per-controller cache of file records, filled by
 * listing and by assignment and emptied by deletion, maps each device file name to the numeric id
 * the device expects. Metadata reads, assignment and unassignment chain these commands one after
 * another inside their callbacks. Most results reach the caller through callbacks, often posted to
 * the shared executor instead of being returned.
 */
package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.discovery.external_agent.websocket.DeviceCommand;
import com.albenex.pss.discovery.external_agent.websocket.DeviceResponse;
import com.albenex.pss.discovery.external_agent.websocket.DeviceWebSocket;
import com.albenex.pss.discovery.external_agent.websocket.DeviceWebSocketListener;
import com.albenex.pss.discovery.external_agent.websocket.upload.FileUpload;
import com.albenex.pss.discovery.external_agent.websocket.upload.ProxyingUpload;
import com.albenex.pss.discovery.external_agent.websocket.upload.Upload;
import com.albenex.pss.discovery.external_agent.websocket.upload.UploadCallback;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.discovery.ssh.json.ChargerStatus;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.log4j.Logger;

public class WebSocketDeviceController extends BaseDeviceController implements DeviceController,
                                                                               DeviceWebSocketListener {
    private static final Logger LOG = Log.makeLog();

    /**
     * Holds the three metadata file names below, filled once by the static block when the class
     * loads.
     */
    private static List<String> metadataFiles = new ArrayList<String>();

    private static final String SERIAL_FILE = "serial";
    private static final String FIELD_TRIP_FILE = "FIELDTRP.jsn";
    private static final String REASSIGN_FILE = "reassign";

    static {
        metadataFiles.add(SERIAL_FILE);
        metadataFiles.add(FIELD_TRIP_FILE);
        metadataFiles.add(REASSIGN_FILE);
    }

    /**
     * Turns metadata into JSON when it is written to the device and parses the JSON uploads read
     * back from it.
     */
    private Gson gson = new GsonBuilder().create();

    private DeviceWebSocket webSocket;
    /**
     * Holds the pending reply handler for each command id; onDeviceResponse removes the entry when
     * the device replies, so each handler runs at most once.
     */
    private Map<Byte, OnResponse> commands = new HashMap<Byte, OnResponse>();
    /**
     * Maps an upload id, the first byte of each binary frame, to the upload that consumes the
     * data.
     */
    private Map<Byte, Upload> uploads = new HashMap<Byte, Upload>();
    /**
     * Last id handed out by getNextId, shared by command ids and upload ids.
     */
    private byte id;
    private Map<String, ExternalAgentFileAdto> files = new HashMap<>();
    /**
     * Device-side numeric file ids keyed by file name; filled alongside files, and needed by
     * upload and delete commands.
     */
    private Map<String, Long> nameToId = new HashMap<String, Long>();

    /**
     * Receives the device's reply to one command sent through doAsyncCommand.
     */
    public static interface OnResponse {
        public void onResponse(DeviceResponse response);
    }

    /**
     * Builds a new list from the cached records while holding the same lock as addFile and
     * removeFile, so callers get a snapshot they can iterate freely.
     */
    private List<ExternalAgentFileAdto> getFiles() {
        synchronized (this) {
            List<ExternalAgentFileAdto> f = new ArrayList<ExternalAgentFileAdto>();
            for (Map.Entry<String, ExternalAgentFileAdto> entry : files.entrySet()) {
                f.add(entry.getValue());
            }
            return f;
        }
    }

    /**
     * Registers itself with the socket right away so that replies and binary frames for commands
     * sent later reach this controller.
     */
    public WebSocketDeviceController(Device device, DeviceWebSocket webSocket,
                                     ScheduledExecutorService executor) {
        super(device, executor);
        this.webSocket = webSocket;
        webSocket.addListener(this);
    }

    /**
     * Switches to a new socket and listens on it; pending commands and uploads stay in their maps.
     */
    public void setWebSocket(DeviceWebSocket webSocket) {
        this.webSocket = webSocket;
        webSocket.addListener(this);
    }

    /**
     * Cycles 1 to 99 and never yields 0: starting from 0 it gives 1, after 98 it gives 99, and
     * after 99 it gives (99 % 99) + 1 = 1 again, so the value always fits in a byte.
     */
    private synchronized byte getNextId() {
        return (id = (byte) ((id % 99) + 1));
    }

    /**
     * Writes the record and the device id under one lock so the two maps change together.
     */
    private synchronized void addFile(String file, long id, ExternalAgentFileAdto record) {
        files.put(file, record);
        nameToId.put(file, id);
    }

    private synchronized void removeFile(String file) {
        files.remove(file);
        nameToId.remove(file);
    }

    /**
     * Compares case-insensitively but keeps the base name as given, so "CLIP.AV" becomes
     * "CLIP.avi"; any other name is returned unchanged.
     */
    public String fixExtension(String file) {
        if (file.toLowerCase().endsWith(".av")) {
            return file.substring(0, file.lastIndexOf('.')) + ".avi";
        } else {
            return file;
        }
    }

    @Override
    public void listFiles(boolean rescan, final DeviceController.OnFiles callback) {
        try {
            // Without a rescan the cached records are returned, but still through the executor so
            // the callback never runs on the caller's thread.
            if (!rescan) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFiles(getFiles());
                    }
                });
            } else {
                // Each listed file is cached by its device name; records already cached are
                // replaced, and entries the device no longer reports are kept.
                doAsyncCommand(DeviceCommand.list(getNextId()), new OnResponse() {
                    @Override
                    public void onResponse(DeviceResponse response) {
                        if (!response.success) {
                            LOG.error("device " + getDid() + " failed to list files");
                            // A null list tells the caller the listing failed, as opposed to an
                            // empty list for a device with no files.
                            callback.onFiles(null);
                            return;
                        }

                        List<ExternalAgentFileAdto> fileList = new ArrayList<ExternalAgentFileAdto>();
                        for (DeviceResponse.FileRecord f : response.files) {
                            ExternalAgentFileAdto record = new ExternalAgentFileAdto();
                            record.deviceFile = f.file;
                            record.importFile = fixExtension(f.file);
                            record.size = f.fileSize;
                            record.startTimestamp = new Date(f.createTimestamp);
                            // For eh05 devices the start time is moved back one hour, for example
                            // 10:00 becomes 09:00, and the value 8 is ORed into the record's
                            // flags.
                            if (getDevice().getType() == Device.DeviceType.eh05) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(record.startTimestamp);
                                cal.add(Calendar.HOUR, -1);
                                Date oneHourBack = cal.getTime();
                                LOG.info(String.format("Mangling start time for eh05 device from %d to %d (%s to %s)",
                                                       record.startTimestamp.getTime(),
                                                       oneHourBack.getTime(),
                                                       record.startTimestamp,
                                                       oneHourBack));
                                record.startTimestamp = oneHourBack;
                                record.flags |= 8;
                            }
                            addFile(f.file, f.id, record);
                            fileList.add(record);
                        }
                        callback.onFiles(fileList);
                    }
                });
            }
        } catch (IOException e) {
            // A failed send is reported through the executor with a null list, the same way as a
            // failed reply.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    LOG.error("failed to send list files command");
                    callback.onFiles(null);
                }
            });
        }
    }

    /**
     * Unregisters the upload so later binary frames with its id are dropped, then reports the
     * error on the executor thread.
     */
    private void uploadFailed(byte uploadId, DeviceController.OnError onError) {
        uploads.remove(uploadId);
        LOG.error("failed to start upload " + uploadId);
        executor.execute(new Runnable(){
            @Override
            public void run() {
                onError.onError();
            }
        });
    }

    private void asyncStartUpload(final String file,
                             final Upload upload,
                             long offset,
                             Long length,
                             final DeviceController.OnComplete complete,
                             final DeviceController.OnError error) {
        // Looked up without the lock; a name that was never listed or written gives a null id,
        // which is passed to the command as is.
        Long fileId = nameToId.get(file);

        // Two ids are drawn: commandId matches the reply to the upload command, while uploadId
        // tags the binary frames that carry the data.
        final byte commandId = getNextId();
        final byte uploadId = getNextId();

        // The cancel hook sends a separate cancel command under a fresh id, naming the upload by
        // uploadId; its result is only logged.
        upload.onCancel(new Runnable() {
            @Override
            public void run() {
                try {
                    doAsyncCommand(DeviceCommand.cancelUpload(getNextId(), uploadId), new OnResponse() {
                        @Override
                        public void onResponse(DeviceResponse response) {
                            if (!response.success) {
                                LOG.error("failed to cancel upload" + uploadId);
                            } else {
                                LOG.error("upload cancelled");
                            }
                        }
                    });
                } catch (IOException e) {
                    LOG.error("failed to cancel upload " + e);
                }
            }
        });

        // Registered before the command is sent so that binary frames arriving right after the
        // device accepts it find their upload.
        uploads.put(uploadId, upload);

        try {
            doAsyncCommand(DeviceCommand.uploadFile(commandId, uploadId, fileId, offset, length),
                new OnResponse() {
                    @Override
                    public void onResponse(DeviceResponse response) {
                        if (!response.success) {
                            uploadFailed(uploadId, error);
                        } else {
                            // A successful reply means only that the device accepted the request;
                            // the data itself comes in later through onBinary.
                            complete.onComplete();
                        }
                    }
                });
        } catch (IOException e) {
            uploadFailed(uploadId, error);
        }
    }

    private void  asyncReadMetadata(final String file, final OnMetadata callback) {
        // An unknown file gives empty metadata at once on the caller's thread, so callers treat a
        // missing file the same as one that failed to read.
        if (files.containsKey(file)) {
            ExternalAgentFileAdto record = files.get(file);
            // The upload is sized to the whole cached file, and the JSON is parsed only once all
            // of it has arrived.
            FileUpload upload = new FileUpload(executor, record.size);
            upload.onComplete(new FileUpload.OnUploadComplete() {
                @Override
                public void onUploadComplete(String data) {
                    LOG.info(data);
                    callback.onMetadata(gson.fromJson(data, ExternalAgentDeviceMetadataAdto.class));
                }
            });

            // Reads from offset 0 with no length limit; the completion callback only logs, because
            // the metadata is delivered from the upload's own completion handler.
            asyncStartUpload(file, upload, 0, null, new DeviceController.OnComplete() {
                @Override
                public void onComplete() {
                    LOG.info(getDid() + " upload started " + file);
                }
            }, new DeviceController.OnError() {
                @Override
                public void onError() {
                    callback.onMetadata(new ExternalAgentDeviceMetadataAdto());
                }
            });
        } else {
            callback.onMetadata(new ExternalAgentDeviceMetadataAdto());
        }
    }

    @Override
    public void readMetadata(final OnMetadata callback) {
        // Reads the reassign file first and the field-trip file only after it finishes, then
        // merges the field-trip result into the reassign result; each step gives empty metadata
        // when its file is absent or fails.
        asyncReadMetadata(REASSIGN_FILE, new OnMetadata() {
            @Override
            public void onMetadata(final ExternalAgentDeviceMetadataAdto reassignMetadata) {
                asyncReadMetadata(FIELD_TRIP_FILE, new OnMetadata() {
                    @Override
                    public void onMetadata(ExternalAgentDeviceMetadataAdto ftMetadata) {
                        callback.onMetadata(reassignMetadata.merge(ftMetadata));
                    }
                });
            }
        });
    }

    @Override
    public void assign(final ExternalAgentDeviceMetadataAdto metadata,
                       boolean advertise,
                       final DeviceController.OnComplete complete,
                       final DeviceController.OnError error) {
        // A null reassign flag counts as false, so only an explicit true also writes the reassign
        // file.
        final boolean reassign = metadata.reassign != null && metadata.reassign;
        final String m = gson.toJson(metadata);
        try {
            // The field-trip file is always written first; the reassign file, when requested, is
            // written only after that write succeeds.
            doAsyncCommand(DeviceCommand.writeFile(getNextId(), FIELD_TRIP_FILE, m),
                           new OnResponse() {
                               @Override
                               public void onResponse(DeviceResponse response) {
                                   if (!response.success) {
                                       error.onError();
                                       return;
                                   }

                                   // Caches the new file under the id the device returned, with
                                   // its size taken as the JSON string's length.
                                   addFile(FIELD_TRIP_FILE, response.fileId,
                                           new ExternalAgentFileAdto(FIELD_TRIP_FILE, m.length()));

                                   if (reassign) {
                                       try {
                                           doAsyncCommand(
                                               DeviceCommand.writeFile(getNextId(),
                                                                       REASSIGN_FILE, m),
                                               new OnResponse() {
                                                   @Override
                                                   public void onResponse(DeviceResponse response) {
                                                       if (!response.success) {
                                                           error.onError();
                                                           return;
                                                       }
                                                       addFile(REASSIGN_FILE, response.fileId,
                                                               new ExternalAgentFileAdto(REASSIGN_FILE,
                                                                                         m.length()));
                                                       complete.onComplete();
                                                   }
                                               });
                                       } catch (IOException e) {
                                           error.onError();
                                       }
                                   } else {
                                       complete.onComplete();
                                   }
                               }
                           });
        } catch (IOException e) {
            error.onError();
        }
    }

    @Override
    public void unassign(final DeviceController.OnComplete onComplete,
                         final DeviceController.OnError onError) {
        // Deletes the field-trip file first; the reassign file is deleted only when an id for it
        // is cached, otherwise completion is reported straight away.
        deleteFile(FIELD_TRIP_FILE, new DeviceController.OnComplete() {
            @Override
            public void onComplete() {
                if (nameToId.get(REASSIGN_FILE) != null) {
                    deleteFile(REASSIGN_FILE, new DeviceController.OnComplete(){
                        @Override
                        public void onComplete() {
                            onComplete.onComplete();
                        }
                    }, onError);
                } else {
                    onComplete.onComplete();
                }
            }
        }, onError);
    }

    @Override
    public void getFile(final String file,
                        long offset,
                        Long length,
                        final DeviceController.OnUploadStarted uploadStarted,
                        final DeviceController.OnError error) {
        // The record must already be cached; record.size sets how many bytes the proxy expects.
        ExternalAgentFileAdto record = files.get(file);
        // The proxy is sized to the bytes remaining from the offset, or to the requested length
        // when that is shorter. For example, a 1000-byte file read from offset 200 expects 800 bytes.
        final ProxyingUpload upload = new ProxyingUpload(length != null
                                                         ? Math.min(length, record.size - offset)
                                                         : record.size - offset);
        asyncStartUpload(file,
                         upload,
                         offset,
                         length,
                         new DeviceController.OnComplete() {
                             @Override
                             public void onComplete() {
                                 // The content provider goes to the caller only after the device
                                 // accepts the upload command.
                                 uploadStarted.onUploadStarted(upload.getContentProvider());
                             }
                         },
                         error);
    }

    @Override
    public void deleteFile(final String file,
                           final DeviceController.OnComplete callback,
                           final DeviceController.OnError error) {
        // Shared by both failure paths so that errors found before any command is sent still reach
        // the caller on the executor, like reply-driven errors.
        final Runnable asyncError = new Runnable() {
            @Override
            public void run() {
                error.onError();
            }
        };

        Long id = nameToId.get(file);
        if (id == null) {
            LOG.warn("Could not find id for file " + file);
            executor.execute(asyncError);
        } else {
            try {
                doAsyncCommand(DeviceCommand.deleteFile(getNextId(), id), new OnResponse() {
                    @Override
                    public void onResponse(DeviceResponse response) {
                        if (!response.success) {
                            LOG.warn("Failed to delete file " + file);
                            error.onError();
                            return;
                        }
                        // Clears both maps only after the device confirms the delete, so a failed
                        // delete keeps the file addressable.
                        removeFile(file);
                        callback.onComplete();
                    }
                });
            } catch (IOException e) {
                LOG.error("Failed to delete file " + file, e);
                executor.execute(asyncError);
            }
        }
    }

    private void doAsyncCommand(DeviceCommand command, OnResponse onResponse) throws IOException {
        // The handler is stored before sending so a reply that arrives quickly still finds it.
        commands.put(command.id, onResponse);
        webSocket.sendCommand(command);
    }

    @Override
    public void onBinary(byte[] payload, int offset, int len) {
        // first byte is the uploadId
        ByteBuffer buffer = ByteBuffer.wrap(payload, offset, len);
        // Reading the id moves the buffer position past it, so the upload receives only the
        // payload bytes that follow.
        byte id = buffer.get();
        final Upload upload = uploads.get(id);
        if (upload == null) {
            LOG.error("upload not found for id " + id);
            return;
        }

        // Reading from the socket pauses until the upload has taken this chunk, and the callback
        // resumes it, so at most one frame is in flight for the upload.
        webSocket.suspend();

        final byte _id = id;
        upload.offer(buffer,
                     new UploadCallback(
                         (error) -> {
                             if (error != null) {
                                 LOG.error(error);
                                 // On an error the upload is closed but stays registered unless it
                                 // also reports itself complete; the socket is resumed in either
                                 // case.
                                 upload.close();
                             }

                             if (upload.isComplete()) {
                                 uploads.remove(_id);
                             }

                             webSocket.resume();
                         }));
    }

    @Override
    public void onDeviceResponse(DeviceResponse response) {
        // The reply id is narrowed to a byte to match the keys stored from command ids; the
        // handler is removed before it runs.
        commands.remove((byte) response.id).onResponse(response);
    }

    @Override
    public void updateDevice(Device device) {}

    @Override
    public void idle(final DeviceController.OnComplete complete) {
        // Nothing is pending at this level, so completion is reported straight away, on the
        // executor thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                complete.onComplete();
            }
        });
    }

    @Override
    public void shutdown() {
        // Shutdown only logs; the socket and the pending maps are left as they are.
        LOG.info(getDid() + ": Shutdown");
    }

    @Override
    public BatteryStatus getBatteryStatus() {
        // Always reports a charger status of done, whatever the device's real state.
        return new BatteryStatus(ChargerStatus.done);
    }
}
