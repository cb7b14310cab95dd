/*
 * Accumulates what changed in one incident edit. It keeps bitmasks of actions per clip and per
 * child incident, the latest audit action per attachment, and readable descriptions. Every add
 * method sets the updated flag, while setCommitted separately records that a commit happened.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class IncidentChanges {
	
	/**
	 * Clip flags are distinct bits, so one clip can carry several. CLIP_EDITED groups the five
	 * edit kinds and leaves out added, deleted and cloned.
	 */
	public static final int CLIP_ADDED = 1;
	public static final int CLIP_DELETED = 1 << 1;
	public static final int CLIP_CLONED = 1 << 2;
	public static final int CLIP_EDITED_BOUNDS = 1 << 3;
	public static final int CLIP_EDITED_NOTES = 1 << 4;
	public static final int CLIP_EDITED_BOOKMARKS = 1 << 5;
	public static final int CLIP_EDITED_REDACTION = 1 << 6;
	public static final int CLIP_SELECTED_STREAM = 1 << 7;
	public static final int CLIP_EDITED = CLIP_SELECTED_STREAM | CLIP_EDITED_REDACTION | CLIP_EDITED_BOUNDS | CLIP_EDITED_NOTES | CLIP_EDITED_BOOKMARKS;
	
	/**
	 * Child flags reuse the same small values as the clip flags, so the two kinds of mask must not
	 * be mixed.
	 */
	public static final int CHILD_ADDED = 1;
	public static final int CHILD_DELETED = 1 << 1;
	public static final int CHILD_UPDATED = 1 << 2;
	
	private boolean updated;
	
	/**
	 * Insertion-ordered, so clips come back in the order they were first recorded.
	 */
	private LinkedHashMap<IncidentVideoClip, Integer> modifiedClips = new LinkedHashMap<>();
	private HashMap<IncidentAttachment, AuditEntry.EventType> attachmentActions = new HashMap<>();
	private HashMap<Incident, Integer> childIncidentActions = new HashMap<>();
	
	private List<String> changes = new ArrayList<> ();
	
	private boolean committed = false;
	
	public Map<IncidentVideoClip, Integer> getModifiedClips() {
		return modifiedClips;
	}
	
	public Map<Incident, Integer> getModifiedChildren() {
		return childIncidentActions;
	}
	
	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated() {
		updated = true;
	}

	/**
	 * Repeated calls OR the new flags in: CLIP_ADDED (1) followed by CLIP_EDITED_NOTES (16) leaves
	 * 17 for that clip.
	 */
	public void addClip(IncidentVideoClip clip, int modifications) {
		updated = true;
		if (!modifiedClips.containsKey(clip)) {
			modifiedClips.put(clip, modifications);
		} else {
			int change = modifiedClips.get(clip);
			change |= modifications;
			modifiedClips.put(clip, change);
		}
	}
	
	/**
	 * Keeps only the latest action per attachment, so an earlier one is overwritten.
	 */
	public void add(IncidentAttachment attachment, AuditEntry.EventType action) {
		updated = true; 
		attachmentActions.put(attachment, action);
	}
	
	public void add(String description) {
		updated = true; 
		changes.add(description);
	}
	
	public void addChildIncident(Incident child, int modifications) {
		updated = true;
		if (!childIncidentActions.containsKey(child)) {
			childIncidentActions.put(child, modifications);
		} else {
			int change = childIncidentActions.get(child);
			change |= modifications;
			childIncidentActions.put(child, change);
		}
	}
		
	/**
	 * Only the description list counts here. Once committed, one entry is taken to be the commit
	 * itself, so a single description then yields false.
	 */
	public boolean hasChangesOtherThanCommit() {
		return changes.size() > (committed ? 1 : 0);
	}
	
	@Override
	public String toString() {
		return StringUtil.join(changes, ", ");
	}
	
	/**
	 * Given the title "Name", produces e.g. "Name[old]->[new]", with each value rendered by
	 * StringUtil.toString.
	 */
	public static String formatChange(String title, Object oldValue, Object newValue) {
		return (new String(title + "[" + StringUtil.toString(oldValue) + "]->[" + StringUtil.toString(newValue) + "]"));
	}

	public static String formatCustomField(CustomField field, Variant oldVariant, Variant newVariant) {
		return formatChange(field.getDisplayName(),
				CustomFields.toString(field, oldVariant),
				CustomFields.toString(field, newVariant)
		);
	}
	
	public void setCommitted() {
		this.committed = true;
	}
	
	public boolean wasCommitted() {
		return this.committed;
	}

	public HashMap<IncidentAttachment, AuditEntry.EventType> getAttachmentActions() {
		return attachmentActions;
	}
	
	/**
	 * Keeps clips whose mask has CLIP_ADDED or CLIP_EDITED_BOUNDS. Masks 17 and 8 pass, but 16
	 * (notes only) does not.
	 */
	public Collection<IncidentVideoClip> getAddedAndUpdatedClips() {
		return modifiedClips.entrySet().stream()
				.filter(e -> (e.getValue() & (CLIP_ADDED | CLIP_EDITED_BOUNDS)) != 0)
				.map(e -> e.getKey())
				.collect(Collectors.toList());
	}	
}
