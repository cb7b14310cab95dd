/*
 * Accumulates the body of a media import web service request in one string-keyed map through
 * chained with... calls, then hands that same map out from build(). Scalar setters overwrite their
 * key. withMedia appends to a list, withAssetMetaData merges entries per file name, and
 * withIncident fills a map keyed by incident id; each of these creates its container on first use.
 * withExportConfirmation reads a JSON file with Gson and copies its signature and optional media
 * UUID. formSubmap builds each media entry from the file's video file, incident and original-file
 * details.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.model.ImportMediaFile;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.export.xmp.IncidentTemplateModel;
import com.albenex.pss.manager.export.xmp.VideoFileTemplateModel;
import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.Incident;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Helper class for parsing and building the web service request for Media Import
 *
 */
class ImportModel {

    /**
     * Key names for the top-level map and its sub-maps. Several share the same text, such as
     * "name", and stay distinct only because they sit in different sub-maps.
     */
    public static final String MEDIA_KEY = "media";
    public static final String METADATA = "metadata";
    public static final String EXPORT_JOB_SIGNATURE = "exportJobSignature";
    public static final String PUBLIC_WEB_URI = "publicWebUri";
    public static final String SOURCE_PATH = "sourcePath";
    public static final String IMPORT_SIGNATURE = "importSignature";
    public static final String JOB_COMPLETION_TIME_STAMP = "jobCompletionTimeStamp";
    public static final String IMPORT_PROFILE = "importProfile";
    public static final String IMPORT_PROFILE_NAME = "name";
    public static final String IMPORT_PROFILE_DESCRIPTION = "description";
    public static final String IMPORT_ID = "importId";
    public static final String MEDIA_ID = "mediaId";
    public static final String MEDIA_NAME = "name";
    public static final String INCIDENT = "incident";
    public static final String MEDIA_INCIDENT = "incident";
    public static final String MEDIA_VIDEO_FILE = "videoFile";
    public static final String INCIDENTS = "incidents";
    public static final String MEDIA_ORIGINAL_FILE = "originalFile";
    public static final String MEDIA_ORIGINAL_FILE_ID = "id";
    public static final String MEDIA_ORIGINAL_FILE_NAME = "name";
    public static final String MEDIA_ORIGINAL_FILE_AUDIO_INDEX = "audioIndex";
    /**
     * Written at top level by withExportConfirmation and inside each media entry by formSubmap.
     */
    public static final String MEDIA_ORIGINAL_FILE_UUID = "mediaUuid";

    /**
     * Owned by this builder and returned directly by build(), so later with... calls still change
     * a map that was already handed out.
     */
    private final Map<String, Object> model;
    /**
     * One shared builder; each withExportConfirmation call creates a fresh Gson from it.
     */
    private static final GsonBuilder gson = new GsonBuilder();

    /**
     * Construct empty model
     */
    private ImportModel() {
        this.model = new HashMap<>();

    }

    /**
     * Get new instance of import model
     *
     * @return
     */
    static ImportModel builder() {
        return new ImportModel();
    }

    /**
     * @param id - import id
     * @return
     */
    ImportModel withImportId(Long id) {
        // A null id is stored as the text "null", because String.valueOf receives it as an Object.
        model.put(IMPORT_ID, String.valueOf(id));
        return this;
    }

    /**
     * @param profile - import profile
     * @return
     */
    ImportModel withImportProfile(ImportProfile profile) {
        // The profile is reduced to its name and description; a null profile throws
        // NullPointerException here.
        HashMap<String, String> subModel = new HashMap<>();
        subModel.put(IMPORT_PROFILE_NAME, profile.getName());
        subModel.put(IMPORT_PROFILE_DESCRIPTION, profile.getDescription());
        model.put(IMPORT_PROFILE, subModel);
        return this;
    }

    /**
     * @param jobCompletionTimeStamp - job completion date
     * @return
     */
    ImportModel withJobCompletionTimeStamp(Date jobCompletionTimeStamp) {
        // Stored as the Date object itself, so its text form depends on whoever serializes the
        // map.
        model.put(JOB_COMPLETION_TIME_STAMP, jobCompletionTimeStamp);
        return this;
    }

    /**
     * @param signature - import signature
     * @return
     */
    ImportModel withImportSignature(String signature) {
        model.put(IMPORT_SIGNATURE, signature);
        return this;
    }

    /**
     * @param sourcePath - source path
     * @return
     */
    ImportModel withSourcePath(String sourcePath) {
        model.put(SOURCE_PATH, sourcePath);
        return this;
    }

    /**
     * @param publicWebUri - web uri to media
     * @return
     */
    ImportModel withPublicWebUri(String publicWebUri) {
        model.put(PUBLIC_WEB_URI, publicWebUri);
        return this;
    }

    /**
     * @param path - path of the export signature json
     * @return
     * @throws IOException
     */
    ImportModel withExportConfirmation(Path path) throws IOException {
        // The stream and reader are closed when the block exits, even if parsing fails. The reader
        // uses the platform default charset.
        try (InputStream is = Files.newInputStream(path); InputStreamReader reader = new InputStreamReader(is)) {
            // Parsed into a raw Map. A missing signature key puts null under exportJobSignature,
            // while mediaUuid is added only when present, so any earlier value is kept.
            Map contents = gson.create().fromJson(reader, Map.class);
            model.put(EXPORT_JOB_SIGNATURE, contents.get("signature"));
            Optional.ofNullable(contents.get("mediaUuid")).ifPresent(id -> model.put(MEDIA_ORIGINAL_FILE_UUID, id));
        }
        return this;
    }


    /**
     * @param filename      - name of parent file
     * @param assetMetaData - metadata related to the parent file
     * @return
     */
    ImportModel withAssetMetaData(String filename, Map<String, Object> assetMetaData) {
        // Repeated calls for the same file name merge into one sub-map, with later values winning:
        // {a:1} then {a:2,b:3} for file x leaves x → {a:2,b:3}.
        Map<String, Map<String, Object>> fileDataMap = model.containsKey(METADATA)
                ? ((Map<String, Map<String, Object>>) model.get(METADATA)) : new HashMap<>();

        Map<String, Object> submap = fileDataMap.containsKey(filename)
                ? fileDataMap.get(filename) : new HashMap<>();

        assetMetaData.entrySet().stream().forEach(entry -> submap.put(entry.getKey(), entry.getValue()));

        fileDataMap.put(filename, submap);

        model.put(METADATA, fileDataMap);

        return this;
    }

    /**
     * @param importMediaFile - media file to import
     * @param geoFix          - associated geofix
     * @return
     * @throws IOException
     */
    ImportModel withMedia(ImportMediaFile importMediaFile, Optional<GeoFix> geoFix) throws IOException {
        // Each call appends one entry, so media keep the order in which they were added; the list
        // is created on the first call.
        List<Map<String, Object>> listOfEntries = model.containsKey(MEDIA_KEY)
                ? ((List<Map<String, Object>>) model.get(MEDIA_KEY)) : new LinkedList<>();
        listOfEntries.add(formSubmap(importMediaFile, geoFix));
        model.put(MEDIA_KEY, listOfEntries);
        return this;
    }

    /**
     * @param importMediaFile - media file to import
     * @param geoFix          - geo fix for mediafile
     * @return - submap of media
     * @throws IOException
     */
    private HashMap<String, Object> formSubmap(ImportMediaFile importMediaFile, Optional<GeoFix> geoFix) throws IOException {
        HashMap<String, Object> submodel = new HashMap<>();

        // The media id and the videoFile model are present only when a video file exists.
        if (importMediaFile.getVideoFile() != null) {
            submodel.put(MEDIA_ID, String.valueOf(importMediaFile.getVideoFile().getId()));
        }

        submodel.put(MEDIA_NAME, importMediaFile.getName());

        if (importMediaFile.getIncident() != null) {
            // The incident and video file are wrapped in their template model classes, with the
            // other constructor arguments left null or zero.
            submodel.put(MEDIA_INCIDENT, new IncidentTemplateModel(importMediaFile.getIncident(), null, null, 0, null));
        }

        if (importMediaFile.getVideoFile() != null) {
            // geoFix must itself be non-null; an empty Optional passes null to the template model.
            submodel.put(MEDIA_VIDEO_FILE, new VideoFileTemplateModel(importMediaFile.getVideoFile(), geoFix.orElse(null), null, null, null));

            if (importMediaFile.getVideoFile().getMediaUuid() != null) {
                submodel.put(MEDIA_ORIGINAL_FILE_UUID, importMediaFile.getVideoFile().getMediaUuid().toString());
            }
        }

        if (importMediaFile.getOriginalFile() != null) {
            Long id = importMediaFile.getOriginalFile().getId();
            String name = importMediaFile.getOriginalFile().getName();
            Integer audioIndex = importMediaFile.getOriginalFile().getAudioStreamIndex();
            // Map.of rejects null values and returns an immutable map, so each missing field is
            // written as an empty string instead.
            submodel.put(MEDIA_ORIGINAL_FILE, Map.of(
                    MEDIA_ORIGINAL_FILE_ID, id == null ? "" : String.valueOf(id),
                    MEDIA_ORIGINAL_FILE_NAME, name == null ? "" : name,
                    MEDIA_ORIGINAL_FILE_AUDIO_INDEX, audioIndex == null ? "" : String.valueOf(audioIndex)
            ));
        }

        return submodel;
    }

    /**
     * @param incident - incident
     * @return
     * @throws IOException
     */
    ImportModel withIncident(Incident incident) throws IOException {
        Map<String, IncidentTemplateModel> incidentsMap = model.containsKey(INCIDENTS)
                ? ((Map<String, IncidentTemplateModel>) model.get(INCIDENTS)) : new HashMap<>();

        // Keyed by the incident id as text, so adding the same incident twice keeps only the later
        // model.
        incidentsMap.put(String.valueOf(incident.getId()), new IncidentTemplateModel(incident, null, null, 0, null));
        model.put(INCIDENTS, incidentsMap);
        return this;
    }

    Map<String, Object> build() {
        return model;
    }

    @Override
    public String toString() {
        // Produces one line per entry in key=value form, in HashMap iteration order.
        return model.entrySet().stream().map(Object::toString).collect(Collectors.joining("\n"));
    }

}
