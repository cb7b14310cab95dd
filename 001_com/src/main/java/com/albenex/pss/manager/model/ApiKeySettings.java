package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * How API clients may log in with an OAuth bearer token instead of an API key: the token
 * introspection endpoint that checks the token, and for each token scope the ids of the roles it
 * grants. Stored in the settings as JSON ("{}" when never set).
 */
public class ApiKeySettings implements Serializable {

	private static final long serialVersionUID = 1L;

	public boolean bearerAuthenticationEnabled;
	public String tokenIntrospectionEndpoint;
	/**
	 * Token scope to the ids of the roles it grants.
	 */
	public Map<String, List<Long>> scopeMappings;

	/**
	 * Lets Hibernate store the whole settings object as one JSON value.
	 */
	public static class ApiKeySettingsUserType extends JsonUserType<ApiKeySettings> {
		public ApiKeySettingsUserType() {
			super(ApiKeySettings.class);
		}
	}

	/**
	 * Compares all three fields by value. A field added later must join both equals and hashCode,
	 * or settings differing only in it compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ApiKeySettings other = (ApiKeySettings) o;
		return bearerAuthenticationEnabled == other.bearerAuthenticationEnabled
				&& Objects.equals(tokenIntrospectionEndpoint, other.tokenIntrospectionEndpoint)
				&& Objects.equals(scopeMappings, other.scopeMappings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(bearerAuthenticationEnabled, tokenIntrospectionEndpoint, scopeMappings);
	}
}
