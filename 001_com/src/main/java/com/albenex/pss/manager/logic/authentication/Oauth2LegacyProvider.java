/*
 * Fetches a signed-in user's group memberships and profile attributes from Microsoft Graph with a
 * bearer access token, then turns those groups into application roles and a list of supervised
 * users. updateRoleMappings loads default roles and per-group mappings from OAuth2Settings into
 * fields. buildRoles and hasSupervisorGroup read the roleMappings field, so updateRoleMappings is
 * expected to have run first. populateCredentials stores the Graph results on
 * AuthenticateCredentials, and buildSupervisions reads both maps back from there. One Jetty
 * HttpClient is created lazily and shared by every request.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

public class Oauth2LegacyProvider {
	private static final Log LOG = Log.makeLog();
	private final Logic logic;
	private final OAuth2Settings oauthSettings;
	private HttpClient client;
	private List<PssRole> defaultRoles;
	/**
	 * Keyed by Graph group id, matching GroupRole.id in buildRoles and hasSupervisorGroup; it
	 * holds only mappings that have the supervisor flag or at least one role that resolved.
	 */
	private Map<String, MappedRoles> roleMappings;
	/**
	 * Stays null when no extraction regex is configured or it fails to compile; buildSupervisions
	 * then always returns an empty set.
	 */
	private Pattern attributeExtractionPattern;
	
	private static class MappedRoles {
		public boolean supervisor;
		public List<PssRole> roles;
	}
	
	public Oauth2LegacyProvider(Logic logic, OAuth2Settings oauthSettings) {
		this.logic = logic;
		this.oauthSettings = oauthSettings;

		if (logic.getInitSettings().getSsoAttributeExtractionRegex() != null) {
			// A compile failure is logged and swallowed, so construction still succeeds without
			// the pattern.
			try {
				attributeExtractionPattern = Pattern.compile(logic.getInitSettings().getSsoAttributeExtractionRegex());
			} catch (Exception e) {
				LOG.error(e, "Problem processing sso.attr.extract.regex");
			}
		}
	}
	
	/**
	 * The two Graph calls run in order; if the group call throws, no attributes are set and the
	 * exception reaches the caller.
	 */
	public void populateCredentials(AuthenticateCredentials credentials, String accessToken) throws Exception {
		credentials.setGroupRoles(getAzureUserGroupRoles(accessToken));
		credentials.setAttributes(getAzureUserAttributes(accessToken));
	}

	/**
	 * Synchronized so that concurrent first requests create only one client.
	 */
	synchronized void initHttpClient() throws IOException {
		if (client == null) {
			client = HttpUtil.getHttpClient();
		}
	}

	/**
	 * Missing "value" array yields an empty map; entries with a repeated id overwrite earlier
	 * ones; transitiveMemberOf also lists groups the user belongs to through nested groups.
	 */
	private Map<String, GroupRole> getAzureUserGroupRoles(String accessToken) throws Exception {
		try {
			Map<String, GroupRole> groupRoles = new HashMap<>();
			JsonObject dobj = 
					httpApiRequest(accessToken, "https://graph.microsoft.com/v1.0/me/transitiveMemberOf?$top=999&$select=" + logic.getInitSettings().getSsoApiQueryGroupAttributeList());
			
			JsonArray groups = dobj.getAsJsonArray("value");
			if (groups != null) {
				for (JsonElement group : groups) {
					JsonObject obj = group.getAsJsonObject();
					GroupRole groupRole = new GroupRole();
					// getAsJsonPrimitive returns null for an absent member, so an entry without id
					// or displayName throws here; the catch below logs it and rethrows.
					groupRole.id = obj.getAsJsonPrimitive("id").getAsString();
					groupRole.name = obj.getAsJsonPrimitive("displayName").getAsString();
					groupRoles.put(groupRole.id, groupRole);
				}
			}
			return groupRoles;
		} catch (Exception e) {
			// Logs the configured select list for context, then rethrows the original exception
			// unchanged.
			LOG.error(e, "Unable to retrieve azure group info : %s", logic.getInitSettings().getSsoApiQueryGroupAttributeList());
			throw e;
		}			
	}

	Map<String, String> getAzureUserAttributes(String accessToken) throws Exception {
		try {
			Map<String, String> attributes = new HashMap<>();
			JsonObject obj = 
					httpApiRequest(accessToken, "https://graph.microsoft.com/v1.0/me?$select=" + logic.getInitSettings().getSsoApiQueryUserAttributeList());
			populateAttributes(obj, attributes);
			return attributes;
		} catch (Exception e) {
			LOG.error(e, "Unable to retrieve user attributes : %s", logic.getInitSettings().getSsoApiQueryUserAttributeList());
			throw e;
		}			
	}

	/**
	 * Any status other than 200, and any Jetty send failure, becomes an OAuth2LoginException; a
	 * body that is not a JSON object makes getAsJsonObject throw.
	 */
	JsonObject httpApiRequest(String accessToken, String url) throws Exception {
		initHttpClient();
		Request request = newHttpRequest(url).headers(headers -> { 
            headers.add(HttpHeader.AUTHORIZATION.asString(), "Bearer " + accessToken);
            headers.add(HttpHeader.ACCEPT.asString(), "application/json");
		});
		
		try {
			ContentResponse response = request.send();
			if (response.getStatus() != 200) { 
				throw new OAuth2LoginException("OAuth2 server error : " + response.getStatus());
			}
			JsonElement jsonElement = JsonParser.parseString(response.getContentAsString());
			return jsonElement.getAsJsonObject();
		} catch (InterruptedException | TimeoutException | ExecutionException e) {
			if (e instanceof InterruptedException) {
				// Restores the interrupt flag that catching InterruptedException cleared, so
				// callers further up can still see it.
				Thread.currentThread().interrupt();
			}
			throw new OAuth2LoginException("OAuth2 server error", e);
		}
	}
	
	private Request newHttpRequest(String url) throws Exception {
		// The select lists are concatenated unescaped, so a configured list containing a character
		// such as a space makes this constructor throw URISyntaxException.
		URI uri = new URI(url);
		return client.newRequest(uri).method(HttpMethod.GET).followRedirects(true);
	}

	void populateAttributes(JsonObject obj, Map<String, String> attributes) {
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
			if (entry.getKey().startsWith("@")) {
				continue; 
			}
			if (entry.getKey().equals("onPremisesExtensionAttributes")) {
				populateAttributes(entry.getValue().getAsJsonObject(), attributes);
				continue;
			}
			JsonElement value = entry.getValue();
			if (!value.isJsonNull()) {
				// getAsString throws for nested objects or arrays other than the extension block.
				attributes.put(entry.getKey(), entry.getValue().getAsString());
			}
		}
	}

	/**
	 * Rebuilds both fields from scratch on each call; ids that do not resolve to a non-deleted
	 * role are logged and dropped. Synchronized with buildRoles so that it never reads a
	 * half-built mapping.
	 */
	public synchronized void updateRoleMappings() {
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			defaultRoles = new ArrayList<>();
			if (oauthSettings.defaultRoles != null) { 
				for (Long id : oauthSettings.defaultRoles) {
					PssRole group = ctxt.db.pssRoles.getNonDeletedById(id);
					if (group != null) {
						defaultRoles.add(group);
					} else {
						LOG.error("Specified OAuth2 default role '%d' does not exist", id);
					}
				}
			}
			roleMappings = new HashMap<>();
			if (oauthSettings.groupMappings != null) { 
				oauthSettings.groupMappings.forEach((key, value) -> {
					MappedRoles mapped = new MappedRoles();
					mapped.supervisor = value.supervisor;
					mapped.roles = new ArrayList<>();
					for (Long id : value.roles) {
						PssRole role = ctxt.db.pssRoles.getNonDeletedById(id);
						if (role != null) {
							mapped.roles.add(role);
						} else {
							LOG.error("Specified OAuth2 mapped role '%d' does not exist", id);
						}
					}
					// A group with no supervisor flag and no surviving roles would grant nothing,
					// so it is logged and left out of the map.
					if (!mapped.supervisor && mapped.roles.isEmpty()) {
						LOG.error("No roles found for OAuth group %s", key);
					} else {
						roleMappings.put(key, mapped);
					}					
				});
			}
		}
	}
	
	/**
	 * The result is the union of roles flagged to take new users, the default roles and the roles
	 * mapped to each of the user's groups; groups without a mapping add nothing, and the
	 * supervisor flag adds no roles.
	 */
	public synchronized Set<PssRole> buildRoles(Map<String, GroupRole> groupRoles) {
		Set<PssRole> roles = new HashSet<>();
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			List<PssRole> allRoles = ctxt.db.pssRoles.getPssRoles();
			for (PssRole pssRole : allRoles) {
				if (pssRole.isAddNewUsersToThisRole()) {
					roles.add(pssRole);
				}
			}
		}
		if (defaultRoles != null) {
			roles.addAll(defaultRoles);
		}
		for (GroupRole groupRole : groupRoles.values()) {
			MappedRoles mappedRoles = roleMappings.get(groupRole.id);
			if (mappedRoles != null) {
				roles.addAll(mappedRoles.roles);
			}
		}
		return roles;
	}

	/**
	 * Returns users whose names match a pattern built from the user's data attribute, but only for
	 * members of a supervisor-mapped group. The first regex match is substituted as {0}: with
	 * regex \d+, attribute "EMP-1234" and a matching-like setting of "%{0}%", the query is
	 * "%1234%". The TreeSet orders and de-duplicates by natural ordering.
	 */
	public Set<PssUserOrGroup> buildSupervisions(AuthenticateCredentials credentials) {
		Set<PssUserOrGroup> supervisedUsers = new TreeSet<>();
		if (attributeExtractionPattern != null) {
			try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) { 
				if (hasSupervisorGroup(credentials.getGroupRoles())) {
					String attribute = credentials.getAttributes().get(logic.getInitSettings().getSsoDataAttribute());
					if (StringUtil.isNotEmpty(attribute)) {
						Matcher attributeMatcher = attributeExtractionPattern.matcher(attribute);
						if (attributeMatcher.find()) {
							String id = attributeMatcher.group();
							String like = MessageFormat.format(logic.getInitSettings().getSsoOperatorMatchingLike(), id);
							supervisedUsers.addAll(ctxt.db.pssUsersAndGroups.findByNameLike(like, null));
						}			
					}
				}
			}
		}
		return supervisedUsers;
	}
	
	public boolean hasSupervisorGroup(Map<String, GroupRole> groupRoles) {
		for (GroupRole groupRole : groupRoles.values()) {
			MappedRoles mappedRoles = roleMappings.get(groupRole.id);
			// Returns on the first supervisor mapping found; groups without a mapping are skipped.
			if (mappedRoles != null && mappedRoles.supervisor) {
				return true;
			}
		}
		return false;
	}
}
