/*
 * Applies a settings change for one request under the settings lock, with an optimistic version
 * check. update first rejects a missing body or version. It then locks, compares versions, runs
 * the caller's updater on the new copy and passes the lock to SettingsLogic with this request's
 * AuditSession. A failed validation report becomes a 400 response. Because the bean is
 * request-scoped, each request gets its own instance and audit session.
 */
package com.albenex.pss.manager.webserver.api.settings;

import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.SettingsValidator;
import com.albenex.pss.manager.webserver.api.PssWebApplicationException;
import com.albenex.pss.manager.webserver.api.dto.BaseSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

@Component
@RequestScope
public class SettingsUpdaterImpl implements SettingsUpdater {
	
	private final SettingsController settingsController;
	private final SettingsLogic settingsLogic;
	private final AuditSession auditSession;

	public SettingsUpdaterImpl(final SettingsController settingsController, final SettingsLogic settingsLogic, final AuditSession auditSession) {
		this.settingsController = settingsController;
		this.settingsLogic = settingsLogic;
		this.auditSession = auditSession;
	}
	
	@Override
	public void update(final BaseSettingsAdto baseSettings, final Consumer<Settings> customUpdater) {
		if (baseSettings == null) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
						.entity("Settings data not sent")
						.build());
		}
			
		// A version of 0 is treated as "not sent", since it is the default value of the numeric
		// field.
		if (baseSettings.settingsVersion == 0) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
					.entity("Settings version not sent")
					.build());
		}
		
		// The try-with-resources block releases the lock on every exit, including the exceptions
		// thrown below.
		try (final SettingsController.SettingsUpdateLock lockedSettings = settingsController.lockForUpdate()) {
			final Settings settings = lockedSettings.getNew();
			// If the client loaded version 7 but the locked settings are now at 8, the request
			// fails as stale before the updater runs, so nothing is changed.
			if (settings.getVersion() != baseSettings.settingsVersion) {
				throw new PssWebApplicationException(ErrorAdto.Code.OPTIMISTIC_LOCK_VIOLATION, "errorSettingsStale");
			}
			// The updater changes the new copy returned by getNew; the change takes effect only
			// through updateSettings below.
			customUpdater.accept(settings);
			
			// The lock is passed here while still held; validation failures return a report rather
			// than throwing, so the report is checked next.
			final SettingsValidator.SettingsUpdateReport report = settingsLogic.updateSettings(lockedSettings, auditSession);
			if (!report.isOk()) {
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
						.entity("Settings update failed")
						.build());
			}
		}
	}

}
