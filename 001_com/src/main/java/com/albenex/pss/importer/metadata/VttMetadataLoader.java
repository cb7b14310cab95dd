/*
 * Reads a WebVTT-style file whose cue payloads are JSON objects and turns each timed block into a
 * VttEntry: a string key/value map plus start and end times in seconds. The whole list is stored
 * as one JSON string under the resource's "import-vtt-entries" metadata key. loadMetadata first
 * builds the shared Gson once through initGson, then parseVttEntries walks the text line by line
 * and hands each collected payload to createVttEntry. Which Gson is built depends on whether
 * boolean keys are configured: with them, VttDeserializer normalises those keys to "true" or
 * "false"; without them, a simple Gson is used.
 */
package com.albenex.pss.importer.metadata;

import com.albenex.pss.importer.ImportManager;
import com.albenex.pss.importer.model.AssetResource;
import com.albenex.pss.importer.model.VttEntry;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.metadata.TypeAdapterUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.lang.reflect.Type;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class VttMetadataLoader extends BaseMetadataLoader {

    /**
     * Timestamps must carry hours and exactly three millisecond digits, so a cue time such as
     * "01:02.500" fails to parse and its block is skipped.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    /**
     * Built once by initGson and then used both to read payloads and to write the entry list;
     * createVttEntry needs it to be set first.
     */
    private Gson gson;

    @Override
    public void loadMetadata(AssetResource resource, ImportManager importManager) throws Throwable {
        initGson(importManager);
        // The cast assumes getReader returns a BufferedReader for this path, since parseVttEntries
        // relies on readLine.
        try (BufferedReader reader = (BufferedReader) getReader(resource.getPath())) {
            List<VttEntry> entries = parseVttEntries(reader);
            // When the file had no usable block nothing is written, so the key is absent rather
            // than holding an empty list.
            if (!entries.isEmpty()) {
                resource.getMetadata().put("import-vtt-entries", gson.toJson(entries));
            }
        }
    }

    List<VttEntry> parseVttEntries(BufferedReader reader) throws Throwable {

        List<VttEntry> entries = new ArrayList<>();
        // Passing this type to fromJson lets Gson select the VttDeserializer that initGson
        // registered for the same map type.
        Type mapType = new TypeToken<Map<String, String>>() { }.getType();

        String line;
        // True while waiting for a timing line, so header lines, cue identifiers and anything else
        // before a block's "-->" line are skipped.
        boolean isBlockStart = true;
        double startTime = 0;
        double endTime = 0;

        // Payload lines are concatenated without any separator between them.
        StringBuilder jsonBuilder = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty()) {
                // end of block, create entry if json text was read
                if (!jsonBuilder.isEmpty()) {
                    // The times come from the last timing line that parsed, so each entry is
                    // paired with the cue line that opened its block.
                    entries.add(createVttEntry(jsonBuilder.toString(), startTime, endTime, mapType));
                    jsonBuilder = new StringBuilder();
                    isBlockStart = true;
                }
                // Blank lines seen before any JSON, such as the gap after the header, leave the
                // state unchanged.
                continue;
            }

            if (isBlockStart) {
                if (line.contains("-->")) {
                    // Needs exactly one space on each side of the arrow. A line like "00:00:01.000
                    // --> 00:00:02.000 align:start" splits into two parts, but the second part
                    // fails to parse, so that block is skipped.
                    String[] times = line.split(" --> ");
                    if (times.length == 2) {
                        try {
                            // If either time fails to parse, isBlockStart stays true, so the
                            // payload lines that follow are also skipped until the next valid
                            // timing line.
                            startTime = parseTime(times[0]);
                            endTime = parseTime(times[1]);
                            isBlockStart = false;
                        }
                        catch (DateTimeParseException e) {
                            // ignore, considered invalid and skipped
                        }
                    }
                }
                continue;
            }

            // is part of JSON data
            jsonBuilder.append(line);
        }

        // Flushes the last block when the file does not end with a blank line.
        if (!jsonBuilder.isEmpty()) {
            entries.add(createVttEntry(jsonBuilder.toString(), startTime, endTime, mapType));
        }

        return entries;

    }

    VttEntry createVttEntry(String jsonString, double startTime, double endTime, Type mapType) {
        // The result holds whatever the selected Gson produced; with VttDeserializer, configured
        // boolean keys hold only "true" or "false".
        Map<String, String> data = gson.fromJson(jsonString, mapType);
        return new VttEntry(data, startTime, endTime);
    }

    /**
     * The synchronized null check makes concurrent first calls build Gson only once. Settings are
     * read on that first call alone, and later calls keep the first configuration.
     */
    synchronized void initGson(ImportManager importManager) {

        // only init on first use
        if (gson != null) {
            return;
        }

        // check configured parser and apply default if not set
        String keys = importManager.getInitSettings().getAssetImportVttBooleanProperties();
        // Example: a setting of " Muted, ,Flag" yields the key set {muted, flag}, because items
        // are trimmed and lowercased and empty ones are dropped.
        if (StringUtil.isNotEmpty(keys)) {
            // boolean config will create one for boolean enrichment
            Set<String> conversionKeys = Arrays.stream(keys.split(","))
                    .map(s -> s.trim().toLowerCase())
                    .filter(StringUtil::isNotEmpty)
                    .collect(Collectors.toSet());
            GsonBuilder builder = new GsonBuilder();
            TypeAdapterUtil.registerTypeAdapters(builder);
            TypeAdapterUtil.registerCommonTypeAdapters(builder);
            Type mapType = new TypeToken<Map<String, String>>() { }.getType();
            // Registered for the exact map type used by parseVttEntries, so Map<String, String>
            // payloads go through VttDeserializer.
            builder.registerTypeAdapter(mapType, new VttDeserializer(conversionKeys));
            gson = builder.create();
        }
        else {
            // just parse so all fields are considered string
            gson = MetadataGsonBuilder.createSimpleGson();
        }

    }

    double parseTime(String ts) throws DateTimeParseException {
        LocalTime time = LocalTime.parse(ts, formatter);
        // Example: "00:01:02.500" gives 62 seconds plus 500000000 / 1e9, which is 62.5.
        return time.toSecondOfDay() + (double) time.getNano() / 1_000_000_000;
    }

    /**
     * Builds a string map from a JSON object. conversionKeys must be lower case, because each JSON
     * key is lowercased before the lookup.
     */
    public static class VttDeserializer implements JsonDeserializer<Map<String, String>> {

        private final Set<String> conversionKeys;

        public VttDeserializer(Set<String> conversionKeys) {
            this.conversionKeys = conversionKeys;
        }

        @Override
        public Map<String, String> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            Map<String, String> data = new HashMap<>();

            JsonObject jsonObject = json.getAsJsonObject();
            // always store pure string values
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                // check if value should be converted
                if (conversionKeys.contains(entry.getKey().toLowerCase())) {
                    // check least ambiguous boolean values
                    JsonElement element = entry.getValue();
                    // Matching ignores case but the map keeps the original key. For a key "muted":
                    // 1 or "TRUE" becomes "true", and "0" or false becomes "false", while 1.0,
                    // "yes", null or an object leave the key out.
                    if (element.isJsonPrimitive()) {
                        String value = element.getAsString();
                        if ("1".equals(value) || "True".equalsIgnoreCase(value)) {
                            data.put(entry.getKey(), "true");
                        }
                        else if ("0".equals(value) || "False".equalsIgnoreCase(value)) {
                            data.put(entry.getKey(), "false");
                        }
                        // other values are dropped
                    }
                }
                else {
                    // Other keys keep their value's string form, so the number 5 becomes "5" and
                    // the boolean true becomes "true".
                    data.put(entry.getKey(), entry.getValue().getAsString());
                }
            }

            return data;

        }

    }

}
