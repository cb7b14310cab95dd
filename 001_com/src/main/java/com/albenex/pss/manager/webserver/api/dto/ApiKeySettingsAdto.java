/*
 * Settings view for API key bearer authentication. Each scope's list of role ids is turned into
 * role summaries by looking them up in a map of roles the caller provides.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ApiKeySettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.users.PssRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApiKeySettingsAdto extends BaseSettingsAdto {

	public boolean bearerAuthenticationEnabled;
	public String tokenIntrospectionEndpoint;
	public List<ApiKeyScopeMappingAdto> scopeMappings;
	
	/**
	 * One scope together with the roles its ids resolved to.
	 */
	public static class ApiKeyScopeMappingAdto {
		public String scope;
		public List<PssRoleSummaryAdto> roles;
		
		protected ApiKeyScopeMappingAdto() {
		}
		
		public ApiKeyScopeMappingAdto(String scope, List<Long> mapping, Map<Long, PssRole> roles) {
			this.scope = scope;
			this.roles = roleIdsToRoles(mapping, roles);
		}
	}
	
	protected ApiKeySettingsAdto() {
	}
	
	public ApiKeySettingsAdto(Settings settings, boolean readOnly, ApiKeySettings apiKeySettings, Map<Long, PssRole> roles) {
		super(settings, readOnly);
		// A missing settings object is replaced with a new ApiKeySettings, so the fields take that
		// object's defaults instead of failing.
		if(apiKeySettings == null) {
			apiKeySettings = new ApiKeySettings();
		}
		this.bearerAuthenticationEnabled = apiKeySettings.bearerAuthenticationEnabled;
		this.tokenIntrospectionEndpoint = apiKeySettings.tokenIntrospectionEndpoint;
		// When the source has no mappings, scopeMappings stays null rather than empty. Otherwise
		// there is one entry per scope, in the map's iteration order.
		if(apiKeySettings.scopeMappings != null) {
			this.scopeMappings = new ArrayList<>();
			apiKeySettings.scopeMappings.forEach((scope, mapping) -> {
				this.scopeMappings.add(new ApiKeyScopeMappingAdto(scope, mapping, roles));
			});
		}
	}
	
	/**
	 * Never returns null. Ids with no matching role are dropped, so ids [1, 5] with only role 1
	 * known give one summary.
	 */
	private static List<PssRoleSummaryAdto> roleIdsToRoles(List<Long> roleIds, Map<Long, PssRole> roles) {
		ArrayList<PssRoleSummaryAdto> result = new ArrayList<>();
		if(roleIds != null) {
			roleIds.forEach(roleId -> {
				PssRole role = roles.get(roleId);
				if(role != null) {
					result.add(new PssRoleSummaryAdto(role));
				}
			});
		}
		return result;
	}
}
