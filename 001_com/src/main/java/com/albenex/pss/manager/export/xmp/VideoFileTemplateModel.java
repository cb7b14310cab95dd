/*
 * Builds a template snapshot of one recorded video file: device, timing, operator and owner, frame
 * size after the file's transform, codec names, shares, location and, when the media-properties
 * feature is on, custom fields. Most values are copied at construction. The export paths of the
 * original and converted files are wrapped in suppliers that run only when a template calls their
 * getters, and both return null when no file namer was given. getFix is the static lookup callers
 * use to produce the location passed in. ThrowingSupplier lets those deferred lookups throw
 * IOException.
 */
package com.albenex.pss.manager.export.xmp;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.export.EvidenceExportFileNamer;
import com.albenex.pss.manager.export.ExportTaskHelper;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ShareDetails;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup.PssUserType;
import com.albenex.pss.rug.freemarker.FmLayout;
import com.albenex.pss.util.StringUtil;

import freemarker.template.SimpleHash;

import java.awt.Dimension;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

public class VideoFileTemplateModel {
	private DeviceTemplateModel device;
	private String name;
	private String originalName;
	private Date recordingStartTimeStamp;
	private Date startTimeStamp;
	private Date endTimeStamp;
	private boolean preRecording;
	private double duration;
	private PssUserTemplateModel operator;
	private Date deletionTimeStamp;
	private Date deletionRequestTimeStamp;
	private UUID recordingIdentifier;
	private int indexInRecording;
	private Date downloadTimeStamp;
	private Date editTimeStamp;
	private int frameWidth;
	private int frameHeight;
	private String videoCodec;
	private String audioCodec;
	private String urn;
	private PssUserTemplateModel owner;
	private Map<PssUserTemplateModel,ShareDetails> sharedUsers;
	private boolean restricted;
	private String bookmarkConfig;
	private Long size;
	private SimpleHash customFields;
	private GeoFix location;
	private final ThrowingSupplier<String> exportOriginalFileName;
	private final ThrowingSupplier<String> exportConvertedFileName;
	public VideoFileTemplateModel(VideoFile vf, GeoFix location, EvidenceExportFileNamer fileNamer,
								  IncidentVideoClip clip, ExportTaskHelper helper) throws IOException {
		this.device = new DeviceTemplateModel(vf.getDevice());
		this.name = vf.getName();
		this.originalName = vf.getOriginalName();
		this.recordingStartTimeStamp = vf.getRecordingStartTimeStamp();
		this.startTimeStamp = vf.getStartTimeStamp();
		this.endTimeStamp = vf.getEndTimeStamp();
		this.preRecording = vf.isPreRecording();
		this.duration = vf.getDurationInSeconds();
		// A missing operator is replaced by a freshly built user with new credentials and an empty
		// name, not by the null-user placeholder. Its state therefore comes from that new user
		// rather than being DISABLED.
		this.operator = vf.getOperator()!=null ?
				PssUserTemplateModel.of(vf.getOperator()) :
				PssUserTemplateModel.of(new PssUserOrGroup(PssUserType.USER,Credentials.forNewUser(), ""));
		this.deletionTimeStamp = vf.getDeletionTimeStamp();
		this.deletionRequestTimeStamp = vf.getDeletionRequestTimeStamp();
		this.recordingIdentifier = vf.getRecordingIdentifier();
		this.indexInRecording = vf.getIndex();
		// The reported width and height are the stored frame dimensions after the file's transform
		// has been applied, not the raw stored values.
		Dimension actualDimension = vf.getTransform().apply(
			new Dimension(vf.getFrameWidth(), vf.getFrameHeight()));
		this.frameWidth = actualDimension.width;
		this.frameHeight = actualDimension.height;

		// Stored database codec values are mapped to Codec and then turned into text through
		// StringUtil.
		this.videoCodec = StringUtil.toString(Codec.forDbValue(vf.getVideoCodec()));
		this.audioCodec = StringUtil.toString(Codec.forDbValue(vf.getAudioCodec()));
		this.urn = vf.getUrn();
		this.restricted = vf.isRestricted();
		this.bookmarkConfig = vf.getBookmarkConfig();
		this.size = vf.getSize();
		this.owner = PssUserTemplateModel.of(vf.getOwner());
		// vf.getShares() must be non-null, because getSharedUsers iterates it directly.
		this.sharedUsers = getSharedUsers(vf.getShares());
		this.customFields = new SimpleHash(FmLayout.DEFAULT_OBJECT_WRAPPER);
		// When the feature is off, templates still receive an empty hash rather than null.
		if(PssOptionalFeature.hasMediaProps()) {
			ExportModelUtil.applyCustomFields(customFields, CustomFieldFamily.MEDIA, vf, helper);
		}
		this.location = location;
		// Runs only when getExportOriginalFileName is called. helper is dereferenced whenever a
		// namer is present, so a non-null namer requires a non-null helper. The path is returned
		// relative to the export metadata.
		this.exportOriginalFileName = () -> {
			if (fileNamer != null) {
				OriginalFile originalFile = helper.getOriginalFile(vf);
				if (fileNamer.hasOriginal(vf, originalFile)) {
					return fileNamer.getRelativePathToExportMetadata(fileNamer.getExportOriginalFileName(vf, originalFile));
				}
			}
			return null;
		};
		// Whether a converted file exists depends on both the clip and the file. The clip is only
		// touched when a namer is present.
		this.exportConvertedFileName = () -> {
			if (fileNamer != null && fileNamer.hasConvertedFile(clip, vf)) {
				return fileNamer.getRelativePathToExportMetadata(fileNamer.getExportConvertedFileName(clip, vf));
			}
			return null;
		};
	}

	/**
	 * A null file gives a null fix without touching the context. Otherwise the first fix comes
	 * from the context's database, so the context must still be open.
	 */
	public static GeoFix getFix(PssHibernateThreadContext context, VideoFile videoFile) {
		return videoFile != null ?
				context.db.geoFixEntries.findFirstFix(videoFile) :
				null;
	}

	/**
	 * Each user or group key is wrapped in a new template model. PssUserTemplateModel does not
	 * override equals or hashCode, so keys compare by identity and every share stays a separate
	 * entry.
	 */
	private Map<PssUserTemplateModel,ShareDetails> getSharedUsers(Map<PssUserOrGroup,ShareDetails> shares){
		HashMap<PssUserTemplateModel,ShareDetails> out = new HashMap<>();
		for(Entry<PssUserOrGroup,ShareDetails> shareEntry : shares.entrySet()){
			out.put(PssUserTemplateModel.of(shareEntry.getKey()), shareEntry.getValue());
		}
		return out;
	}
	public String getName() {
		return name;
	}
	public String getOriginalName() {
		return originalName;
	}
	public Date getRecordingStartTimeStamp() {
		return recordingStartTimeStamp;
	}
	public Date getStartTimeStamp() {
		return startTimeStamp;
	}
	public Date getEndTimeStamp() {
		return endTimeStamp;
	}
	public boolean isPreRecording() {
		return preRecording;
	}
	/**
	 * Bean-style duplicate of isPreRecording, for templates that expect a get prefix.
	 */
	public boolean getPreRecording() {
		return preRecording;
	}
	public double getDuration() {
		return duration;
	}
	public PssUserTemplateModel getOperator() {
		return operator;
	}
	public Date getDeletionTimeStamp() {
		return deletionTimeStamp;
	}
	public Date getDeletionRequestTimeStamp() {
		return deletionRequestTimeStamp;
	}
	public UUID getRecordingIdentifier() {
		return recordingIdentifier;
	}
	public int getIndexInRecording() {
		return indexInRecording;
	}
	public Date getDownloadTimeStamp() {
		return downloadTimeStamp;
	}
	public Date getEditTimeStamp() {
		return editTimeStamp;
	}
	public int getFrameWidth() {
		return frameWidth;
	}
	public int getFrameHeight() {
		return frameHeight;
	}
	public String getVideoCodec() {
		return videoCodec;
	}
	public String getAudioCodec() {
		return audioCodec;
	}
	public String getUrn() {
		return urn;
	}
	public boolean isRestricted() {
		return restricted;
	}
	public GeoFix getLocation() {
		return location;
	}
	public String getBookmarkConfig() {
		return bookmarkConfig;
	}
	public Long getSize() {
		return size;
	}
	public PssUserTemplateModel getOwner() {
		return owner;
	}
	public Map<PssUserTemplateModel,ShareDetails> getSharedUsers() {
		return sharedUsers;
	}
	public DeviceTemplateModel getDevice(){
		return device;
	}
	public SimpleHash getCustomFields() {
		return customFields;
	}
	public SimpleHash getFields() {
		return customFields;
	}
	public String getExportConvertedFileName() throws IOException {
		return exportConvertedFileName.get();
	}
	public String getExportOriginalFileName() throws IOException {
		return exportOriginalFileName.get();
	}

	/**
	 * Lets deferred path lookups throw IOException, which a plain java.util.function.Supplier
	 * cannot do. IncidentVideoClipTemplateModel reuses it.
	 */
	@FunctionalInterface
	public interface ThrowingSupplier<T> {
		T get() throws IOException;
	}
}
