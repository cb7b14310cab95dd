/*
 * Decides which incident metadata an export includes. Basic items such as created time and
 * location are always in. Extended items are in only when all metadata was requested. A custom
 * field is in when its permission group is among those the init settings give for that choice.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.custom_fields.CustomField;

import java.util.HashSet;

public class IncidentFieldSet {
	private boolean includeBasicMetadata;
	private boolean includeAllMetadata;

	private HashSet<CustomField.FieldPermGroup> permGroups = new HashSet<>();

	public IncidentFieldSet(InitSettings initSettings,boolean includeAllMetadata) {
		// No code here sets this false, so the basic getters always return true.
		this.includeBasicMetadata = true;
		this.includeAllMetadata = includeAllMetadata;
		permGroups.addAll(initSettings.getEvidentExportIncidentFieldPermGroups(includeAllMetadata));
	}

	public boolean containsCreatedTime() {
		return includeBasicMetadata;
	}
	public boolean containsEditedTime() {
		return includeAllMetadata;
	}
	public boolean containsOwner() {
		return includeAllMetadata;
	}
	public boolean containsLocation() {
		return includeBasicMetadata;
	}
	/**
	 * Matches by permission group, so every field sharing an allowed group is included.
	 */
	public boolean containsField(CustomField key) {
		return permGroups.contains(key.getPermissionGroup());
	}


	/**
	 * Based purely on incident export settings
	 */
	
	public boolean containsClipTimes() {
		// Clip times and clip videos are included at both metadata levels.
		return true;
	}
	public boolean containsClipNotes() {
		return includeAllMetadata;
	}
	public boolean containsClipVideos() {
		return true;
	}
	public boolean containsBookmarks() {
		return includeAllMetadata;
	}
	public boolean containsDevice() {
		return includeAllMetadata;
	}
	public boolean containsOperator() {
		return includeAllMetadata;
	}
	public boolean containsCompositeClipInfo() {
		return includeAllMetadata;
	}
	public boolean containsFileName() {
		return includeAllMetadata;
	}

	@Override
	public String toString() {
		return "IncidentFieldSet [includeBasicMetadata=" + includeBasicMetadata + ", includeAllMetadata=" + includeAllMetadata + ", permGroups=" + permGroups + "]";
	}
}
