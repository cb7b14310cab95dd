/*
 * Keeps platform keys as .plk files in the platform keys directory, behind a lazily created
 * process-wide instance. A built-in bootstrap key is served from the platform's built-in key file
 * only while that directory does not exist. Saving any key creates the directory, after which
 * bootstrap is looked up there like any other id. Read failures are logged and turned into null
 * results or skipped entries rather than thrown.
 */
package com.albenex.pss.platform;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PlatformPersistentKeyStore implements PlatformKeyStore {

    private static final Log LOG = Log.makeLog();

    private static PlatformPersistentKeyStore instance;

    /**
     * Resolved once per instance; the directory may not exist until the first key is saved.
     */
    private final File dir = OsUtil.getPlatformKeysDir();

    public static PlatformKeyStore get() {
        PlatformPersistentKeyStore result;
        synchronized(PlatformPersistentKeyStore.class) {
            if (instance == null) {
                instance = new PlatformPersistentKeyStore();
            }
            result = instance;
        }
        return result;
    }

    private PlatformPersistentKeyStore() {
        LOG.info("Platform key store directory: %s", this.dir);
    }

    @Override
    public void saveOrUpdateKey(PlatformKey key) throws IOException {
        String id = key.getId();
        if (id == null) {
            throw new Error("Key ID not set");
        }
        // bootstrap cannot be written or deleted here; it disappears implicitly once the directory
        // exists.
        if (id.equals("bootstrap")) {
            throw new Error("Cannot update built-in key: " + id);
        }
        // Creating the directory here is what stops getKey and listKeys from serving the built-in
        // bootstrap key.
        Files.createDirectories(this.dir.toPath());
        File file = PlatformKeyUtil.writeKey(key, null, this.dir);
        LOG.info("Saved platform key: %s (%s)", id, file);
    }

    @Override
    public PlatformKey getKey(String id) {
        try {
            // Once the directory exists, bootstrap is read from it like any other id.
            if ("bootstrap".equals(id) && !Files.exists(this.dir.toPath())) {
                return readBuiltInKey("bootstrap");
            }
            return PlatformKeyUtil.readKey(dir, id);
        } catch (JsonSyntaxException | IOException e) {
            LOG.error(e, "Failed to read platform key: %s", id);
            return null;
        }
    }

    private PlatformKey readBuiltInKey(String id) throws IOException {
        String fileName = PlatformKeyUtil.keyFileName(id, null);
        File f = OsUtil.getPlatformBuiltInKeyFile(fileName);
        if (f == null) {
            LOG.error("Platform doesn't support built-in key: %s", fileName);
            return null;
        }
        PlatformKey key = PlatformKeyUtil.readKey(f);
        if (key == null) {
            LOG.error("Could not read built-in key: %s", f);
            return null;
        }
        // Rejects a built-in file whose stored id differs from the requested one.
        if (!id.equals(key.getId())) {
            LOG.error("Built-in key id unexpected ID: %s: %s", f, key.getId());
            return null;
        }
        // A built-in key holding private material is refused unless running in the development
        // tree.
        if (key.isPrivate() && !OsUtil.RUNNING_IN_DEV_TREE) {
            LOG.error("Built-in key contains private parts: %s", f);
            return null;
        }
        return key;
    }

    @Override
    public void deleteKey(String id) throws IOException {
        // Deleting bootstrap is a logged no-op rather than an error.
        if (id.equals("bootstrap")) {
            LOG.warn("Ignored request for deletion of bootstrap key. It is implicitly deleted by addition of another key.");
        } else {
            File file = new File(this.dir, PlatformKeyUtil.keyFileName(id, null));
            // A missing file is not an error, and nothing is logged in that case.
            if (Files.deleteIfExists(file.toPath())) {
                LOG.info("Deleted platform key: %s (%s)", id, file);
            }
        }
    }

    @Override
    public Key getKey(PlatformKey key) {
        // Unwraps the java.security.Key held in the platform key's key field.
        return key.key.getKey();
    }

    @Override
    public List<PlatformKey> listKeys() throws IOException {
        List<PlatformKey> keys = new ArrayList<>();
        if (Files.exists(this.dir.toPath())) {
            try (Stream<Path> paths = Files.list(this.dir.toPath())) {
                // Results go straight into keys through the toCollection supplier; unreadable
                // files map to null and are dropped.
                paths
                .filter((p) -> p.getFileName().toString().endsWith(".plk"))
                .map(PlatformPersistentKeyStore::readNonBuiltInKey)
                .filter((k) -> k != null)
                .collect(Collectors.toCollection(() -> keys));
            }
        } else {
            // Without a keys directory, the list holds at most the built-in bootstrap key.
            PlatformKey bootstrapKey = readBuiltInKey("bootstrap");
            if (bootstrapKey != null) {
                keys.add(bootstrapKey);
            }
        }
        LOG.info("Reporting keys: %s", StringUtil.cList(keys.stream().map((k) -> k.getId()).collect(Collectors.toList())));
        return keys;
    }

    /**
     * Wraps readKey for use in a stream, logging and returning null on a parse or I/O failure.
     */
    private static PlatformKey readNonBuiltInKey(Path p) {
        try {
            return PlatformKeyUtil.readKey(p.toFile());
        } catch (JsonSyntaxException | IOException e) {
            LOG.error(e, "Could not read platform key: %s", p);
            return null;
        }
    }
}
