/*
 * Carries the current and new password; the XML root element is named after the class.
 */
package com.albenex.pss.manager.webserver.api.dto;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ChangePasswordRequestAdto")
public class ChangePasswordRequestAdto {
	
	public String newPassword;
	public String currentPassword;
	
	protected ChangePasswordRequestAdto() {
	}

	/**
	 * Takes the current password first, the reverse of the field order, so callers must watch the
	 * argument order.
	 */
	public ChangePasswordRequestAdto(String currentPassword, String newPassword) {
		this.newPassword = newPassword;
		this.currentPassword = currentPassword;
	}

}
