/*
 * Builds the JSON metadata file for one incident in an evidence export. The constructor registers
 * the output temp file and a single progress step; doRun builds the whole metadata object with
 * createMetadata and then serialises it through an indented Gson writer. createMetadata copies
 * incident, clip, video-file and child-incident data while a read-only context is open, and most
 * fields are copied only when the export field set allows them. getAssetInfo supplies the stream
 * labels for each clip, and createCustomFields turns the visible, non-null custom properties into
 * name/value entries. Bookmarks from all clips are pooled into one incident-level list.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.assetFiles.AssetAudioStream;
import com.albenex.pss.manager.model.assetFiles.AssetInfo;
import com.albenex.pss.manager.model.assetFiles.AssetVideoStream;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class CreateJsonMetadataTask extends ExportTask {

    private static final Log LOG=Log.makeLog();

    /**
     * Size estimate passed to ExportTempFile when the metadata output is created.
     */
    public static final long ESTIMATED_METADATA_FILE_SIZE=64_000;
    
    private Incident incident;
    private ExportTempFile metadataFile;
    private EvidenceExportFileNamer fileNamer;

    public CreateJsonMetadataTask(final ExportTaskHelper helper,final Incident incident,final EvidenceExportFileNamer fileNamer) {

        super(helper);

        this.incident=incident;
        this.fileNamer=fileNamer;

        // Created in the constructor, so getOutput returns the same object before and after doRun.
        metadataFile=new ExportTempFile(this,false,"json metadata",ESTIMATED_METADATA_FILE_SIZE,false);
        addProgressStep("Creating metadata",100);

    }

    public ExportTempFile getOutput() {
        return metadataFile;

    }

    @Override
    protected void doRun() throws InterruptedException,IOException {

        // The metadata object is complete before the output writer is opened, so all database
        // reads finish before any output is written.
        JsonExportIncidentMetadata metadata=createMetadata();
        Gson gson=MetadataGsonBuilder.getIncidentMetadataExportGson();
        // Resources close in reverse order, and closing the JsonWriter also closes the underlying
        // UTF-8 writer.
        try (Writer writer=IoUtil.utf8Writer(metadataFile.getTargetFile("metadata",".json"));
                JsonWriter jsonWriter=new JsonWriter(writer);
                ) {

            // Without an indent, JsonWriter writes everything on one line.
            jsonWriter.setIndent("  ");
            gson.toJson(metadata,JsonExportIncidentMetadata.class,jsonWriter);
        }
    }

    private JsonExportIncidentMetadata createMetadata() throws IOException {

        final IncidentFieldSet incidentFieldSet=helper.getEvidenceExportFields();
        final ExportJob job=helper.getJob();

        LOG.info("Exporting with field visibility: %s",incidentFieldSet);

        // The context stays open for the whole build because each video file's first geo fix is
        // looked up through ctxt.db inside the clip loop.
        try (PssHibernateThreadContext ctxt=helper.getLogic().getReadOnlyContext()) {

            {
                JsonExportIncidentMetadata m=new JsonExportIncidentMetadata();

                m.id=incident.getId();
                m.exportId=job.getSignature();
                m.combinedFile=fileNamer.getExportMetadataFilename();

                // For example, incident id 42 gives the server URI for "/app/incidents/42".
                m.url=helper.getLogic().getWebServerController().getServerUri("/app/incidents/"+incident.getId());

                if (incidentFieldSet.containsCreatedTime()) {
                    m.createdTimeStamp=incident.getCreationTimeStamp();
                }

                if (incidentFieldSet.containsEditedTime()) {
                    m.editedTimeStamp=incident.getEditTimeStamp();
                }

                // The id, exportId, combinedFile, url and signature are written whatever the field
                // set contains; the fields below depend on it.
                m.signature=incident.getDisplaySignature();

                // The owner is skipped when the incident has none, even if the field set includes
                // it.
                if (incidentFieldSet.containsOwner() && incident.getOwner()!=null) {
                    m.owner=incident.getOwner().getUsername();
                }

                if (incidentFieldSet.containsLocation()) {
                    m.location=JsonExportIncidentMetadata.Location.fromGeoLocation(incident.getLocation());
                }

                // A property must pass both the export field set and the visibility rules in
                // CustomFields to be written.
                m.customFields=createCustomFields(incidentFieldSet::containsField,incident.getProperties());

                if (incidentFieldSet.containsCompositeClipInfo() && incident.hasCompositeVideoConfig()) {
                    m.compositeClipInfo=incident.decodeCompositeVideoConfig();
                }

                m.clips=new ArrayList<>();
                m.bookmarks=new ArrayList<>();

                // Keys are the ids of rendered redaction clips, and each value is the original
                // clip that the redaction was made from.
                Map<Long,IncidentVideoClip> clipRedactionToOriginalMap=helper.mapRenderedRedactionClipIdsToOriginalClips(incident);

                // The loop walks the clip list the helper returns for export, not the incident's
                // raw clip list.
                List<IncidentVideoClip> clips=helper.filterOutClipsThatHaveRedactions(incident);

                for (IncidentVideoClip clip : clips) {

                    // A clip counts as a rendered redaction exactly when its id is a key in the
                    // map.
                    final boolean isAiRedaction=clipRedactionToOriginalMap.containsKey(clip.getId());

                    JsonExportIncidentMetadata.Clip mclip=new JsonExportIncidentMetadata.Clip();

                    // Rendered redaction clips take their video files from the original clip
                    List<VideoFile> clipVideoFiles=(isAiRedaction ? clipRedactionToOriginalMap.get(clip.getId()) : clip).getVideoFiles();

                    // A clip with no video files gets no clip entry, and its bookmarks are skipped
                    // as well.
                    if (clipVideoFiles.isEmpty()) {
                        continue;
                    }
                    
                    // The media type comes from the first video file only, while the stream
                    // indices come from the clip itself.
                    final VideoFile fileForType = clipVideoFiles.get(0);
                    mclip.type=fileForType.getMediaType();
                    mclip.exportStatus=clip.getExportStatus();

                    mclip.audioStreamIndex=clip.getAudioStreamIndex();
                    mclip.videoStreamIndex=clip.getVideoStreamIndex();
                    
                    // Asset info is read from the clip's own files, even for a redaction clip
                    // whose videos are listed from the original. The stream names stay null when
                    // no local file has parsed asset info or when the index has no matching
                    // stream.
                    AssetInfo assetInfo = getAssetInfo(clip);
                    if (assetInfo != null) {
                    	
                    	AssetAudioStream as = assetInfo.getAudioStream(mclip.audioStreamIndex); 
                    	mclip.audioStreamName = as == null ? null : as.label;
                    	
                    	AssetVideoStream vs = assetInfo.getVideoStream(mclip.videoStreamIndex); 
                    	mclip.videoStreamName = vs == null ? null : vs.label;
                    }
                    

                    if (incidentFieldSet.containsClipTimes()) {

                        mclip.startTime=clip.getStartTimeStamp();

                        // Only video and audio clips get an end time; other media types get just a
                        // start time.
                        if (mclip.type == VideoFileMediaType.VIDEO || mclip.type == VideoFileMediaType.AUDIO) {
                            mclip.endTime=clip.getEndTimeStamp();
                        }
                    }

                    if (incidentFieldSet.containsClipNotes()) {
                        mclip.notes=clip.getNotes();
                    }

                    // Including original footage in the job forces the video list to be written,
                    // even when the field set hides clip videos.
                    if (incidentFieldSet.containsClipVideos() || job.getIncludeOriginalFootage()) {

                        mclip.videos=new ArrayList<>();

                        if (fileNamer.hasConvertedFile(clip)) {
                            mclip.fileName=fileNamer.getExportConvertedClipName(clip);
                        }

                        // Uses the same original-clip substitution as clipVideoFiles above, so the
                        // list has the same contents.
                        List<VideoFile> clipVideos=(isAiRedaction ? clipRedactionToOriginalMap.get(clip.getId()) : clip).getVideoFiles();

                        for (VideoFile vf : clipVideos) {

                            JsonExportIncidentMetadata.Video mvf=new JsonExportIncidentMetadata.Video();
                            // The URN is always written; the other per-file fields depend on the
                            // field set or the file namer.
                            mvf.urn=vf.getUrn();

                            if (incidentFieldSet.containsFileName()) {
                                mvf.name=vf.getOriginalName();
                            }

                            OriginalFile of=helper.getOriginalFile(vf);

                            // An original file name is written only when the namer reports an
                            // exported original for this file.
                            if (fileNamer.hasOriginal(vf,of)) {
                                mvf.originalFileName=fileNamer.getExportOriginalFileName(vf,of);
                            }

                            if (fileNamer.hasConvertedFile(clip,vf)) {
                                mvf.fileName=fileNamer.getExportConvertedFileName(clip,vf);
                            }

                            if (incidentFieldSet.containsClipTimes()) {
                                mvf.startTime=vf.getStartTimeStamp();
                                mvf.endTime=vf.getEndTimeStamp();
                            }

                            if (incidentFieldSet.containsLocation()) {
                                // Takes the first geo fix recorded for this file.
                                mvf.location=JsonExportIncidentMetadata.Location.fromGeoFix(ctxt.db.geoFixEntries.findFirstFix(vf));
                            }

                            // A device's display id goes into either source or device, depending
                            // on isSource, and never into both.
                            if (incidentFieldSet.containsDevice() && vf.getDevice()!=null) {

                                if (vf.getDevice().isSource()) {
                                    mvf.source=vf.getDevice().getDisplayId();
                                } else {
                                    mvf.device=vf.getDevice().getDisplayId();
                                }
                            }

                            if (incidentFieldSet.containsOperator() && vf.getOperator()!=null) {
                                mvf.operator=vf.getOperator().getUsername();
                            }

                            // Per-file custom fields need the media-props feature and pass through
                            // the same visibility filter as the incident's fields.
                            if (PssOptionalFeature.hasMediaProps()) {
                                mvf.customFields=createCustomFields(incidentFieldSet::containsField,vf.getProperties());
                            }

                            mclip.videos.add(mvf);
                        }
                    }

                    // Bookmarks are added to the incident-level list rather than to the clip, so
                    // bookmarks from several clips merge in clip order.
                    if (incidentFieldSet.containsBookmarks()) {

                        List<BookmarkConfig> bookmarks=BookmarkConfig.fromJson(clip.getBookmarkConfig());

                        for (BookmarkConfig bc : bookmarks) {

                            JsonExportIncidentMetadata.Bookmark mbook=new JsonExportIncidentMetadata.Bookmark();

                            mbook.name=bc.name;
                            mbook.startTime=bc.startTime;

                            m.bookmarks.add(mbook);
                        }
                    }

                    m.clips.add(mclip);
                }

                // Add child incidents
                m.incidents=new ArrayList<>();
                
                // Each child incident is recorded only by the folder name the namer gives it.
                for (Incident child : incident.getChildIncidents()) {
					
                	JsonExportIncidentMetadata.ChildIncident c=new JsonExportIncidentMetadata.ChildIncident();
                	c.path=fileNamer.getChildIncidentFolderName(child);
                	
                	m.incidents.add(c);
				}
                
                // Empty lists become null so that a Gson instance that does not serialise nulls
                // leaves the key out.
                if (m.bookmarks.isEmpty()) {
                    m.bookmarks=null;
                }
                
                if (m.incidents.isEmpty()) {
                    m.incidents=null;
                }
                
                return m;
            }
        }

    }

	/**
	 * Skips non-local files and returns the parsed asset info of the first local file that has
	 * any. Returns null when no local file has parsed asset info, including when the clip has no
	 * files.
	 */
	private static AssetInfo getAssetInfo(IncidentVideoClip clip) {
		AssetInfo assetInfo = null;
		for (VideoFile vf : clip.getVideoFiles()) {
			if (!vf.isLocal())
				continue;
			assetInfo = vf.getParsedAssetInfo();
			if (assetInfo != null)
				break;
		}
		return assetInfo;
	}

    /**
     * Keeps an entry only if its value is non-null, CustomFields counts it as visible, and the
     * predicate accepts it. The value is taken from the first non-null of text, date, timestamp
     * and bool, so a Variant holding only the boolean true gives value "true". A Variant with none
     * of these set still yields an entry that has only a name. Output follows the map's iteration
     * order.
     */
    private ArrayList<JsonExportIncidentMetadata.CustomField> createCustomFields(final Predicate<CustomField> isFieldVisible,final Map<CustomField,Variant> properties) {

        List<CustomField> visibleFields=CustomFields.calculateVisibleCustomFields(properties.keySet(),properties);
        ArrayList<JsonExportIncidentMetadata.CustomField> customFields=new ArrayList<>();

        for (Map.Entry<CustomField,Variant> cf : properties.entrySet()) {
            Variant value=cf.getValue();
            if (value!=null && visibleFields.contains(cf.getKey()) && isFieldVisible.test(cf.getKey())) {
                JsonExportIncidentMetadata.CustomField mcf=new JsonExportIncidentMetadata.CustomField();

                mcf.name=cf.getKey().getName();

                if (value.getText()!=null) {
                    mcf.value=value.getText();
                } else if (value.getDate()!=null) {
                    mcf.date=value.getDate();
                } else if (value.getTimestamp()!=null) {
                    mcf.timestamp=value.getTimestamp();
                } else if (value.getBool()!=null) {
                    mcf.value=value.getBool().toString();
                }

                customFields.add(mcf);
            }
        }

        return customFields;
    }

}
