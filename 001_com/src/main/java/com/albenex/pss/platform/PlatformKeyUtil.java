package com.albenex.pss.platform;

import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.jose.JwsUtil;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Set;

import org.jose4j.jwk.PublicJsonWebKey;

/**
 * Utils for manipulating platform keys.
 */
public class PlatformKeyUtil {

    /**
     * Key file extension.
     */
    public static final String PLATFORM_KEY_EXTENSION = ".plk";

    /**
     * The true flag in this builder (the change utilities use false) may let serialized keys
     * include private key material.
     */
    private static final GsonBuilder gsonBuilder = JwsUtil.createGsonBuilder(true);

    public static PlatformKey createKey(String id, Set<PlatformCapability> capabilities) {
        PublicJsonWebKey privateKey = JwsUtil.createKey();
        privateKey.setKeyId(id);
        return new PlatformKey(privateKey, capabilities);
    }

    /**
     * e.g. id "support" with qualifier "-pub" gives "support-pub.plk"; the id is sanitized first.
     */
    static String keyFileName(String id, String qualifier) {
        return FileUtil.sanitizeFilename(id)+(qualifier == null ? "" : qualifier)+PLATFORM_KEY_EXTENSION;
    }

    /**
     * Write key to a file.
     *
     * @param key            platform key
     * @param qualifier      qualifier added to filename before extension or null
     * @param dir            directory in which to store file
     * @return a File object for the written file
     * @throws IOException
     */
    public static File writeKey(PlatformKey key, String qualifier, File dir) throws IOException {

        File file = new File(dir, keyFileName(key.getId(), qualifier));
        // Fsync writer so the key file is flushed to disk before returning.
        try (Writer writer = IoUtil.utf8FsyncWriter(file);
             JsonWriter jsonWriter = new JsonWriter(writer)) {
            gsonBuilder.create().toJson(key, PlatformKey.class, jsonWriter);
        }
        return file;
    }

    /**
     * Read key from a file.
     *
     * @param file           key file
     *
     * @return key or null if file does not exist
     *
     * @throws IOException
     * @throws JsonSyntaxException
     *
     */
    public static PlatformKey readKey(File file) throws IOException, JsonSyntaxException {

        // A missing path or a directory returns null rather than throwing.
        if (!Files.isRegularFile(file.toPath())) {
            return null;
        }
        try (Reader reader = IoUtil.utf8Reader(file);
             JsonReader jsonReader = new JsonReader(reader)) {
            return gsonBuilder.create().fromJson(jsonReader, PlatformKey.class);
        }
    }

    /**
     * Read key from a file.
     *
     * @param dir            directory of key file
     * @param id             key ID
     *
     * @return key or null if file does not exist
     *
     * @throws IOException
     * @throws JsonSyntaxException
     *
     */
    public static PlatformKey readKey(File dir, String id) throws IOException, JsonSyntaxException {
        return readKey(new File(dir, keyFileName(id, null)));
    }
}
