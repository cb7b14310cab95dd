/*
 * Answers whether the user behind a UserPermissionProvider may view, import or export
 * configuration, each as a single permission check.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.UserPermissionProvider;

import java.io.Serializable;

public class ImportExportConfigAllowedActions implements Serializable {

	private static final long serialVersionUID = 1198591299150295513L;
	
	UserPermissionProvider visit;

	public ImportExportConfigAllowedActions(UserPermissionProvider visit) {
		this.visit = visit;
	}

	/**
	 * Every check calls PssPermissions.has with the stored provider afresh, so nothing is cached
	 * between calls.
	 */
	private boolean hasPerm(PssPermission perm) {
		return PssPermissions.has(visit, perm);
	}

	public boolean canViewConfigExportItems() {
		return hasPerm(PssPermission.IMPORT_EXPORT_CONFIG_VIEW);
	}

	public boolean canImport() {
		return hasPerm(PssPermission.IMPORT_EXPORT_CONFIG_IMPORT);
	}

	public boolean canExport() {
		return hasPerm(PssPermission.IMPORT_EXPORT_CONFIG_EXPORT);
	}

	/**
	 * Builds a compact code from the three checks in fixed order. All granted gives "vie", import
	 * only gives "i", and none gives an empty string.
	 */
	public String asString() {
		StringBuilder sb = new StringBuilder(3);
		if (canViewConfigExportItems()) {
			sb.append("v");
		}
		if (canImport()) {
			sb.append("i");
		}
		if (canExport()) {
			sb.append("e");
		}
		return sb.toString();
	}

}
