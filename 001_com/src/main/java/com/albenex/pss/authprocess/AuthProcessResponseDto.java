/*
 * The helper's reply. A null FQN makes the manager reject the login; any headers are copied onto
 * the client response.
 */
package com.albenex.pss.authprocess;

import java.util.List;
import java.util.Map;

public class AuthProcessResponseDto {
	public String fqn;
	public List<AuthWindowsAccount> groups;
	public Map<String, List<String>> responseHeaders;
}
