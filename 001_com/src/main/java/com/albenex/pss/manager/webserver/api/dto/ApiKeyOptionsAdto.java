/*
 * Holds two lists of role names, one for API keys and one for general roles.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public class ApiKeyOptionsAdto {
	public List<String> apiKeyRoles;
	public List<String> roles;
}
