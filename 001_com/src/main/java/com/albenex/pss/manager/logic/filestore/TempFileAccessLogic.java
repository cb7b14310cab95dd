package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.util.Log;

import java.io.File;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the files that the web server streams at /media-stream/ID (TempFileAccessServlet) and
 * /rmedia/ID (TempMediaAccessServlet) for programs and services that can't open the file store.
 */
public class TempFileAccessLogic {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final Map<String, TempFileAccess> served = new ConcurrentHashMap<>();

    public TempFileAccessLogic(Logic logic) {
        this.logic = logic;
    }

    /**
     * Access for as long as the caller keeps the file locked; the caller closes both.
     */
    public TempFileAccess access(LockedFileStoreFile file) throws FileStoreUnavailableException {
        // A file the server can read directly is not put in the map. Its access has a null id, so
        // remove() leaves the map alone when it is closed.
        File direct = file.getDirectAccessFile();
        if (direct != null) {
            return new TempFileAccess(this, null, file, direct, false, null);
        }
        // Each call gets a fresh random id, so access() never replaces an entry that is already
        // served.
        return register(UUID.randomUUID().toString(), file, false, null);
    }

    /**
     * Serves the file under the given id until the access is closed or has expired; the access
     * keeps the file and releases its lock when closed.
     */
    public TempFileAccess addResourceStream(LockedFileStoreFile file, String id, Instant expiryTime) {
        return register(id, file, true, expiryTime);
    }

    private TempFileAccess register(String id, LockedFileStoreFile file, boolean ownsFile, Instant expiryTime) {
        TempFileAccess access = new TempFileAccess(this, id, file, null, ownsFile, expiryTime);
        // A second registration under the same id takes the entry over. The old access is only
        // logged here and is not closed; its holder still closes it.
        TempFileAccess old = served.put(id, access);
        if (old != null) {
            LOG.info("Replacing served file %s", old);
        }
        return access;
    }

    /**
     * A new stream of the file served under id, or null if there is none or it has expired.
     */
    public MediaServerStream getServedFile(String id) {
        TempFileAccess access = served.get(id);
        // An expired access stays in the map until it is closed. It just stops being served.
        if (access == null || access.hasExpired()) {
            return null;
        }
        try {
            // Every request opens a new stream of the file, so several readers can stream the same
            // id at once.
            return access.getFile().readMedia();
        } catch (FileStoreUnavailableException e) {
            LOG.error("Cannot serve %s: %s", access, e.getMessage());
            return null;
        }
    }

    String getServedUrl(String id) {
        return logic.getWebServerController().getLoopbackUri() + "/media-stream/" + id;
    }

    void remove(TempFileAccess access) {
        if (access.getId() != null) {
            // The two-argument remove drops the entry only while it still maps to this access.
            // Closing a replaced access therefore leaves its successor served.
            served.remove(access.getId(), access);
        }
    }
}
