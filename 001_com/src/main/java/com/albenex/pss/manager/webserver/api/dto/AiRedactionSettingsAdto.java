/*
 * Settings view for AI redaction that copies the redaction settings but shows only whether an API
 * key exists.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.AiRedactionSettings;
import com.albenex.pss.manager.model.Settings;

public class AiRedactionSettingsAdto extends BaseSettingsAdto {

	public boolean aiRedactionEnabled;
	public String tenantId;
	public String apiKey;
	public String projectGroupName;
	public String baseUrlCalipsaService;

	public AiRedactionSettingsAdto(Settings settings, boolean readOnly, AiRedactionSettings aiRedactionSettings) {
		super(settings, readOnly);
		this.aiRedactionEnabled = aiRedactionSettings.aiRedactionEnabled;
		this.tenantId = aiRedactionSettings.tenantId;
		this.projectGroupName = aiRedactionSettings.projectGroupName;
		this.baseUrlCalipsaService = aiRedactionSettings.baseUrlCalipsaService;
		// A stored key is replaced by the "-(noChange)-" marker. With no key, apiKey stays null.
		if(aiRedactionSettings.apiKey != null) {
			this.apiKey = "-(noChange)-";
		}
	}
}
