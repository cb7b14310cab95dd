/*
 * Holds the settings for reaching the CCAware service: an enabled flag, agency and customer ids,
 * authentication and service hosts, and client credentials. Two configs compare field by field,
 * and the nested user type gives Hibernate a concrete JsonUserType bound to this class.
 */
package com.albenex.pss.manager.logic.ccaware.config;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Objects;

public class CCAwareConfig implements Serializable {
	private static final long serialVersionUID = 5604268079318256L;
	
	public boolean enabled;
	public String agencyId;
	public String customerId;
	public String authenticationHost;
	public String serviceHost;
	public String clientId;
	
	@JsonRedact
	public String clientSecret;
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		
		CCAwareConfig that = (CCAwareConfig) o;
		if (enabled != that.enabled) {
			return false;
		}
		
		if (!StringUtil.areEqual(agencyId, that.agencyId)) {
			return false;			
		}

		if (!StringUtil.areEqual(customerId, that.customerId)) {
			return false;			
		}

		if (!StringUtil.areEqual(authenticationHost, that.authenticationHost)) {
			return false;			
		}
		
		if (!StringUtil.areEqual(serviceHost, that.serviceHost)) {
			return false;			
		}

		if (!StringUtil.areEqual(clientId, that.clientId)) {
			return false;			
		}

		return Objects.equals(clientSecret, that.clientSecret);
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares.
		return Objects.hash(enabled, agencyId, customerId, authenticationHost, serviceHost, clientId, clientSecret);
	}

	/**
	 * A null config counts as disabled, so callers need no separate null test.
	 */
	public static boolean isEnabled(CCAwareConfig config) {
		return config != null && config.enabled;
	}
	
	/**
	 * Fixes the JsonUserType type argument and passes the class object to its constructor, giving
	 * a concrete subclass with a no-argument constructor.
	 */
	public static class CCAwareConfigUserType extends JsonUserType<CCAwareConfig> {
		public CCAwareConfigUserType() {
			super(CCAwareConfig.class);
		}
	}
}
