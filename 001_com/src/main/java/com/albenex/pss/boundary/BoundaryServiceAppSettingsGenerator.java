/*
 * Writes boundary service settings, given as dotted keys such as "Logging.LogLevel.Default" with
 * string values, into the service's appsettings.Production.json. Each key is nested into JSON
 * objects, and each value becomes a boolean, integer, array or object where it parses that way.
 * prepareAppSettingsFile picks the files and supplies a handler. updateFileFromProperties reads
 * the existing JSON, asks the handler to back it up, merges the entries and writes the result
 * through the handler. A flag field marks files this code wrote, so later runs skip the backup and
 * keep the first copy. When no settings remain, the backup is copied back and removed.
 */
package com.albenex.pss.boundary;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

public class BoundaryServiceAppSettingsGenerator {
    private static final Log LOG = Log.makeLog();

    static final String APPSETTINGS_FILENAME = "appsettings.Production.json";

    /**
     * Top-level key added to every written file; finding it on the next read means the file is
     * already generated, so the backup of the user's own file is not overwritten.
     */
    private static final String PSS_GENERATED_FLAG = "_pss_generated";
    private static final String APPSETTINGS_BACKUP_FILENAME = APPSETTINGS_FILENAME + ".backup";

    static void prepareAppSettingsFile(File boundaryServiceDir, InitSettings initSettings) throws IOException {
        Map<String, String> boundaryProperties = initSettings.getBoundaryServiceSettings();

        File originalAppsettingsFile = new File(boundaryServiceDir, APPSETTINGS_BACKUP_FILENAME);
        File appsettingsFile = new File(boundaryServiceDir, APPSETTINGS_FILENAME);

        if (boundaryProperties.isEmpty()) {
            // If the user is no longer requiring any boundary settings, check for a backup of any original settings.
            // If so, restore, else do nothing.
            if (originalAppsettingsFile.exists()) {
                IoUtil.copyFile(originalAppsettingsFile, appsettingsFile);
                // Deleting the backup after restoring means a later non-empty run sees a file
                // without the flag and backs it up afresh.
                IoUtil.deleteFile(originalAppsettingsFile);
            }
            return;
        }

        // Null when the file is missing, in which case a new JSON object is built and no backup is
        // taken.
        Reader reader = getAppSettingsReader(appsettingsFile);

        // The handler ties backup, writing and restore to these two concrete files, keeping
        // updateFileFromProperties free of paths.
        updateFileFromProperties(reader, boundaryProperties, new BoundaryServiceAppSettingsHandler() {
            @Override
            public boolean doBackup() {
                try {
                    IoUtil.copyFile(appsettingsFile, originalAppsettingsFile);
                    return true;
                } catch (Throwable t) {
                    LOG.error(t, "Failed to backup appsettings file, not proceeding with override");
                    // Returning false makes updateFileFromProperties stop before writing, so the
                    // original is not overwritten without a copy.
                    return false;
                }
            }

            @Override
            public Writer getWriter() throws IOException {
                // FileWriter truncates the file when it opens, which is why the backup has to be
                // taken first.
                return new FileWriter(appsettingsFile);
            }

            @Override
            public void restoreBackup() {
                try {
                    IoUtil.copyFile(originalAppsettingsFile, appsettingsFile);
                } catch (Throwable t) {
                    LOG.error(t, "Failed to restore backup appsettings file");
                }
            }
        });
    }

    /**
     * Returns null both when the file is absent and when opening it fails, so an unopenable file
     * is handled like a missing one.
     */
    private static Reader getAppSettingsReader(File appsettingsFile) {
        if (appsettingsFile.exists()) {
            try {
                return new FileReader(appsettingsFile);
            } catch (FileNotFoundException e) {
                LOG.error(e, "Failed to find boundary service appsettings file %s", appsettingsFile.getAbsolutePath());
                return null;
            }
        }

        return null;
    }

    /**
     * Order matters: back up before any change, merge each entry, set the flag, and only then open
     * the writer; an IOException while writing triggers restoreBackup and is rethrown.
     */
    static void updateFileFromProperties(Reader appsettingsReader, Map<String, String> boundaryProperties,
            BoundaryServiceAppSettingsHandler helper) throws IOException {
        Gson gson = MetadataGsonBuilder.createPrettyWebApiGson(false);

        JsonObject json;
        if (appsettingsReader == null) {
            json = new JsonObject();
        } else {
            json = gson.fromJson(appsettingsReader, JsonObject.class);
            // Gson yields null for empty input, so an empty file is treated as a fresh object and
            // is not backed up.
            if (json == null) {
                json = new JsonObject();
            } else if (json.get(PSS_GENERATED_FLAG) == null) {
                // Only back up settings that were not written by us
                boolean backedUp = helper.doBackup();
                if (!backedUp) {
                    return;
                }
            }
        }

        // Entries are applied one by one; an entry that cannot be placed is logged and skipped
        // without stopping the rest.
        for (Map.Entry<String, String> entry : boundaryProperties.entrySet()) {
            processBoundarySettingsEntry(gson, json, entry);
        }

        json.add(PSS_GENERATED_FLAG, new JsonPrimitive(true));

        try (Writer writer = helper.getWriter()) {
            writer.write(gson.toJson(json));
        } catch (IOException e) {
            LOG.error(e, "Failed to write new boundary service appsettings file, restoring backup");
            // Copies back whatever backup file exists, even if this run took none because the file
            // already carried the flag; failures there are only logged.
            helper.restoreBackup();
            throw e;
        }
    }

    /**
     * Walks the dotted key from the root: "Logging.LogLevel.Default" descends into Logging and
     * LogLevel, creating empty objects where they are missing, then sets Default. A key with no
     * dot sets a root field. If an intermediate segment already holds a non-object, the entry is
     * logged and dropped, though objects created for earlier segments stay.
     */
    private static void processBoundarySettingsEntry(Gson gson, JsonObject outerJson,
            Map.Entry<String, String> entry) {
        String[] keySplit = entry.getKey().split("\\.");
        JsonObject indexObject = outerJson;

        for (int i = 0; i < keySplit.length - 1; i++) {
            JsonElement element = indexObject.get(keySplit[i]);
            if (element != null) {
                if (element.isJsonObject()) {
                    indexObject = element.getAsJsonObject();
                } else {
                    LOG.error("Unable to set boundary service property %s, element %s is not a JSON object", entry.getKey(),
                            keySplit[i]);
                    return;
                }
            } else {
                JsonObject newObject = new JsonObject();
                indexObject.add(keySplit[i], newObject);
                indexObject = newObject;
            }
        }

        String key = keySplit[keySplit.length - 1];
        String value = entry.getValue();

        JsonElement element = parseJsonElement(gson, value);

        // add replaces any existing value under the key, including a whole nested object.
        indexObject.add(key, element);
    }

    /**
     * Tries the forms in a fixed order (boolean, integer, array, object) and falls back to a plain
     * string, so "TRUE" becomes true and "42" becomes the number 42.
     */
    private static JsonElement parseJsonElement(Gson gson, String value) {
        JsonPrimitive primitive = tryParseAsBoolean(value);
        if (primitive != null) {
            return primitive;
        }

        primitive = tryParseAsNumber(value);
        if (primitive != null) {
            return primitive;
        }

        JsonArray array = tryParseAsArray(gson, value);
        if (array != null) {
            return array;
        }

        JsonObject object = tryParseAsObject(gson, value);
        if (object != null) {
            return object;
        }

        return new JsonPrimitive(value);
    }

    private static JsonPrimitive tryParseAsBoolean(String value) {
        if (StringUtil.areEqualIgnoringCase(value, "true") || StringUtil.areEqualIgnoringCase(value, "false")) {
            return new JsonPrimitive(Boolean.parseBoolean(value));
        }

        return null;
    }

    /**
     * Only whole numbers within int range qualify; "3.5" or "3000000000" throw
     * NumberFormatException and move on to the array and object attempts.
     */
    private static JsonPrimitive tryParseAsNumber(String value) {
        try {
            int numberValue = Integer.parseInt(value);
            return new JsonPrimitive(numberValue);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonArray tryParseAsArray(Gson gson, String value) {
        try {
            // A JsonSyntaxException means the text is not an array; returning null sends
            // parseJsonElement on to the next form.
            return gson.fromJson(value, JsonArray.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private static JsonObject tryParseAsObject(Gson gson, String value) {
        try {
            return gson.fromJson(value, JsonObject.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * Callbacks for updateFileFromProperties: doBackup gates the write by its return value,
     * getWriter supplies the destination, and restoreBackup runs only after a write failure.
     */
    interface BoundaryServiceAppSettingsHandler {
        boolean doBackup();

        Writer getWriter() throws IOException;

        void restoreBackup();
    }
}
