/*
 * Builds a read-only snapshot of an incident for FreeMarker templates, copying identity, owner,
 * location and custom fields from the entity when it is constructed. For a collection incident,
 * the constructor recurses into each child and passes itself as the parent, so children inherit
 * the parent's timestamps, get a 1-based child index and, when a file namer is given, a folder
 * path. Clips are not read from the incident. Callers add them afterwards through addClip, which
 * also gathers each clip's bookmarks. The composite start and end times depend on those added
 * clips and on the duration computed at construction, so they only mean something once the clips
 * are in.
 */
package com.albenex.pss.manager.export.xmp;

import com.albenex.pss.manager.export.EvidenceExportFileNamer;
import com.albenex.pss.manager.export.ExportTaskHelper;
import com.albenex.pss.manager.export.NupLayoutInfo;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.webserver.api.dto.IncidentCompositeVideoAdto;
import com.albenex.pss.rug.freemarker.FmLayout;

import freemarker.template.SimpleHash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IncidentTemplateModel {
	private String id;
	private Date creationTimeStamp;
	private Date editTimeStamp;
	private Date deletionTimeStamp;
	private int clipCount;
	private String signature;
	private String displaySignature;
	private String basestationID;
	private PssUserTemplateModel owner;
	private GeoLocation location;
	private SimpleHash customFields;
	private boolean isIncidentCollection;
	private boolean isWithinIncidentCollection;
	private IncidentTemplateModel parent;
	private List<IncidentTemplateModel> children;
	/**
	 * Starts empty, so addClip and getCompositeStartTime work before any clip has been added.
	 */
	private List<IncidentVideoClipTemplateModel> clips = new ArrayList<>();
	private IncidentCompositeVideoAdto compositeConfig;
	private String path;
	private int childIndex;
	/**
	 * Stays null until a clip that carries bookmarks is added. Callers must therefore handle null
	 * here rather than expect an empty list.
	 */
	private List<BookmarkTemplateModel> bookmarks;
	/**
	 * Held in seconds, because getCalculatedCompositeEndTime multiplies it by 1000 to get
	 * milliseconds. It stays 0 unless the incident has a composite config and a helper was
	 * supplied.
	 */
	private double compositeDuration;
	public IncidentTemplateModel(Incident incident, IncidentTemplateModel parent, EvidenceExportFileNamer fileNamer,
								 int index, ExportTaskHelper helper) throws IOException {
		this.id = String.valueOf(incident.getId());
		this.signature = incident.getSignature();
		this.displaySignature = incident.getDisplaySignature();
		this.basestationID = incident.getBasestation().getUuid();
		this.location = incident.getLocation();
		this.parent = parent;

		// The parent's timestamps are already set at this point, because its constructor assigns
		// them before it reaches the child loop below. Moving that loop above the timestamp block
		// would leave children with null dates.
		if (parent != null) {
			this.isWithinIncidentCollection = true;
			this.creationTimeStamp = parent.getCreationTimeStamp();
			this.editTimeStamp = parent.getEditTimeStamp();
			this.deletionTimeStamp = parent.getDeletionTimeStamp();
			// The index comes from the pre-incremented loop counter, so it starts at 1. Top-level
			// incidents keep 0.
			this.childIndex = index;
		} else {
			this.creationTimeStamp = incident.getCreationTimeStamp();
			this.editTimeStamp = incident.getEditTimeStamp();
			this.deletionTimeStamp = incident.getDeletionTimeStamp();
		}

		this.clipCount = incident.getClipCount();

		// A null owner becomes a placeholder with empty strings and DISABLED state, not null.
		this.owner = PssUserTemplateModel.of(incident.getOwner());

		this.customFields = new SimpleHash(FmLayout.DEFAULT_OBJECT_WRAPPER);
		ExportModelUtil.applyCustomFields(this.customFields, CustomFieldFamily.INCIDENT_ALL, incident, helper);

		// Children built here see this model with only the fields assigned so far, so path and the
		// composite settings are still unset when they read it.
		if (incident.getChildIncidents()!=null && !incident.getChildIncidents().isEmpty()) {
			this.isIncidentCollection = true;
			children = new ArrayList<>();
			int i = 0;
			for (Incident child : incident.getChildIncidents()) {
				children.add(new IncidentTemplateModel(child, this, fileNamer, ++i, helper));
			}
		}

		// Only children of a collection get a path. A top-level incident, or any incident built
		// without a namer, leaves it null.
		if (this.isWithinIncidentCollection && fileNamer != null) {
			this.path = fileNamer.getChildIncidentFolderName(incident);
		}

		if (incident.hasCompositeVideoConfig()) {
			compositeConfig = incident.decodeCompositeVideoConfig();

			// Without a helper, compositeDuration stays 0, so the calculated end time equals the
			// start time.
			if (helper != null) {
				NupLayoutInfo nupLayout = new NupLayoutInfo(incident, null, helper.getInitSettings(),
															helper::filterOutClipsThatHaveRedactions,
															helper::getSourceDeviceForClip);
				this.compositeDuration = nupLayout.duration;
			}
		}
	}
	public String getId() {
		return this.id;
	}
	public Date getCreationTimeStamp() {
		return this.creationTimeStamp;
	}
	public Date getEditTimeStamp() {
		return this.editTimeStamp;
	}
	public Date getDeletionTimeStamp() {
		return deletionTimeStamp;
	}
	public String getSignature() {
		return signature;
	}
	public String getBasestationID() {
		return basestationID;
	}
	public PssUserTemplateModel getOwner() {
		return owner;
	}
	public GeoLocation getLocation() {
		return location;
	}
	public SimpleHash getCustomFields() {
		return customFields;
	}
	/**
	 * Alias of getCustomFields, so templates can reach the same hash under either property name.
	 */
	public SimpleHash getFields() {
		return customFields;
	}
	public int getClipCount() {
		return clipCount;
	}
	public IncidentTemplateModel getParent() {
		return parent;
	}

	public List<IncidentTemplateModel> getChildren() {
		return children;
	}

	public boolean isIncidentCollection() {
		return isIncidentCollection;
	}

	/**
	 * Bean-style duplicate of isIncidentCollection, so templates can use either accessor name.
	 */
	public boolean getIsIncidentCollection() {
		return isIncidentCollection;
	}

	public boolean isWithinIncidentCollection() {
		return isWithinIncidentCollection;
	}

	public boolean getIsWithinIncidentCollection() {
		return isWithinIncidentCollection;
	}
	public String getDisplaySignature() {
		return displaySignature;
	}
	public List<IncidentVideoClipTemplateModel> getClips() {
		return clips;
	}
	/**
	 * Bookmarks are merged into the incident-level list in the order clips are added. A clip whose
	 * bookmark list is null contributes nothing and does not create the list.
	 */
	public void addClip(IncidentVideoClipTemplateModel clip) {
		clips.add(clip);
		List<BookmarkTemplateModel> clipBookmarks = clip.getBookmarks();
		if (clipBookmarks != null) {
			if (bookmarks == null) {
				bookmarks = new ArrayList<>();
			}
			bookmarks.addAll(clipBookmarks);
		}
	}
	public IncidentCompositeVideoAdto getCompositeConfig() {
		return compositeConfig;
	}
	public String getPath() {
		return path;
	}
	public int getChildIndex() {
		return childIndex;
	}
	public List<BookmarkTemplateModel> getBookmarks() {
		return bookmarks;
	}
	public double getCompositeDuration() {
		return compositeDuration;
	}
	/**
	 * Returns the earliest non-null start among the added clips, and only when a composite config
	 * exists. For example, clips starting at 10:00:05 and 10:00:02 give 10:00:02. It is null when
	 * there is no config, no clips, or no clip has a start time.
	 */
	public Date getCompositeStartTime() {
		if (compositeConfig != null) {
			Date startTime = null;
			for (IncidentVideoClipTemplateModel clip : clips) {
				if (clip.getStartTimeStamp() != null) {
					if (startTime == null || clip.getStartTimeStamp().before(startTime)) {
						startTime = clip.getStartTimeStamp();
					}
				}
			}

			return startTime;
		}

		return null;
	}
	/**
	 * The duration is truncated to whole milliseconds. For example, 12.3456 s becomes 12345 ms,
	 * which is added to the earliest clip start.
	 */
	public Date getCalculatedCompositeEndTime() {
		Date startTime = getCompositeStartTime();

		if (startTime != null) {
			long duration = (long)(compositeDuration * 1000.0);
			return new Date(startTime.getTime()+duration);
		}

		return null;
	}
}
