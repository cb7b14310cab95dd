/*
 * Answers one authentication request by wrapping the request DTO in proxy servlet request and
 * response objects and running Waffle's Negotiate provider over them. With no Authorization header
 * it returns a keep-alive Unauthorized challenge. A filter pass that yields no identity returns
 * the negotiation headers the provider wrote. An IOException or a guest identity returns an
 * Unauthorized reply that closes the connection. On success the DTO carries the user's FQN and
 * group SIDs and names, and the Windows identity is then disposed.
 */
package com.albenex.pss.authprocess;

import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import waffle.servlet.spi.NegotiateSecurityFilterProvider;
import waffle.servlet.spi.SecurityFilterProvider;
import waffle.servlet.spi.SecurityFilterProviderCollection;
import waffle.util.AuthorizationHeader;
import waffle.windows.auth.IWindowsAccount;
import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.impl.WindowsAuthProviderImpl;

public class AuthProcessHandler {
	private static final Log LOG = Log.makeLog();
	/**
	 * Built once with a single Negotiate provider and reused for every request this handler
	 * serves.
	 */
	private SecurityFilterProviderCollection providers;

	public AuthProcessHandler() {
		IWindowsAuthProvider auth = new WindowsAuthProviderImpl();
		NegotiateSecurityFilterProvider negFilter = new NegotiateSecurityFilterProvider(auth);
		SecurityFilterProvider[] providersArray = { negFilter };
		providers = new SecurityFilterProviderCollection(providersArray);
	}

	/**
	 * Creates fresh proxy request and response objects on each call, so headers from one request
	 * never appear in another's DTO.
	 */
	public AuthProcessResponseDto handleRequest(final AuthProcessRequestDto requestDto) {
		AuthProcessProxyHttpRequest request = new AuthProcessProxyHttpRequest(requestDto);
		AuthorizationHeader authorizationHeader = new AuthorizationHeader(request);
		AuthProcessProxyHttpResponse response = new AuthProcessProxyHttpResponse();
		if (authorizationHeader.isNull()) {
			// No credentials yet - issue the Unauthorized response that makes the client try to authorise.
			return (createPassthroughUnauthorizedResponse(response, false));
		}
		final IWindowsIdentity windowsIdentity;
		try {
			windowsIdentity = providers.doFilter(request, response);
			if (windowsIdentity == null) {
				// The filter has sent the response proxying NTLM authentication.
				return response.dto;
			}
		}
		catch (IOException e) {
			return createPassthroughUnauthorizedResponse(response, true);
		}

		try {
			// Successful login!
			if (windowsIdentity.isGuest()) {
				// Guest logins are rejected.
				LOG.info("rejecting guest login for %s", windowsIdentity.getFqn());
				return createPassthroughUnauthorizedResponse(response, true);
			}
			response.dto.fqn = windowsIdentity.getFqn();
			// The groups list stays null when Waffle reports no groups.
			response.dto.groups = sanitiseWindowsGroups(windowsIdentity.getGroups());
			return response.dto;
		}
		finally {
			// Runs on every exit after an identity exists, including the guest rejection, so the
			// identity is always released.
			windowsIdentity.dispose();
		}
	}

	/**
	 * Sets Connection before calling sendUnauthorized so that both headers land in the same DTO.
	 * True is passed after errors and guest rejection, and false for the first challenge.
	 */
	private AuthProcessResponseDto createPassthroughUnauthorizedResponse(AuthProcessProxyHttpResponse response, boolean closeConnection) {
		response.setHeader("Connection", closeConnection ? "close" : "keep-alive");
		providers.sendUnauthorized(response);
		return response.dto;
	}

	/**
	 * Copies each Waffle account into a plain DTO holding its SID string and name. Returns null
	 * rather than an empty list when Waffle gives no groups.
	 */
	private List<AuthWindowsAccount> sanitiseWindowsGroups(IWindowsAccount[] groups) {
		if (groups == null)
			return (null);
		List<AuthWindowsAccount> userGroups = new ArrayList<>(groups.length);
		for (IWindowsAccount group : groups) {
			AuthWindowsAccount windowsGroup = new AuthWindowsAccount();
			windowsGroup.sid = group.getSidString();
			windowsGroup.name = group.getName();
			userGroups.add(windowsGroup);
		}
		return (userGroups);
	}
}
