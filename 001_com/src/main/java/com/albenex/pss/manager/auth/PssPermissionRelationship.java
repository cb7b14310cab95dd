package com.albenex.pss.manager.auth;

import com.albenex.pss.util.StringUtil;

/**
 * The objects a PssPermission's action applies to: a page viewed or edited, the user's own,
 * shared, supervised or any objects, the user's own devices, new, existing or cloned clips.
 */
public enum PssPermissionRelationship {

	/**
	 * Renaming a constant changes the id the web client receives, because getId is built from the
	 * name.
	 */
	VIEW, EDIT, OWNED, USER, SHARED, SUPERVISED, ANY, NEW, EXISTING, CLONED;

	/**
	 * The name sent to the web client: the constant's name in camelCase.
	 */
	public String getId() {
		return StringUtil.toCamelCase(name());
	}
}
