/*
 * Contract for applying a caller's change to the stored settings, guarded by the client's settings
 * version.
 */
package com.albenex.pss.manager.webserver.api.settings;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.dto.BaseSettingsAdto;

import java.util.function.Consumer;

public interface SettingsUpdater {
	
	public void update(final BaseSettingsAdto baseSettingsAdto, final Consumer<Settings> customUpdater);
}
