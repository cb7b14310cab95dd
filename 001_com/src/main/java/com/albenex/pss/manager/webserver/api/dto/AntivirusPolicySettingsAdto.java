/*
 * Settings view for antivirus scanning. It copies the scan policy held in the given Settings and
 * adds a default API URL and connection state supplied by the caller.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.importer.opswat.AntivirusScanMode;
import com.albenex.pss.importer.opswat.OpswatScanner;
import com.albenex.pss.manager.model.AntivirusPolicySettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.util.StringUtil;

public class AntivirusPolicySettingsAdto extends BaseSettingsAdto {

	public boolean opswatEnabled;
	public String opswatApiUrl;
	public String opswatApiKey;
	public Long opswatScanMaxSize;
	public AntivirusScanMode opswatScanModeMedia;
	public AntivirusScanMode opswatScanModeNonMedia;

	public String opswatDefaultApiUrl;
	public OpswatScanner.OpswatConnectionStateInfo opswatConnectionState;

	public AntivirusPolicySettingsAdto(Settings settings, boolean readOnly, String opswatDefaultApiUrl, OpswatScanner.OpswatConnectionStateInfo connectionState) {
		super(settings, readOnly);
		// The policy comes from the settings object itself, not from a separate argument, so that
		// object must hold antivirus settings.
		AntivirusPolicySettings antivirusPolicySettings = settings.getAntivirusPolicySettings();
		this.opswatEnabled = antivirusPolicySettings.opswatEnabled;
		this.opswatApiUrl = antivirusPolicySettings.opswatApiUrl;
		// Unlike the other settings views, an absent key becomes an empty string rather than null,
		// and a present key becomes the "-(noChange)-" marker.
		this.opswatApiKey = StringUtil.isEmpty(antivirusPolicySettings.opswatApiKey)? "" : "-(noChange)-";
		this.opswatScanMaxSize = antivirusPolicySettings.opswatScanMaxSize;
		this.opswatScanModeMedia = antivirusPolicySettings.opswatScanModeMedia;
		this.opswatScanModeNonMedia = antivirusPolicySettings.opswatScanModeNonMedia;
		// These two values do not come from the stored settings; the caller passes them in, for
		// example from the scanner.
		this.opswatDefaultApiUrl = opswatDefaultApiUrl;
		this.opswatConnectionState = connectionState;
	}
}
