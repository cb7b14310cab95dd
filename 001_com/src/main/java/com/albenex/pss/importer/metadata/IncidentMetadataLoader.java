/*
 * Turns an incident JSON export into an Incident on the resource and links its media files to it.
 * loadMetadata parses the file and records the base and custom fields in metadata. It then walks
 * each clip: the clip's file is looked up beside the incident file, attached as a child resource
 * marked for import, and given clip metadata and an IncidentVideoClip. Child incidents listed by
 * path are attached through their metadata.json files. Only after all of that does the import
 * manager's addIncident receive the resource, and a clip that cannot be resolved or timed aborts
 * the load with IllegalArgumentException.
 */
package com.albenex.pss.importer.metadata;

import com.albenex.pss.importer.ImportManager;
import com.albenex.pss.importer.model.AssetResource;
import com.albenex.pss.manager.export.JsonExportIncidentMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Variant;
import com.google.gson.Gson;

import java.io.Reader;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Date;
import java.util.List;

public class IncidentMetadataLoader extends BaseMetadataLoader {

    @Override
    public void loadMetadata(AssetResource resource, ImportManager importManager) throws Throwable {
        // The reader is closed when the block ends, including when a clip error propagates out of
        // it.
        try (Reader reader = getReader(resource.getPath())) {
            Gson gson = MetadataGsonBuilder.getIncidentMetadataExportGson();
            // Gson returns null for an empty file; then nothing is recorded and no incident is
            // registered.
            JsonExportIncidentMetadata incidentMetadata = gson.fromJson(reader, JsonExportIncidentMetadata.class);

            if (incidentMetadata != null) {
                // The incident gets a freshly generated signature; the other two constructor
                // arguments are left null.
                Incident incident = new Incident(Incident.generateSignature(), null, null);
                if (incidentMetadata.compositeClipInfo != null) {
                    // The compositeVideoConfig is stored in our simple gson format.
                    incident.setCompositeVideoConfig(MetadataGsonBuilder.createSimpleGson().toJson(incidentMetadata.compositeClipInfo));
                }
                // The incident is set before clips and children are processed, so it is already on
                // the resource while they are attached.
                resource.setIncident(incident);

                // Base and custom fields go into one child created with trustedSource false, so
                // lookups with trustedOnly true skip them.
                Metadata baseMetadata = resource.createMetadata(resource.getPath(), false);
                processBaseMetadata(incidentMetadata, baseMetadata);
                processCustomFields(resource, incidentMetadata.customFields, baseMetadata);
                // Clips come before child incidents; an exception here skips addIncident but
                // leaves the children already attached.
                processClips(resource, importManager, incidentMetadata.clips);
                processIncidents(resource, importManager, incidentMetadata.incidents);
                // Registration happens last, once every clip and child resource is attached.
                importManager.addIncident(resource);
            }
        }
    }

    /**
     * Each listed path is resolved relative to the incident file's parent, and the metadata.json
     * inside it is attached as a child; a path or file the import manager cannot find is skipped
     * without error.
     */
    private void processIncidents(AssetResource resource, ImportManager importManager,
            List<JsonExportIncidentMetadata.ChildIncident> incidents) {
        if (incidents != null) {
            incidents.forEach(incident -> {
                AssetResource incidentDir = importManager.getResource(resource.getParent(), incident.path);
                if (incidentDir != null) {
                    AssetResource incidentResource = importManager.getResource(incidentDir, "metadata.json");
                    if (incidentResource != null) {
                        resource.addChildResource(incidentResource);
                    }
                }
            });
        }
    }

    /**
     * Resolves each clip's file beside the incident file and passes it to
     * applyResourceIncidentClip; the first clip that fails throws, so later clips are not
     * processed.
     */
    void processClips(AssetResource resource, ImportManager importManager, List<JsonExportIncidentMetadata.Clip> clips) {
        if (clips != null) {
            // The counter is 1-based and only feeds the error message, e.g. a third clip with no
            // resolvable filename reports "index 3".
            int index = 0;
            for (JsonExportIncidentMetadata.Clip clip : clips) {
                index++;

                String filename = getClipImportFilename(clip);

                AssetResource clipMediaResource = null;
                if (filename != null) {
                    clipMediaResource = importManager.getResource(resource.getParent(), filename);
                }

                applyResourceIncidentClip(resource, importManager, index, clip, filename, clipMediaResource);
            }
        }
    }

    /**
     * A missing media resource throws at once. Otherwise the media is attached as a child and
     * marked for import before the time check, so a clip without start or end time throws after
     * those two steps have taken effect.
     */
    void applyResourceIncidentClip(AssetResource resource, ImportManager importManager, int index, JsonExportIncidentMetadata.Clip clip, String filename,
            AssetResource clipMediaResource) {
        if (clipMediaResource != null) {
            resource.addChildResource(clipMediaResource);
            clipMediaResource.setShouldImport(true);

            // The clip file may not have any associated start or end times within the incident.json file.
            Instant endTime = determineClipEndTime(clip);

            if (clip.startTime != null && endTime != null) {
                processClipMetadata(resource, importManager, clip, filename, clipMediaResource, endTime);

                // The source defaults to the import manager's device, but a referenced resource
                // that has its own source keeps it.
                Device source = importManager.getSourceDevice();
                if (clipMediaResource.isReferencedResource() && clipMediaResource.getSource() != null) {
                    source = clipMediaResource.getSource();
                }
                // Start and end are passed as Dates, followed by a null argument and the audio and
                // video stream indexes.
                IncidentVideoClip incidentVideoClip = new IncidentVideoClip(source, clip.startTime, Date.from(endTime), null, clip.audioStreamIndex,
                        clip.videoStreamIndex);
                if (clip.notes != null) {
                    incidentVideoClip.setNotes(clip.notes);
                }
                clipMediaResource.addIncidentVideoClip(incidentVideoClip);
            } else {
                throw new IllegalArgumentException(String.format("Clip '%s' is missing time information.", filename));
            }
        } else {
            throw new IllegalArgumentException(
                    String.format("Unable to determine resource for clip '%s'.", filename != null ? filename : "index " + index));
        }
    }

    /**
     * A missing start time yields null. An explicit end time is used as given; otherwise image,
     * PDF and other clips end at their start (zero length), and any other type yields null, which
     * makes the caller reject the clip.
     */
    Instant determineClipEndTime(JsonExportIncidentMetadata.Clip clip) {
        Instant endTime = null;
        if (clip.startTime == null) {
            return null;
        }
        if (clip.endTime != null) {
            endTime = clip.endTime.toInstant();
        } else {
            switch (clip.type) { // For images, PDFs and other files the end time is the 'start time'.
            case IMAGE:
            case PDF:
            case OTHER:
                endTime = clip.startTime.toInstant();
                break;
            default:
                break;
            }
        }
        return endTime;
    }

    /**
     * Records the clip on the media resource in a child created with trustedSource true: filename,
     * start and end times, notes and type, plus the first video's details.
     */
    void processClipMetadata(AssetResource resource, ImportManager importManager, JsonExportIncidentMetadata.Clip clip, String filename, AssetResource related,
            Instant endTime) {
        // create sets this child's import filename to "_clip_"; the put of META_IMPORT_FILENAME
        // below replaces it with the clip filename, e.g. "007.mp4".
        Metadata clipMetadata = related.createMetadata(Paths.get(related.getPath().toString(), "_clip_"), true);
        if (filename == null) {
            throw new IllegalArgumentException("Unable to determine filename for video clip");
        }
        clipMetadata.put("fileName", Variant.text(filename));

        clipMetadata.put(Metadata.META_IMPORT_FILENAME, Variant.text(filename));
        clipMetadata.put(Metadata.META_START_TIME, Variant.timestamp(clip.startTime));
        clipMetadata.put(Metadata.META_END_TIME, Variant.timestamp(Date.from(endTime)));
        if (clip.notes != null) {
            clipMetadata.put("notes", Variant.text(clip.notes));
        }
        if (clip.type != null) {
            clipMetadata.put("type", Variant.text(clip.type.name()));
        }

        if (clip.videos != null) {
            for (JsonExportIncidentMetadata.Video video : clip.videos) {
                processVideo(related, clipMetadata.create(Paths.get(related.getPath().toString(), "video"), true), video);
                // The filename is looked up again beside the incident file, as in processClips,
                // and the video details also go onto that resource in a child named after the
                // filename.
                AssetResource original = importManager.getResource(resource.getParent(), filename);
                if (original != null) {
                    processVideo(original, original.createMetadata(Paths.get(related.getPath().toString(), filename), true), video);
                }
                // Only the first video is used, matching getClipImportFilename.
                break;
            }
        }
    }

    /**
     * Uses clip.fileName if set; otherwise reads the first video only, taking its fileName or else
     * its originalFileName; returns null when none of these is present.
     */
    private String getClipImportFilename(JsonExportIncidentMetadata.Clip clip) {
        String filename = null;

        // Prefer the simpler 'fileName' setting
        if (clip.fileName != null) {
            filename = clip.fileName;
        }
        // Failing this try to get the filename from the videos
        else if (clip.videos != null) {
            for (JsonExportIncidentMetadata.Video video : clip.videos) {
                if (video.fileName != null) {
                    filename = video.fileName;
                } else if (video.originalFileName != null) {
                    filename = video.originalFileName;
                }
                // At present we just process the first video
                break;
            }
        }
        return filename;
    }

    /**
     * Copies the non-null video fields; name, start and end time are written both under plain keys
     * and under the Metadata import constants.
     */
    private void processVideo(AssetResource resource, Metadata metadata, JsonExportIncidentMetadata.Video video) {

        if (video.device != null) {
            metadata.put("device", Variant.text(video.device));
        }
        if (video.source != null) {
            metadata.put("source", Variant.text(video.source));
        }
        if (video.name != null) {
            metadata.put("originalFileName", Variant.text(video.name));
            metadata.put(Metadata.META_ORIGINAL_FILENAME, Variant.text(video.name));
        }
        if (video.operator != null) {
            metadata.put("operator", Variant.text(video.operator));
        }
        if (video.urn != null) {
            metadata.put("urn", Variant.text(video.urn));
        }
        if (video.location != null) {
            // Each coordinate gets six decimals from %f, e.g. 51.5 and -0.1 give
            // "51.500000,-0.100000".
            metadata.put("location", Variant.text(String.format("%f,%f", video.location.lat, video.location.lng)));
        }
        if (video.startTime != null) {
            metadata.put("startTime", Variant.timestamp(video.startTime));
            metadata.put(Metadata.META_START_TIME, Variant.timestamp(video.startTime));
        }
        if (video.endTime != null) {
            metadata.put("endTime", Variant.timestamp(video.endTime));
            metadata.put(Metadata.META_END_TIME, Variant.timestamp(video.endTime));
        }
        // The video's custom fields become a child of this video metadata, named after the given
        // resource's path.
        processCustomFields(resource, video.customFields, metadata);
    }

    /**
     * Copies the non-null top-level fields; the two timestamps are stored as timestamp variants.
     */
    void processBaseMetadata(JsonExportIncidentMetadata incidentMetadata, Metadata metadata) {
        if (incidentMetadata.url != null) {
            metadata.put("url", incidentMetadata.url);
        }
        if (incidentMetadata.signature != null) {
            metadata.put("signature", incidentMetadata.signature);
        }
        if (incidentMetadata.owner != null) {
            metadata.put("owner", incidentMetadata.owner);
        }
        if (incidentMetadata.createdTimeStamp != null) {
            metadata.put("createdTimeStamp", Variant.timestamp(incidentMetadata.createdTimeStamp));
        }
        if (incidentMetadata.editedTimeStamp != null) {
            metadata.put("editedTimeStamp", Variant.timestamp(incidentMetadata.editedTimeStamp));
        }
    }

    /**
     * Stores the fields in a "_custom_fields_" child created with trustedSource false; the child
     * exists even when the list is empty.
     */
    void processCustomFields(AssetResource resource, List<JsonExportIncidentMetadata.CustomField> customFields, Metadata metadata) {

        if (customFields != null) {
            Metadata customFieldsMetadata = metadata.create(Paths.get(resource.getPath().toString(), "_custom_fields_"), false);

            customFields.forEach(customField -> {
                // The first non-null of value, date and timestamp sets the variant type; a field
                // with all three null is dropped, and a repeated name overwrites the earlier
                // entry.
                if (customField.value != null) {
                    customFieldsMetadata.put(customField.name, Variant.text(customField.value));
                } else if (customField.date != null) {
                    customFieldsMetadata.put(customField.name, Variant.date(customField.date));
                } else if (customField.timestamp != null) {
                    customFieldsMetadata.put(customField.name, Variant.timestamp(customField.timestamp));
                }
            });
        }

    }

}
