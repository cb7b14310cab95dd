/*
 * Copies a temporary access URL entity into a transfer object, together with a URL the caller has
 * already built. The stored password is hidden behind a placeholder.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.TemporaryAccessUrl;

import java.util.Date;

public class AccessUrlAdto {
	
	public TemporaryAccessUrl.AccessUrlType type;
	public Long id;
	public String recipientEmail;
	public String url;
	public Date expiryDate;
	public String title;
	public String text;
	public String password;

	protected AccessUrlAdto() {}
	
	public AccessUrlAdto(TemporaryAccessUrl entity, String url) {
		this.type = entity.getType();
		this.id = entity.getId();
		this.recipientEmail = entity.getRecipientEmail();
		this.url = url;
		this.expiryDate = entity.getExpiryDate();
		this.title = entity.getTitle();
		this.text = entity.getText();
		// The entity's password is never read here. A protected URL gets the "-(noChange)-"
		// marker, and an unprotected one gets null.
		this.password = entity.isPasswordProtected() ? "-(noChange)-" : null;
	}
}
