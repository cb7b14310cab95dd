/*
 * Flattens a user or group into plain strings and a state value for templates. A null user becomes
 * a placeholder with empty strings and DISABLED state, so a missing user never leaves these fields
 * null. The display string is captured once from the user's toString.
 */
package com.albenex.pss.manager.export.xmp;

import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup.PssUserState;

public class PssUserTemplateModel {
	private String username;
	private String displayName;
	private PssUserState state = PssUserState.ENABLED;
	private String rfidId;
	/**
	 * Never assigned anywhere else, so isPredefined always returns false.
	 */
	private boolean predefined = false;
	private String displayString;
	private String authenticationId;
	private String userProperty;

	public static PssUserTemplateModel of(PssUserOrGroup user) {
		return new PssUserTemplateModel(user);
	}

	/**
	 * Private, so every instance is created through of(), which passes null straight through to
	 * the placeholder branch.
	 */
	private PssUserTemplateModel(PssUserOrGroup user) {
		this.username 		   = user == null ? ""                            : user.getUsername();
		this.displayName 	   = user == null ? ""                            : user.getDisplayName();
		this.state        	   = user == null ? PssUserState.DISABLED : user.getState();
		this.rfidId 		   = user == null ? ""						  : user.getRfidId();
		this.authenticationId  = user == null ? ""                            : user.getAuthenticationId();
		// Captured at construction and returned by toString, so later changes to the user are not
		// reflected.
		this.displayString 	   = user == null ? ""                            : user.toString();
		this.userProperty	   = user == null ? "" 						  : user.getUserProperty();
	}
	public String getUsername() {
		return username;
	}
	public String getDisplayName() {
		return displayName;
	}
	public PssUserState getState() {
		return state;
	}
	public String getRfidId() {
		return rfidId;
	}
	public boolean isPredefined() {
		return predefined;
	}
	public String getAuthenticationId() {
		return authenticationId;
	}
	public String getUserProperty() {
		return userProperty;
	}
	@Override
	public String toString() {
		return displayString;
	}
}
