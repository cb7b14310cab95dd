package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.webserver.api.dto.FileSpaceAdto;

public class FileSpaceAllowedActions {
	
	private FileSpace fs;
	private FileSpaceAdto.EvacuationState evacState;
	private boolean isEmpty;
	private boolean isLastInCategory;
	
	public FileSpaceAllowedActions(FileSpaceAdto.EvacuationState evacState, boolean isEmpty, FileSpace fs, boolean isLastInCategory) {
		this.evacState = evacState;
		this.isEmpty = isEmpty;
		this.fs = fs;
		this.isLastInCategory = isLastInCategory;
	}
	
	public boolean canDelete() {
		// Unmanaged filespaces can always be deleted, even if they are the last in their category.
		if (fs.getCategory().isUnmanaged()) {
			return true;
		}
		
		// The last filespace in a category must stay so new objects of that category still have
		// somewhere to go.
		if (isLastInCategory) {
			return false;
		}
		
		if (fs.isEvacuate()) {
			// Evacuated filespaces can be deleted unless evacuation is still running.
			return evacState != FileSpaceAdto.EvacuationState.RUNNING;
		}

		// Make sure the filespace is read only and then allow it to be deleted if it is empty only.
		if (fs.isActive()) {
			if (!fs.isReadOnly()) {
				return false;
			}
			if (isEmpty) {
				return true;
			}
			else {
				return false;
			}
		}
		
		// An inactive, non-evacuating filespace may be deleted whatever its contents.
		return true;
	}
	
	public boolean canEdit() {
		return (evacState != FileSpaceAdto.EvacuationState.DELETING);
	}
	
	public boolean canViewEvacuationReport() {
		return fs.isEvacuate();
	}
	
	public String asString() {
		// Flags are d (delete), e (edit) and r (evacuation report), in that order.
		StringBuffer sb = new StringBuffer(14);
		if (canDelete()) { sb.append("d"); }
		if (canEdit()) { sb.append("e"); }
		if (canViewEvacuationReport()) { sb.append("r"); }
		
		return sb.toString();
	}
}
