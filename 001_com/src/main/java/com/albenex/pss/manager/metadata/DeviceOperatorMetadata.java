/*
 * Carries a device operator's username and display name, with three comparisons of differing
 * strictness. equals and hashCode use both fields, isSameAs uses only the name, and isEquivalentTo
 * matches a PssUserOrGroup by the values PssUserOrGroup.getLowerUserName gives for that user and
 * for this name.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.media.Schema;

public class DeviceOperatorMetadata extends ReferenceableMetadata {

	@Schema(description = "Username of the device operator")
	private String name;
	@Schema(description = "Display name of the device operator")
	private String displayName;
	
	protected DeviceOperatorMetadata() {
	}

	/**
	 * operator is dereferenced at once, so it must be non-null.
	 */
	public DeviceOperatorMetadata(PssUserOrGroup operator) {
		this.name = operator.getUsername();
		this.displayName = operator.getDisplayName();
	}

	public DeviceOperatorMetadata(String name, String displayName) {
		this.name        = name;
		this.displayName = displayName;
	}

	public String getName()        										 	{ return name; }
	public String getDisplayName() 										 	{ return displayName; }

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof DeviceOperatorMetadata)) return false;
		DeviceOperatorMetadata other = (DeviceOperatorMetadata)obj;
		return ObjectUtil.areEqual(this.name,        other.name)        &&
				ObjectUtil.areEqual(this.displayName, other.displayName);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, so equal objects get equal hash codes.
		return ObjectUtil.hashCode(name, displayName);
	}

	/**
	 * Compares the getLowerUserName result for the user with the one for this name rather than the
	 * raw strings.
	 */
	public boolean isEquivalentTo(PssUserOrGroup user) {
		return StringUtil.areEqual(PssUserOrGroup.getLowerUserName(user), PssUserOrGroup.getLowerUserName(name));
	}
	
	@Override
	public String toString() {
		return "{name=" + name + ", displayName=" + displayName + "}";
	}

	/**
	 * Only the name counts here: two operators with the same name but different display names are
	 * the same, although equals calls them different.
	 */
	public boolean isSameAs(DeviceOperatorMetadata other) {
		return other != null &&
				StringUtil.areEqual(name,        other.name);
	}

}
