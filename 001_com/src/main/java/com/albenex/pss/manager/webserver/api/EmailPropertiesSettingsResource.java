/*
 * Serves the email notification settings: reading them, saving them, and sending a test mail with
 * values that have not been saved. Save and test both pass the submitted DTO through validate and
 * then createEmailProperties. createEmailProperties merges the DTO over the stored properties and
 * decides whether the password is kept, cleared or encrypted. The GET hands out the "-(noChange)-"
 * marker, which createEmailProperties reads as "keep the stored password". Saving runs inside
 * SettingsResource.updateSettings and then rereads the result through getEmailProperties.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.dto.EmailPropertiesAdto;
import com.albenex.pss.manager.webserver.api.dto.TestResponseAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

@PssPermissionRequired(PssPermission.EMAIL_PROPERTIES_VIEW)
public class EmailPropertiesSettingsResource extends PssSubResource {
	private static final Log LOG = Log.makeLog();
	public EmailPropertiesSettingsResource(final PssResourceContext resourceContext) {
		super(resourceContext);
	}
	
	@GET
	public EmailPropertiesAdto getEmailProperties() {
		// Viewing needs only the class-level VIEW permission; a caller without EDIT gets the DTO
		// flagged read-only.
		final boolean readOnly = !hasPermission(PssPermission.EMAIL_PROPERTIES_EDIT);
		return SettingsResource.withLocked(this, s -> new EmailPropertiesAdto(s, readOnly, "-(noChange)-"));
	}
	
	@PUT
	@PssPermissionRequired(PssPermission.EMAIL_PROPERTIES_EDIT)
	public EmailPropertiesAdto saveEmailProperties(final EmailPropertiesAdto adto) {
		validate(adto, false);
		
		// The lambda cannot throw the checked encryption exceptions, so they are mapped to a web
		// error with the "errorFailedToEncryptPassword" key.
		SettingsResource.updateSettings(this, adto, settings -> {
			try {
				settings.setEmailProperties(createEmailProperties(adto, settings));
			} catch (final ScrambleKeyMissingException | EncryptionFailureException e) {
				throw new PssWebApplicationException("errorFailedToEncryptPassword");
			}
		});
		
		// Rereading returns the masked form instead of the encrypted password that was just
		// stored.
		return getEmailProperties();
	}

	private EmailProperties createEmailProperties(final EmailPropertiesAdto adto, final Settings settings) throws ScrambleKeyMissingException, EncryptionFailureException {
		final EmailProperties emailProperties = EmailProperties.of(adto, settings.getEmailProperties());
		
		// Three cases keep the stored, already encrypted password: the client sent the marker back
		// unchanged, the merged value still holds it, or SMTP auth is off. So turning auth off
		// keeps the old password rather than erasing it. An empty string with auth on clears the
		// password, and any other text is encrypted.
		if (StringUtil.areEqual(adto.emailPassword, "-(noChange)-") || StringUtil.areEqual(emailProperties.emailPassword, "-(noChange)-") || !adto.smtpAuth) {
			emailProperties.emailPassword = settings.getEmailProperties().emailPassword;
		} else if (StringUtil.isEmpty(adto.emailPassword)) {
			emailProperties.emailPassword = "";
		} else {
			emailProperties.emailPassword = getLogic().certificateLogic().getEncryptor().encrypt(emailProperties.emailPassword);
		}
		
		return emailProperties;
	}
	
	@POST
	@Path("/test")
	@PssPermissionRequired(PssPermission.EMAIL_PROPERTIES_EDIT)
	public TestResponseAdto testEmailProperties(final EmailPropertiesAdto adto) {
		validate(adto, true);
		try {
			// Builds from the current settings without the settings lock, and nothing is saved.
			final EmailProperties emailProperties = createEmailProperties(adto, getLogic().getSettings().get());
			getLogic().notificationLogic().testEmailProperties(emailProperties, adto.emailTo);
		} catch (final ScrambleKeyMissingException e) {
			return new TestResponseAdto(false, getClientBundle().getString(UiBundle.Key.EmailPropertiesCryptoMissingError));
		} catch (final NullPointerException e) {
			LOG.error(e, "NPE during email properties test");
			return new TestResponseAdto(false, "Internal error");
		} catch (final Exception e) {
			return new TestResponseAdto(false, e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
		}
		
		return new TestResponseAdto(true, "");
	}
	
	public void validate(final EmailPropertiesAdto adto, final boolean isTest) {
		// The checks apply only when notifications are enabled. Because && binds tighter than ||,
		// emailTo is required only for tests.
		if (adto.enableNotifications && 
				(StringUtil.isEmpty(adto.emailFrom) || StringUtil.isEmpty(adto.smtpHost) || adto.smtpPort == null || isTest && StringUtil.isEmpty(adto.emailTo))) {
			throw new PssWebApplicationException("errorMissingEmailProperties");
		}
	}
}
