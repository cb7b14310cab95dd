/*
 * Persistent incident record: a JPA entity mapped through its getters, so Hibernate reads and
 * writes state via the get/set pairs. It holds video clips, custom-field values, attachments,
 * sharing and child incidents, and is identified by a signature that is unique per basestation.
 * The update overloads merge incoming data into this managed instance in place, from metadata,
 * another Incident or a client edit, and record each difference in an IncidentChanges. Clip
 * merging reorders the persisted clip list so that surviving clips come first and the leftover
 * tail is removed, while attachments are only soft-deleted. copyToEdit builds an unsaved editable
 * copy that remembers its source through copyOfSignature and copyOfBasestation; child-incident
 * matching and the display methods use that pair as identity.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.metadata.IncidentMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.IncidentCustomFieldHolder;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.IncidentCompositeVideoAdto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyJoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.annotations.JdbcType;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;
import org.hibernate.type.descriptor.jdbc.IntegerJdbcType;

@Entity
@Table(
        uniqueConstraints = @UniqueConstraint(
                columnNames = { "signature", "basestation_id" }
        ),
        indexes = {@Index(
                name = "incident_parent_incident_id",
                columnList = "parent_incident_id"
        ), @Index(
                name = "incident_signature_idx",
                columnList = "signature"
        )}
)
public class Incident extends SerializableReplicatableHibernateEntity implements OwnedItem, IncidentCustomFieldHolder {

	private static final long serialVersionUID = -8230192610936183365L;

	private static final int SIGNATURE_RADIX = 36;
	public static final int SIGNATURE_DIGITS = 5;
	// Raised by the static block below to 36^5 = 60,466,176, the exclusive bound used by
	// generateSignature, so every drawn value fits in five base-36 digits.
	private static int SIGNATURE_MAX = 1;
	
	// each digit can have any alpha alpha-numeric value up to length of SIGNATURE_DIGITS
	static {
		for (int i = 0; i < SIGNATURE_DIGITS; i++) {
			SIGNATURE_MAX *= SIGNATURE_RADIX;
		}
	}
	
	// Shared by all instances and used here only by generateSignature.
	private static final Random random = new Random();

	// nulls sort first
	public static final Comparator<Incident> START_TIME_STAMP_COMPARATOR = (o1, o2) -> {
		if (o1 == null && o2 == null) {
			return 0;
		}
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		// Non-null incidents are ordered by creationTimeStamp ascending.
		return o1.creationTimeStamp.compareTo(o2.creationTimeStamp);
	};

	// Deletion is soft: isDeleted is true whenever deletionTimeStamp is non-null, and delete and
	// reinstate also set or clear it on the direct children.
	private Date creationTimeStamp,editTimeStamp,deletionTimeStamp;
	private List<IncidentVideoClip> clips;
	private Map<CustomField,Variant> properties;
	private String signature;
	private Basestation basestation;
	private PssUserOrGroup owner;
	// Starts empty. updateSharing replaces this reference with the caller's map instead of copying
	// entries into it.
	private Map<PssUserOrGroup,ShareDetails> shares=new HashMap<>(1);
	private boolean restricted;
	// Defaults for newly built incidents. doStateUpdate overwrites them only with non-null values.
	private IncidentControlState controlState=IncidentControlState.LOCAL;
	private IncidentSyncState syncState=IncidentSyncState.SYNCED;
	private Basestation sourceBasestation;
	private Date lastOwnerChangeTime;
	// Set on copies made by copyToEdit to the signature and basestation they came from. When
	// parentIncident is set, getDisplaySignature, getLogReference and isSameChildIncident use this
	// pair instead of signature and basestation.
	private String copyOfSignature;
	private Basestation copyOfBasestation;
	private GeoLocation location;
	private List<IncidentAttachment> attachments;
	private Incident parentIncident;
	// The parent_incident_id column is mapped from both sides: by getChildIncidents on the parent
	// and by getParentIncident on the child.
	private List<Incident> childIncidents=new ArrayList<>();
	private String compositeVideoConfig;
	// Not persisted, since its getter is @Transient. Only markAsNewOrUpdated sets it.
	private boolean isNewOrUpdated;

	// Starts with empty clip, property and attachment collections and leaves the basestation and
	// timestamps null. The basestation must be set before persisting because its join column is
	// non-nullable.
	public Incident(String signature, PssUserOrGroup owner, GeoLocation location) {
		this.signature=signature;
		clips=new ArrayList<>();
		properties=new HashMap<>();
		this.owner=owner;
		this.location=location;
		attachments=new ArrayList<>();
	}

	/**
	 * Clips and property values are copied, but the attachments are shared with the source incident. So don't change them!
	 */
	public Incident(Incident incident) {
		// Only signature, owner, location, the three timestamps, restricted, clips, properties,
		// attachments and composite config carry over. Basestation, shares, lastOwnerChangeTime,
		// parent, children and the copy-of fields stay at their defaults, and control and sync
		// state revert to LOCAL and SYNCED.
		this(incident.signature, incident.owner, incident.location);
		creationTimeStamp=incident.creationTimeStamp;
		editTimeStamp=incident.editTimeStamp;
		deletionTimeStamp=incident.deletionTimeStamp;
		restricted=incident.restricted;
		for (IncidentVideoClip clip:incident.getClips()) {
			clips.add(new IncidentVideoClip(clip));
		}
		for (Map.Entry<CustomField,Variant> e:incident.getProperties().entrySet()) {
			properties.put(e.getKey(), new Variant(e.getValue()));
		}
		attachments.addAll(incident.getAttachments());
		compositeVideoConfig=incident.compositeVideoConfig;
	}

	// For JPA. Clips, properties and attachments stay null until Hibernate fills them through the
	// protected setters.
	protected Incident() {
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getCreationTimeStamp() {
		return creationTimeStamp;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getEditTimeStamp() {
		return editTimeStamp;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getDeletionTimeStamp() {
		return deletionTimeStamp;
	}

	@OneToMany(
			fetch = FetchType.LAZY,
			cascade = CascadeType.ALL,
			orphanRemoval = true
	)
	@JoinColumn(name = "incident_id", nullable = false)
	@OrderColumn(name = "idx", nullable = false)
	public List<IncidentVideoClip> getClips() {
		return clips;
	}

	@Transient
	public List<IncidentVideoClip> getClipsIncludingChildClips() {
		// Returns a fresh list: this incident's clips first, then each child's clips in child
		// order. Grandchildren are not included.
		List<IncidentVideoClip> clips=new ArrayList<>(getClips());
		for (Incident child:this.getChildIncidents()) {
			clips.addAll(child.getClips());
		}
		return clips;
	}

	@Transient
	public List<Incident> getIncidentsIncludingChildIncidents() {
		// Returns a fresh list with this incident first, followed by its direct children.
		List<Incident> incidents=CollectionUtil.list(this);
		incidents.addAll(getChildIncidents());
		return incidents;
	}

	@OneToMany(
			fetch = FetchType.LAZY,
			cascade = CascadeType.ALL,
			orphanRemoval = true
	)
	@JoinColumn(name = "parent_incident_id", nullable = true)
	@OrderColumn(name = "pi_idx", nullable = true)
	public List<Incident> getChildIncidents() {
		return childIncidents;
	}

	public void setChildIncidents(List<Incident> childIncidents) {
		this.childIncidents=childIncidents;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "parent_incident_id")
	public Incident getParentIncident() {
		return parentIncident;
	}

	@Transient
	public Incident getOuterIncident() {
		// Returns this for a top-level incident. Otherwise the recursion ends at the first
		// ancestor that has no parent.
		if (parentIncident!=null) {
			// walk up to the outermost incident
			return parentIncident.getOuterIncident();
		}
		return this;
	}

	public void setParentIncident(Incident parentIncident) {
		this.parentIncident=parentIncident;
	}

	@Override
	@Transient
	public boolean isChildIncident() {
		return parentIncident!=null;
	}

	@Override
	@ElementCollection(fetch=FetchType.LAZY)
	@JoinTable(name = "incident_property",
		joinColumns = {
			@JoinColumn(name = "incident_id", nullable = false)
		}
	)
	@MapKeyJoinColumn(name = "custom_field_id")
	public Map<CustomField,Variant> getProperties() {
		return properties;
	}

	@Column(length = 255)
	@NotNull
	public String getSignature() {
		return signature;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "basestation_id", nullable = false)
	public Basestation getBasestation() {
		return basestation;
	}

	@Override
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "owner_id", nullable = false)
	public PssUserOrGroup getOwner() {
		return owner;
	}
	public void setOwner(PssUserOrGroup owner) {
		this.owner=owner;
	}

	@Override
	@NotNull
	public boolean isRestricted() {
		return restricted;
	}
	public void setRestricted(boolean restricted) {
		this.restricted=restricted;
	}

	@Override
	@NotNull
	@JdbcType(IntegerJdbcType.class)
	public IncidentControlState getControlState() {
		return controlState;
	}
	public void setControlState(IncidentControlState controlState) {
		this.controlState=controlState;
	}

	@NotNull
	@JdbcType(IntegerJdbcType.class)
	public IncidentSyncState getSyncState() {
		return syncState;
	}
	public void setSyncState(IncidentSyncState syncState) {
		this.syncState=syncState;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "source_basestation_id", nullable = true)
	public Basestation getSourceBasestation() {
		return sourceBasestation;
	}
	public void setSourceBasestation(Basestation basestation) {
		sourceBasestation=basestation;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="copy_of_basestation_id",nullable=true)
	public Basestation getCopyOfBasestation() {
		return copyOfBasestation;
	}
	protected void setCopyOfBasestation(Basestation copyOfBasestation) {
		this.copyOfBasestation=copyOfBasestation;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	public String getCopyOfSignature() {
		return copyOfSignature;
	}
	protected void setCopyOfSignature(String copyOfSignature) {
		this.copyOfSignature=copyOfSignature;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastOwnerChangeTime() {
		return lastOwnerChangeTime;
	}
	public void setLastOwnerChangeTime(Date lastOwnerChangeTime) {
		this.lastOwnerChangeTime=lastOwnerChangeTime;
	}

	@Override
	@ElementCollection(fetch=FetchType.LAZY)
	@JoinTable(name = "incident_share",
		joinColumns = {
			@JoinColumn(name = "incident_id", nullable = false)
		}
	)
	@MapKeyJoinColumn(name = "user_id")
	public Map<PssUserOrGroup,ShareDetails> getShares() {
		return shares;
	}
	protected void setShares(Map<PssUserOrGroup, ShareDetails> shares) {
		this.shares=shares;
	}

	@ElementCollection
	@JoinTable(name = "incident_attached_file",
		joinColumns = {
			@JoinColumn(name = "incident_id", nullable = false)
		}
	)
	@OrderColumn(name = "idx", nullable = false)
	public List<IncidentAttachment> getAttachments() {
		return attachments;
	}
	protected void setAttachments(List<IncidentAttachment> files) {
		this.attachments=files;
	}

	@Transient
	public boolean isNewOrUpdated() {
		return isNewOrUpdated;
	}

	/**
	 * Sets this as updated, and return true so that it can be used in a chain for marking children.
	 */
	public boolean markAsNewOrUpdated() {
		this.isNewOrUpdated=true;
		return true;
	}

	public IncidentChanges update(IncidentMetadata metadata,List<IncidentVideoClip> clips,Map<CustomField,Variant> properties,List<AttachedFile> attachedFiles) {
		IncidentChanges changes=new IncidentChanges();
		doUpdate(metadata.getLocation(),properties,metadata.getCompositeVideoConfig(),changes);
		updateVideoClips(clips,null,changes,true,null);
		// Unlike the other overloads, edit time is copied from the metadata rather than set to
		// now. The call above also passes copyEditTimeFromSource as true, so every matched clip is
		// updated even when getClipChanges finds no difference.
		if (!DateUtil.areEqual(creationTimeStamp,metadata.getCreationTimeStamp())) {creationTimeStamp=metadata.getCreationTimeStamp();changes.setUpdated();}
		if (!DateUtil.areEqual(editTimeStamp,metadata.getEditTimeStamp())) {editTimeStamp=metadata.getEditTimeStamp();changes.setUpdated();}
		if (!DateUtil.areEqual(deletionTimeStamp,metadata.getDeletionTimeStamp())) {deletionTimeStamp=metadata.getDeletionTimeStamp();changes.setUpdated();}
		if (!DateUtil.areEqual(lastOwnerChangeTime,metadata.getLastOwnerChangeTime())) {lastOwnerChangeTime=metadata.getLastOwnerChangeTime();changes.setUpdated();}
		updateAttachedFiles(attachedFiles,changes);
		return changes;
	}

	/**
	 * WARNING: The clipDeletionHandler is only notified of removed clips, i.e. you have to delete the file off disk yourself!
	 */
	public IncidentChanges update(Incident src,Map<IncidentVideoClip,Long> clonedFromClipMap,ClipDeletionHandler clipDeletionHandler) {
		IncidentChanges changes=new IncidentChanges();
		// Merge order: location, properties and composite config, then states, clips, attachments
		// and finally children.
		doUpdate(src.location,src.properties,src.compositeVideoConfig,changes);
		doStateUpdate(src.getControlState(),src.getSyncState(),changes);
		updateVideoClips(src.clips,clonedFromClipMap,changes,false,clipDeletionHandler);
		updateAttachments(src.attachments,changes);
		// When the nested-incident feature is off, the source's children are ignored and this
		// incident's children are kept unchanged.
		if (PssOptionalFeature.hasNestedIncident()) {
			updateChildIncidents(src.childIncidents,changes);
		}
		// editTimeStamp moves to now only when the collected changes report an update.
		if (changes.isUpdated()) {
			this.editTimeStamp=DateUtil.getNow();
		}
		return changes;
	}

	public IncidentChanges update(GeoLocation location,List<IncidentVideoClip> clips,Map<CustomField,Variant> properties,String compositeVideoConfig) {
		IncidentChanges changes=new IncidentChanges();
		doUpdate(location,properties,compositeVideoConfig,changes);
		// A null clip list leaves clips untouched. An empty list would instead make
		// processNewClips return 0 and delete every clip.
		if (clips!=null) {
			updateVideoClips(clips,null,changes,false,null);
		}
		if (changes.isUpdated()) {
			this.editTimeStamp=DateUtil.getNow();
		}
		return changes;
	}

	public IncidentChanges updateSharing(IncidentChanges changes,Map<PssUserOrGroup,ShareDetails> shares,boolean restricted) {
		// Null shares means no change, and an equal map is skipped. Otherwise the caller's map
		// object becomes this incident's map.
		if (shares!=null && !this.shares.equals(shares)) {
			this.shares=shares;
			changes.add("Updated shared with users");
			changes.setUpdated();
		}
		if (this.restricted!=restricted) {
			this.restricted=restricted;
			changes.add("Updated restricted");
			changes.setUpdated();
		}
		return changes;
	}

	private void doStateUpdate(IncidentControlState controlState,IncidentSyncState syncState,IncidentChanges changes) {
		// A null state means keep the current one. Both state kinds are logged under the label
		// "state".
		if (controlState!=null && this.controlState!=controlState) {
			changes.add(IncidentChanges.formatChange("state",this.controlState,controlState));
			setControlState(controlState);
			changes.setCommitted();
		}
		if (syncState!=null && this.syncState!=syncState) {
			changes.add(IncidentChanges.formatChange("state",this.syncState,syncState));
			setSyncState(syncState);
			changes.setCommitted();
		}
	}

	private void doUpdate(GeoLocation location,Map<CustomField,Variant> properties,String compositeVideoConfig,IncidentChanges changes) {
		if (!ObjectUtil.areEqual(location, this.location)) {
			changes.add(IncidentChanges.formatChange("location",this.location,location));
			setLocation(location);
		}
		// Null properties means no change. The entries of the property map are later replaced, but
		// the map instance itself is kept.
		if (properties!=null && !this.properties.equals(properties)) {
			for (Map.Entry<CustomField,Variant> entry:properties.entrySet()) {
				Variant currentValue=this.properties.get(entry.getKey());
				// Difference is decided by each CustomField's own areEqual, not Variant equality,
				// so unequal maps can still yield no change entries.
				if (!entry.getKey().areEqual(entry.getValue(),currentValue)) {
					changes.add(IncidentChanges.formatCustomField(entry.getKey(),currentValue,entry.getValue()));
				}
			}
			// Keys missing from the incoming map are logged as a change to null only when the
			// field treats the old value as distinct from null.
			for (Map.Entry<CustomField,Variant> entry:this.properties.entrySet()) {
				if (!properties.containsKey(entry.getKey())) { // ensure this is actually a change
					if (!entry.getKey().areEqual(entry.getValue(),null)) {
						changes.add(IncidentChanges.formatCustomField(entry.getKey(),entry.getValue(),null));
					}
				}
			}
			// can't simply switch out as has its parent has the unique records that link to it
			this.properties.clear();
			this.properties.putAll(properties);
		}
		if (!StringUtil.areEqual(compositeVideoConfig,this.compositeVideoConfig)) {
			// The label depends on which side is empty. For example, null to a JSON string logs
			// "Added composite video", and a string to empty logs "Removed composite video".
			if (StringUtil.isEmpty(this.compositeVideoConfig)) {
				changes.add("Added composite video");
			} else if (StringUtil.isEmpty(compositeVideoConfig)) {
				changes.add("Removed composite video");
			} else {
				changes.add("Updated composite video");
			}
			this.setCompositeVideoConfig(compositeVideoConfig);
		}
	}

	private void updateAttachedFiles(List<AttachedFile> newFiles,IncidentChanges changes) {
		if (newFiles!=null) {
			throw new UnsupportedOperationException("Not written yet...");
		}
	}

	private void updateVideoClips(List<IncidentVideoClip> newClips,Map<IncidentVideoClip,Long> clonedFromClipMap,IncidentChanges changes,
								  boolean copyEditTimeFromSource,ClipDeletionHandler clipDeletionHandler) {
		// Only clip ids present on both sides are compared, so additions or removals alone do not
		// count as a reorder.
		if (orderHasChanged(this.clips, newClips)) changes.add("Clips order changed");

		// Unsaved clips (null id) are left out. Two stored clips with the same id would make
		// Collectors.toMap throw IllegalStateException.
		Map<Long, IncidentVideoClip> oldClipsById = this.clips.stream()
				.filter(c -> c.getId() != null)
				.collect(Collectors.toMap(SerializableHibernateEntity::getId, c -> c));

		List<IncidentVideoClip> addedClips = new ArrayList<>();
		List<Pair<IncidentVideoClip, IncidentVideoClip>> clonedClips = new ArrayList<>();
		List<Pair<IncidentVideoClip, IncidentVideoClip>> updatedClips = new ArrayList<>();

		// Afterwards the first newIndex entries of this.clips are the surviving clips in incoming
		// order. Entries after them are the stored clips absent from newClips.
		int newIndex = processNewClips(this.clips, newClips, clonedFromClipMap, oldClipsById, clonedClips, addedClips, updatedClips);

		// Added clips are handled first, then cloned, then updated, and deletions last.
		addedClips.forEach(addedClip -> updateAddedClip(changes, addedClip));
		clonedClips.forEach(clonedClip -> handleClonedClipUpdate(changes, clonedClip));
		updatedClips.forEach(updatedClip -> updateClip(changes, copyEditTimeFromSource, updatedClip));

		// The tail is copied first because handleDeletedClip removes from this.clips, which would
		// invalidate a live subList view with ConcurrentModificationException.
		new ArrayList<>(this.clips.subList(newIndex, this.clips.size()))
				.forEach(deletedClip -> handleDeletedClip(changes, deletedClip, clipDeletionHandler));
	}

	// Example: stored [A1,B2,C3], incoming [B2',D] with B2' on the same device and recording. B2'
	// matches B and moves it to index 0, giving [B,A,C]. D is new and is inserted at 1, giving
	// [B,D,A,C]. The method returns 2, leaving A and C as the tail to delete.
	int processNewClips(List<IncidentVideoClip> clips, List<IncidentVideoClip> newClips, Map<IncidentVideoClip, Long> clonedFromClipMap, Map<Long, IncidentVideoClip> oldClipsById, List<Pair<IncidentVideoClip, IncidentVideoClip>> clonedClips, List<IncidentVideoClip> addedClips, List<Pair<IncidentVideoClip, IncidentVideoClip>> updatedClips) {
		int newIndex = 0;
		for (IncidentVideoClip srcClip : newClips) {
			// A null id or a changed recording or device yields null, so the source clip is
			// handled as added or cloned rather than as an update.
			IncidentVideoClip oldClip = getOldClip(oldClipsById, srcClip);

			IncidentVideoClip newClip;
			if (oldClip == null) {
				newClip = srcClip;
				IncidentVideoClip clonedFromClip = null;
				// An unmatched clip counts as cloned only if the map links it to the id of a
				// stored clip that is still in oldClipsById.
				if (clonedFromClipMap != null && clonedFromClipMap.containsKey(srcClip)) {
					clonedFromClip = oldClipsById.get(clonedFromClipMap.get(srcClip));
				}
				if (clonedFromClip != null) {
					clonedClips.add(Pair.of(newClip, clonedFromClip));
				} else {
					addedClips.add(newClip);
				}
			} else {
				// A matched clip keeps the persisted instance in the list, and the incoming data
				// is applied later in updateClip.
				newClip = oldClip;
				updatedClips.add(Pair.of(srcClip, oldClip));
			}

			// The clip is moved to position newIndex. A new clip has cindex -1, so remove does
			// nothing and it is inserted there.
			int cindex = clips.indexOf(newClip);
			if (cindex != newIndex) {
				clips.remove(newClip);
				if (newIndex >= clips.size()) {
					// Appending puts the clip at size-1, so newIndex is re-anchored to where it
					// actually landed.
					clips.add(newClip);
					newIndex = clips.size() - 1;
				} else {
					clips.add(newIndex, newClip);
				}
			}
			newIndex++;
		}
		return newIndex;
	}

	private IncidentVideoClip getOldClip(Map<Long, IncidentVideoClip> oldClipsById, IncidentVideoClip srcClip) {
		// A null source id finds nothing, because the HashMap built by Collectors.toMap returns
		// null for a null key.
		IncidentVideoClip oldClip = oldClipsById.get(srcClip.getId());
		if (oldClip != null && !isSwitchingToADifferentRecordingOrDevice(srcClip, oldClip))
			return oldClip;
		return null;
	}

	private boolean isSwitchingToADifferentRecordingOrDevice(IncidentVideoClip srcClip, IncidentVideoClip oldClip) {
		// The clips differ when either has no video files, or when the device or the first video
		// file's recording identifier differs. The stored clip with that id then falls into the
		// deleted tail.
		return oldClip.getVideoFiles().isEmpty() || srcClip.getVideoFiles().isEmpty()
				|| (!ObjectUtil.areEqual(oldClip.getDevice(), srcClip.getDevice())
				|| !ObjectUtil.areEqual(oldClip.getVideoFiles().get(0).getRecordingIdentifier(),
				srcClip.getVideoFiles().get(0).getRecordingIdentifier()));
	}

	private boolean orderHasChanged(List<IncidentVideoClip> clips, List<IncidentVideoClip> newClips) {
		// Example: old [1,2,3] and new [3,1,4] reduce to [1,3] and [3,1], so the order changed.
		// Old [1,2,3] and new [1,3] reduce to equal lists, so it did not.
		List<Long> oldClipIds = clips.stream().map(SerializableHibernateEntity::getId)
				.collect(Collectors.toCollection(ArrayList::new));
		List<Long> newClipIds = newClips.stream().map(SerializableHibernateEntity::getId)
				.collect(Collectors.toCollection(ArrayList::new));
		oldClipIds.retainAll(newClipIds);
		newClipIds.retainAll(oldClipIds);
		return !oldClipIds.equals(newClipIds);
	}

	private void updateAddedClip(IncidentChanges changes, IncidentVideoClip addedClip) {
		addedClip.copyIdFrom(null); // just in case
		// The clip then reports itself as new into changes.
		addedClip.getNewClipChanges(changes);
	}

	private void handleClonedClipUpdate(IncidentChanges changes, Pair<IncidentVideoClip, IncidentVideoClip> clonedClip) {
		IncidentVideoClip newClip = clonedClip.getLeft();
		IncidentVideoClip clonedFromClip = clonedClip.getRight();

		AtomicInteger modFlags = new AtomicInteger();
		// The clone loses its id and its differences are reported against the clip it was cloned
		// from. Neither clip's fields are modified here.
		newClip.copyIdFrom(null);
		clonedFromClip.getClipChanges(newClip, true, changes, modFlags);
	}

	private void updateClip(IncidentChanges changes, boolean copyEditTimeFromSource, Pair<IncidentVideoClip, IncidentVideoClip> updatedClip) {
		IncidentVideoClip srcClip = updatedClip.getLeft();
		IncidentVideoClip oldClip = updatedClip.getRight();

		AtomicInteger modFlags = new AtomicInteger();
		// The stored clip is updated when the comparison found changes or the metadata path forces
		// it. The flags gathered by that comparison are passed on to update.
		if (oldClip.getClipChanges(srcClip, false, changes, modFlags) || copyEditTimeFromSource)
			oldClip.update(srcClip, copyEditTimeFromSource, modFlags.get());
	}

	private void handleDeletedClip(IncidentChanges changes, IncidentVideoClip deletedClip, ClipDeletionHandler clipDeletionHandler) {
		changes.add("removed "+deletedClip);
		// The handler runs before the clip leaves the list. With orphanRemoval on the clips
		// mapping, removing it from the list deletes its row on flush.
		changes.addClip(deletedClip, 2);
		if (clipDeletionHandler!=null) {
			clipDeletionHandler.handle(deletedClip);
		}
		this.clips.remove(deletedClip);
	}

	private void updateAttachments(List<IncidentAttachment> newAttachments,IncidentChanges changes) {
		// Keyed by attached file id; if two attachments share a file id, the later one wins.
		HashMap<Long,IncidentAttachment> existingAttachments=new HashMap<>();
		for (IncidentAttachment ia:this.attachments) {
			existingAttachments.put(ia.getAttachedFile().getId(), ia);
		}
		int added=0,removed=0,restored=0;
		for (IncidentAttachment ia:newAttachments) {
			if (ia.isDeleted()) {
				// client should not send these...
				continue;
			}
			// Removing the match here means the entries left after the loop are the stored
			// attachments missing from the incoming list.
			IncidentAttachment existing=existingAttachments.remove(ia.getAttachedFile().getId());
			if (existing==null) {
				this.attachments.add(ia);
				changes.add(ia,AuditEntry.EventType.INCIDENT_ATTACHMENT_ADD);
				added++;
			} else if (existing.isDeleted()) {
				existing.setDeletionTimeStamp(null);
				changes.add(existing,AuditEntry.EventType.INCIDENT_ATTACHMENT_RESTORE);
				restored++;
			}
		}
		// Leftovers are soft-deleted with the current time, and ones already deleted are left
		// alone.
		for (IncidentAttachment ia:existingAttachments.values()) {
			if (!ia.isDeleted()) {
				// don't alter hibernate list...
				ia.setDeletionTimeStamp(new Date());
				changes.add(ia,AuditEntry.EventType.INCIDENT_ATTACHMENT_DELETE);
				removed++;
			}
		}
		// Example: two new attachments and one dropped attachment produce "Added 2 attachments"
		// and "Removed 1 attachment".
		if (added>0) {
			changes.add("Added "+added+" attachment"+(added>1?"s":""));
		}
		if (removed>0) {
			changes.add("Removed "+removed+" attachment"+(removed>1?"s":""));
		}
		if (restored>0) {
			changes.add("Restored "+restored+" attachment"+(restored>1?"s":""));
		}
	}

	private void updateChildIncidents(List<Incident> newChildren,IncidentChanges changes) {
		// The list is snapshotted, cleared and rebuilt in incoming order, so any existing child
		// not re-added is dropped.
		List<Incident> existingChildren=new ArrayList<>(this.childIncidents);
		this.childIncidents.clear();
		int added=0,removed=0,updated=0;
		for (Incident nc:newChildren) {
			Incident existing=null;
			for (Iterator<Incident> it=existingChildren.iterator();it.hasNext();) {
				Incident e=it.next();
				// Matching uses signature and basestation identity (see isSameChildIncident), not
				// database id.
				if (nc.isSameChildIncident(e)) {
					it.remove();
					existing=e;
					break;
				}
			}
			if (existing==null) {
				added++;
				// Child change codes: 1 means added, 2 removed and 4 updated.
				changes.addChildIncident(nc,1);
				this.childIncidents.add(nc);
			} else {
				// An existing child is merged only when the incoming one is unsaved. The recursive
				// update passes no clip map and no deletion handler.
				if (nc.getId()==null) {
					updated++;
					changes.addChildIncident(nc,4);
					existing.update(nc,null,null);
				}
				this.childIncidents.add(existing);
			}
		}
		// Unmatched old children are already out of childIncidents, and orphanRemoval deletes them
		// on flush.
		for (Incident old:existingChildren) {
			// later possibly check if all the clips the same?
			removed++;
			changes.addChildIncident(old,2);
		}
		if (added>0) {
			changes.add("Added "+added+" incident"+(added>1?"s":""));
		}
		if (removed>0) {
			changes.add("Removed "+removed+" incident"+(removed>1?"s":""));
		}
		if (updated>0) {
			changes.add("Updated "+updated+" incident"+(updated>1?"s":""));
		}
	}

	// Logs every current child as added, and does nothing when the nested-incident feature is off.
	public void getNewChildChanges(IncidentChanges changes) {
		if (!PssOptionalFeature.hasNestedIncident()) return;
		for (Incident nc:this.childIncidents) {
			changes.addChildIncident(nc,1);
		}
		changes.add("Added "+this.childIncidents.size()+" incident"+(childIncidents.size()>1?"s":""));
	}

	@Transient
	public void addClip(IncidentVideoClip clip) {
		// Adding a clip this way also moves editTimeStamp to now.
		this.clips.add(clip);
		this.editTimeStamp=new Date();
	}

	protected void setClips(List<IncidentVideoClip> clips) {
		this.clips=clips;
	}

	public void setCreationTimeStamp(Date timeStamp) {
		this.creationTimeStamp = timeStamp;
	}

	public void setEditTimeStamp(Date editTimeStamp) {
		this.editTimeStamp = editTimeStamp;
	}

	protected void setDeletionTimeStamp(Date deletionTimestamp) {
		this.deletionTimeStamp = deletionTimestamp;
	}

	protected void setProperties(Map<CustomField,Variant> properties) {
		this.properties = properties;
	}

	protected void setSignature(String signature) {
		this.signature=signature;
	}

	public void setBasestation(Basestation basestation) {
		this.basestation=basestation;
	}

	@AttributeOverrides(
			{
					@AttributeOverride(name = "lat", column = @Column(name = "location_lat",nullable = true)),
					@AttributeOverride(name = "lng", column = @Column(name = "location_lng",nullable = true))
			}
	)
	@Embedded
	public GeoLocation getLocation() {
		return location;
	}
	public void setLocation(GeoLocation location) {
		this.location=location;
	}

	@Override
	@Transient
	public int getUserRelationship() {
		return 0;
	}

	@Transient
	public boolean isDeleted() {
		return deletionTimeStamp!=null;
	}

	@Transient
	public int getClipCount() {
		return this.clips.size();
	}

	@Transient
	@Override
	public Date getMediaStartTime(boolean earliest) {
		// Collects the start times of all video files across clips. The reverse comparator makes
		// min return the latest, so for starts 09:00 and 10:00, earliest=false gives 10:00. The
		// result is null when there are no video files.
		return clips.stream().flatMap(incidentVideoClip -> incidentVideoClip.getVideoFiles().stream())
				.map(VideoFile::getStartTimeStamp)
				.min(earliest ? Comparator.naturalOrder() : Comparator.reverseOrder())
				.orElse(null);
	}

	@Transient
	public void delete(Date deletionTimestamp) {
		// Only direct children are stamped with the deletion time, not grandchildren.
		setDeletionTimeStamp(deletionTimestamp);
		// currently the deletion property need not be set as it is derived from the basestations deletion time
		for (Incident child:this.childIncidents) {
			child.setDeletionTimeStamp(deletionTimestamp);
		}
	}

	@Override
	public String toString() {
		return "Incident: "+signature;
	}

	@Transient
	public static String generateSignature() {
		// Example: a draw of 35 becomes "z", which is padded to "0000z", and the maximum 60466175
		// becomes "zzzzz". Draws can repeat, so uniqueness per basestation comes from the table's
		// unique constraint, not from here.
		String s=Integer.toString(random.nextInt(SIGNATURE_MAX),SIGNATURE_RADIX);
		// pad it up to SIGNATURE_DIGITS
		while (s.length()<SIGNATURE_DIGITS) {
			s="0"+s;
		}
		return s;
	}

	@Transient
	public Variant getPropertyByName(String propName) {
		Map<CustomField,Variant> properties=getProperties();
		if (properties!=null) {
			for (Map.Entry<CustomField,Variant> entry:properties.entrySet()) {
				if (entry.getKey().getName().equals(propName)) {
					return entry.getValue();
				}
			}
		}
		return null;
	}

	@Transient
	public Variant getProperty(CustomField field) {
		Map<CustomField,Variant> properties=getProperties();
		if (properties!=null) {
			return properties.get(field);
		}
		return null;
	}

	@Transient
	public Map<CustomField,Variant> getDeletionProperties() {
		Map<CustomField,Variant> deletionProperties=new HashMap<>();
		for (Map.Entry<CustomField,Variant> entry:getProperties().entrySet()) {
			if (entry.getKey().isIncidentDeletionField()) {
				deletionProperties.put(entry.getKey(),entry.getValue());
			}
		}
		return deletionProperties;
	}

	@Transient
	public String getDisplayName() {
		// Precedence: a non-empty title, then the reference code, then the signature.
		Variant title=getPropertyByName("title");
		if (title != null) {
			if (StringUtil.isNotEmpty(title.getText())) {
				return title.getText();
			}
		}
		return getDisplayReference();
	}

	@Transient
	public String getDisplayReference() {
		String refCode=getUserConfiguredReferenceCode();
		if (refCode!=null) {
			return refCode;
		}
		return StringUtil.trimToEmpty(signature);
	}

	@Transient
	public String getUserConfiguredReferenceCode() {
		// user can set a reference field which, if set, is shown instead of the actual signature
		Variant refCode=getPropertyByName("reference-code");
		// The reference code is passed through StringUtil.trimToNull, so a null result falls back
		// to the signature.
		if (refCode!=null) {
			return StringUtil.trimToNull(refCode.getText());
		}
		return null;
	}

	@Transient
	public List<VideoFile> getAllVideoFiles(boolean includeChildIncidents) {
		return getAllVideoFiles(includeChildIncidents,null);
	}

	@Transient
	public List<VideoFile> getAllVideoFiles(boolean includeChildIncidents, Long[] selectedClipIds) {
		int count=0;
		List<IncidentVideoClip> selectedClips;
		// A null or empty id array selects every clip. Otherwise clips are kept when their id
		// equals any given id.
		if (selectedClipIds==null || selectedClipIds.length==0) {
			selectedClips=this.clips;
		} else {
			selectedClips=this.clips.stream()
					.filter(c -> Arrays.stream(selectedClipIds).anyMatch(id -> ObjectUtil.areEqual(c.getId(),id)))
					.collect(Collectors.toList());
		}
		for (IncidentVideoClip clip:selectedClips ) {
			count+=clip.getVideoFiles().size();
		}
		// The HashSet removes video files shared by several clips, so the order of the returned
		// list is unspecified.
		HashSet<VideoFile> files=new HashSet<>(count);
		for (IncidentVideoClip clip:selectedClips ) {
			files.addAll(clip.getVideoFiles());
		}
		// Each child contributes only its own clips' files, because the recursive call passes
		// false.
		if (includeChildIncidents && PssOptionalFeature.hasNestedIncident()) {
			// on the application for nested incidents there must not be nested nested incidents (only one level for child incidents)
			childIncidents.forEach(ci -> files.addAll(ci.getAllVideoFiles(false)));
		}
		return new ArrayList<>(files);
	}

	@Transient
	public String getLogReference() {
		// A child shows the signature of the incident it was copied from.
		if (isChildIncident()) {
			return StringUtil.defaultIfEmpty(copyOfSignature,"no signature");
		}
		return StringUtil.defaultIfEmpty(signature,"no signature");
	}

	public void reinstate() {
		// even if they don't want deletion fields in their incident lists, un-deleting requires them to set these.
		setDeletionTimeStamp(null);
		// The deletion-field values are removed so they must be filled in again on a later
		// deletion.
		for (CustomField deletionField:getDeletionProperties().keySet()) {
			getProperties().remove(deletionField);
		}
		for (Incident child:this.childIncidents) {
			child.setDeletionTimeStamp(null);
		}
	}

	// Builds an unsaved copy with a null signature, so a signature and a basestation must be
	// assigned before it is saved. Redaction links among the original clips are translated onto
	// the copied clips.
	public Pair<Incident, List<CalipsaRedactionLogic.ClipToRenderMapping>> copyToEdit(PssUserOrGroup owner,
																List<CalipsaRedactionLogic.ClipToRenderMapping> existingRedactions) {
		// if a clip has one in list as original, means it has been rendered or composed
		var redactedOriginal = new HashMap<IncidentVideoClip,Long>(); // original is key, value is redaction project ID
		var renderedRedaction = new HashMap<Long, IncidentVideoClip>(); // redaction project ID is key, value is rendered clip
		var projectToComposed = new HashMap<Long, IncidentVideoClip>();  // redaction project ID is key, value is composed clip
		var redactionToRender = new HashMap<Long, Long>();// redaction project ID is key, value is render ID
		// Maps each redaction project id to its render id, for use in formClipToRenderMappings.
		existingRedactions.forEach(mapping -> redactionToRender.put(mapping.redactionProjectId(),mapping.redactionRenderId()));
		var copy = new Incident(null, owner, location);
		copy.deletionTimeStamp = deletionTimeStamp;
		for (IncidentVideoClip clip : getClips()) {
			// Each stored clip is checked for the roles of original, composed or rendered clip by
			// id. If several mappings match a role, only the first is used.
			Optional<CalipsaRedactionLogic.ClipToRenderMapping> isRenderedByAnother =
					existingRedactions.stream().filter(redaction->redaction.original().getId()
							.equals(clip.getId())).findFirst();
			Optional<CalipsaRedactionLogic.ClipToRenderMapping> isAComposedClip =
					existingRedactions.stream().filter(redaction->redaction.composed().getId()
							.equals(clip.getId())).findFirst();
			Optional<CalipsaRedactionLogic.ClipToRenderMapping> rendersAnotherClip =
					existingRedactions.stream().filter(redaction->redaction.rendered().getId()
							.equals(clip.getId())).findFirst();
			// Each clip is rebuilt from its fields with copied dates and a new video-file list.
			// The VideoFile objects themselves are shared, and the new clip has no id.
			IncidentVideoClip newClip = new IncidentVideoClip(clip.getDevice(),
					DateUtil.copy(clip.getStartTimeStamp()), DateUtil.copy(clip.getEndTimeStamp()),
					clip.getNotes(), clip.getAnnotationConfig(), clip.getBookmarkConfig(),
					DateUtil.copy(clip.getCreationTimeStamp()), DateUtil.copy(clip.getEditTimeStamp()),
					new ArrayList<>(clip.getVideoFiles()),
					clip.getAudioStreamIndex(), clip.getVideoStreamIndex(), clip.getExportStatus());
			copy.clips.add(newClip);
			isRenderedByAnother.ifPresent(clipToRenderMapping -> redactedOriginal.put(newClip, clipToRenderMapping.redactionProjectId()));
			rendersAnotherClip.ifPresent(clipToRenderMapping -> renderedRedaction.put(clipToRenderMapping.redactionProjectId(), newClip));
			isAComposedClip.ifPresent(clipToRenderMapping -> projectToComposed.put(clipToRenderMapping.redactionProjectId(), newClip));
		}
		// Property values are copied through the Variant copy constructor. Attachments, shares and
		// children are not copied.
		if (Objects.nonNull(getProperties())) {
			for (Map.Entry<CustomField, Variant> e : getProperties().entrySet()) {
				copy.properties.put(e.getKey(), new Variant(e.getValue()));
			}
		}
		copy.compositeVideoConfig = this.compositeVideoConfig;
		copyOverBaseStationAndSignature(copy);
		return Pair.of(copy,
				formClipToRenderMappings(redactedOriginal, projectToComposed, renderedRedaction, redactionToRender));
	}

	private void copyOverBaseStationAndSignature(Incident copy) {
		// A top-level incident records itself as the source. A child forwards its own copy-of
		// pair, so the copy points at the same original.
		if (parentIncident == null) {
			copy.copyOfBasestation = basestation;
			copy.copyOfSignature = signature;
		} else {
			copy.copyOfBasestation = copyOfBasestation;
			copy.copyOfSignature = copyOfSignature;
		}
	}

	private List<CalipsaRedactionLogic.ClipToRenderMapping> formClipToRenderMappings(HashMap<IncidentVideoClip, Long> redactedOriginal,
														  HashMap<Long, IncidentVideoClip> redactionProjectToComposed,
														  HashMap<Long, IncidentVideoClip> renderedRedaction,
														  HashMap<Long, Long> redactionToRender) {
		// Example: a mapping with project 7, original clip 10, composed clip 11, rendered clip 12
		// and render 3 yields (7, copy of 10, copy of 11, 3, copy of 12). If clip 12 is not in
		// this incident, project 7 is dropped. A missing composed clip gives null.
		return redactedOriginal.keySet().stream()
				.filter(original -> renderedRedaction.containsKey(redactedOriginal.get(original)))
				.map(original -> {
					Long projectId = redactedOriginal.get(original);
					Long renderID = redactionToRender.get(projectId);
					IncidentVideoClip composedClip = redactionProjectToComposed.get(projectId);
					IncidentVideoClip redactedClip = renderedRedaction.get(projectId);
					return new CalipsaRedactionLogic.ClipToRenderMapping(projectId, original, composedClip, renderID, redactedClip);
                }).toList();
    }

	@Transient
	public void filterExcessVideoFiles(boolean onlyFilterNewClips) {
		for (IncidentVideoClip clip:getClips()) {
			// With onlyFilterNewClips set, only clips for which isTransient() is true are
			// filtered.
			if (!onlyFilterNewClips || clip.isTransient()) {
				clip.filterExcessVideoFiles();
			}
		}
	}

	@Transient
	public static List<Long> getIds(List<Incident> incidents) {
		// Ids keep the input order, and unsaved incidents contribute null.
		List<Long> ids=new ArrayList<>(incidents.size());
		for (Incident i:incidents) {
			ids.add(i.getId());
		}
		return ids;
	}

	/**
	 * Note: you must merge the attached files before calling.
	 */
	@Transient
	public IncidentAttachment findAttachment(long id) {
		for (IncidentAttachment af:this.attachments) {
			// Entries without a file or file id are skipped before the Long id is unboxed for
			// comparison.
			if (af.getAttachedFile()!=null && af.getAttachedFile().getId()!=null && af.getAttachedFile().getId()==id) {
				return af;
			}
		}
		return null;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	public String getCompositeVideoConfig() {
		return compositeVideoConfig;
	}

	public void setCompositeVideoConfig(String compositeVideoConfig) {
		this.compositeVideoConfig = compositeVideoConfig;
	}

	@Transient
	public boolean hasCompositeVideoConfig() {
		return StringUtil.isNotEmpty(this.compositeVideoConfig);
	}

	public IncidentCompositeVideoAdto decodeCompositeVideoConfig() { // has to match server method on dto to decode...
		// Gson's fromJson returns null when the config string is null.
		return MetadataGsonBuilder.createSimpleGson().fromJson(this.compositeVideoConfig, IncidentCompositeVideoAdto.class);
	}

	@Override
	@Transient
	public Variant getDerivedValue(CustomField f) {
		// Computes values for system fields. For example, a clip count of 0 yields "None" and 3
		// yields "3". A USER_DEFINED field or any other unlisted type throws.
		switch (f.getFieldType()) {
		case OWNER:
			return Variant.text(owner == null ? null : owner.toString());
		case SIGNATURE:
			return Variant.text(getDisplaySignature());
		case CREATION_TIME:
			return Variant.timestamp(creationTimeStamp);
		case UPDATE_TIME:
			return Variant.timestamp(editTimeStamp);
		case CLIP_COUNT:
			int clipCount=getClipCount();
			return Variant.text(clipCount == 0 ? "None" : clipCount + "");
		case USER_DEFINED:
			throw new IllegalArgumentException("Should not call getDerivedValue for a non-derived field.");
		default:
			throw new UnsupportedOperationException("Cannot derive value for field type " + f);
		}
	}

	@Override
	@Transient
	public Date getCfDeletionTimeStamp() {
		return deletionTimeStamp;
	}

	@Transient
	public String getDisplaySignature() {
		// Top-level incidents show their own signature, and children show the signature they were
		// copied from.
		return parentIncident==null ? signature : copyOfSignature;
	}

	@Transient
	public boolean isSameChildIncident(Incident i) {
		// Each side uses its effective identity: its own signature and basestation when it has no
		// parent, otherwise its copy-of pair. Both signature and basestation must match.
		return StringUtil.areEqual(parentIncident==null ? signature : copyOfSignature, i.parentIncident==null ? i.signature : i.copyOfSignature)
			&& ObjectUtil.areEqual(parentIncident==null ? basestation : copyOfBasestation, i.parentIncident==null ? i.basestation : i.copyOfBasestation);
	}

	@Transient
	public void filterClips(List<IncidentVideoClip> clipsToKeep) {
		// Clips are kept only if an equal clip is present in clipsToKeep.
		clips.retainAll(clipsToKeep);
	}

	// Called by handleDeletedClip once for each clip removed during a clip merge, before the clip
	// leaves the list.
	public interface ClipDeletionHandler {
		public void handle(IncidentVideoClip clip);
	}
}
