/*
 * Exposes the stored USB transfer configuration along with a flag for whether export is allowed.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.model.Settings;

public class UsbTransferConfigAdto extends BaseSettingsAdto {
	public boolean enabled;
	public String ecmsUrl;
	public String ecmsInternalUrl;
	public String ecmsConnectionString;
	public boolean canExport;

	public UsbTransferConfigAdto(Settings settings, boolean readOnly, boolean allowedToExport) {
		super(settings, readOnly);
		// Set from the argument before the config check, so it holds even when no USB transfer
		// config is stored.
		this.canExport = allowedToExport;
		
		UsbTransferConfig config = settings.getUsbTransferConfig();
		// With no stored config, enabled stays false and the three URL and connection strings stay
		// null.
		if (config != null) {
			this.enabled = config.enabled;
			this.ecmsUrl = config.ecmsUrl;
			this.ecmsInternalUrl = config.ecmsInternalUrl;
			this.ecmsConnectionString = config.ecmsConnectionString;
		}
	}
}
