/*
 * Extends the user name view with a unique user id, building it from a PssUserOrGroup.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

public class CompanionAppUserNameAdto extends UserNameAdto {

	private static final long serialVersionUID = 4682985865644275262L;

	public String uniqueUserId;

	public CompanionAppUserNameAdto(PssUserOrGroup user, String uniqueUserId) {
		super(
			user.getId(),
			user.getType(),
			user.getUsername(),
			user.getDisplayName(),
			user.isDeleted()
		);
		this.uniqueUserId = uniqueUserId;
	}

	/**
	 * Null-safe factory: a null user yields null instead of failing in the constructor, which
	 * reads user getters without a check.
	 */
	public static CompanionAppUserNameAdto convert(PssUserOrGroup pssUser, String uniqueUserId) {
		if (pssUser == null) {
			return null;
		}
		return new CompanionAppUserNameAdto(pssUser, uniqueUserId);
	}

}
