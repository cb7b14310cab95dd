package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.onvif.nvt.Onvif;
import com.albenex.pss.onvif.nvt.OnvifEncoderProfile;
import com.albenex.pss.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.apache.cxf.security.SecurityContext;
import org.apache.wss4j.common.ext.WSPasswordCallback;

public class OnvifAuthenticator {

	private final Logic logic;

	class PssOnvifUser {
		String pssOnvifAuth;
		boolean hasViewPermission;
		OnvifUserPermissionProvider permissionProvider;

		public PssOnvifUser(String pssOnvifAuth, OnvifUserPermissionProvider permissionProvider) {
			this.pssOnvifAuth = pssOnvifAuth;
			this.permissionProvider = permissionProvider;
			if (permissionProvider != null) {
				this.hasViewPermission = logic.havePermission(permissionProvider.getSubject(), PssPermission.RECORDER_VIEW_RTSP_OWNED);
			}
		}
	}

	// cache of PSS user ONVIF authentications.
	private final Map<String,PssOnvifUser> pssOnvifAuthUsers = new HashMap<String,PssOnvifUser>();

	private Settings.RtspAuthMode authMode;
	private boolean pssUserAuthenticatesProfiles;
	private String username;
	private String password;
	private boolean canAuthorizeAsUser;

	/**
	 * Also the name this class gives for a missing server user, so it is refused below to stop
	 * anyone logging in under it.
	 */
	private static final String DEFAULT_USER = "1e1898f4"; // user name reported when no server user is configured

	public OnvifAuthenticator(Logic logic) {
		this.logic = logic;

		updateAuthSettings();
	}

	public void update(Map<Long, ConfigChangeInfo.UserChangeInfo> updatedUsers) {
		synchronized (pssOnvifAuthUsers) {
			updatedUsers.values().forEach(uci -> pssOnvifAuthUsers.remove(PssUserOrGroup.getLowerUserName(uci.ug)));
		}
	}

	public void clear() {
		synchronized (pssOnvifAuthUsers) {
			pssOnvifAuthUsers.clear();
		}
	}

	/**
	 * Invoked when a user in the PSS security model is authenticating on ONVIF.
	 */
	public void authenticate(WSPasswordCallback pc) {
		// In NONE mode no password is set on the callback.
		if (authMode == Settings.RtspAuthMode.NONE) {
			// auth disabled
		} else if (pc.getIdentifier().equals(username)) {
			// configured RTSP server user
			pc.setPassword(password);
		} else if (authMode == Settings.RtspAuthMode.BASIC_WITH_ONVIF_AUTH) {
			// PSS user authentication
			String username = PssUserOrGroup.getLowerUserName(pc.getIdentifier());

			if (DEFAULT_USER.equals(username)) {
				// random password means the default user can never authenticate
				pc.setPassword(UUID.randomUUID().toString());
				return;
			}

			// edge case where the ONVIF auth edition is on the system but the license doesn't allow authorizing with PSS usernames
			if (!canAuthorizeAsUser) {
				return;
			}

			// find the PSS user with the username
			PssOnvifUser authUser = null;
			synchronized (pssOnvifAuthUsers) {
				authUser = pssOnvifAuthUsers.get(username);
			}

			if (authUser == null) {
				PssUserOrGroup user = this.logic.userAndGroupLogic().findPssUser(username);
				if (user == null) {
					// record that authentication failed
					authUser = new PssOnvifUser(null, null);
				} else {
					authUser = new PssOnvifUser(user.getPssOnvifAuth(), new OnvifUserPermissionProvider(logic, user));
				}

				// Lookup and insert lock separately, so two threads may both look up and store the
				// same user; the last one stored is kept.
				synchronized (pssOnvifAuthUsers) {
					pssOnvifAuthUsers.put(username, authUser);
				}
			}

			if (authUser.hasViewPermission) {
				// this sets the password of the authenticating user so that we can authenticate against it.
				pc.setPassword(authUser.pssOnvifAuth);
			} else {
				// PSS user does not exist or lacks view permission. ensure API requests fail by supplying a random password
				pc.setPassword(UUID.randomUUID().toString());
			}
		}
	}

	/**
	 * A ONVIF auth edition + per-ONVIF user authentication.
	 */
	public void authenticateProfile(OnvifEncoderProfile profile) {
		// if operator auth is enabled, make sure that the user logged on is the operator associated
		// with snapshot profiles
		if (pssUserAuthenticatesProfiles) {
			String user = getCurrentUsername();

			// server password can access all operators
			if (!StringUtil.isEmpty(username) && PssUserOrGroup.getLowerUserName(username).equals(user)) {
				return;
			}

			// the operator logged in is allowed to see the profile
			if (user != null && profile.hasOperator(user, logic.getSettings().getRtspOutputs())) {
				return;
			}

			throw Onvif.onvifFaultUnauthorized();
		}
	}

	/**
	 * update ONVIF authentication properties with the latest setting values.
	 */
	public void updateAuthSettings() {
		authMode = logic.getSettings().getRtspAuthMode();
		// Per-user profile checks apply only in BASIC_WITH_ONVIF_AUTH mode and when the init
		// setting enables channels per user.
		pssUserAuthenticatesProfiles = authMode == Settings.RtspAuthMode.BASIC_WITH_ONVIF_AUTH && logic.getInitSettings().getOnvifUseAuthPerUserChannel();
		canAuthorizeAsUser = PssOptionalFeature.hasOnvifPssAuth();

		username = logic.getSettings().getRtspServerUser();
		password = logic.getSettings().getRtspServerPass();
	}

	/**
	 * Returns true if PSS users can directly authenticate onvif.
	 */
	public boolean pssUserCanAuthenticateOnvif() {
		return authMode == Settings.RtspAuthMode.BASIC_WITH_ONVIF_AUTH;
	}

	/**
	 * Returns true if user authentication is required.
	 */
	public boolean requiresUserAuthentication() {
		return authMode != Settings.RtspAuthMode.NONE;
	}

	/**
	 * Returns true if a server username is configured.
	 */
	public boolean hasUsername() {
		return StringUtil.isNotEmpty(username);
	}

	public String getUsernameOrDefault() {
		return this.hasUsername() ? username : DEFAULT_USER;
	}

	/**
	 * Returns the username of the ONVIF user currently authenticated against the server.
	 */
	public static String getCurrentUsername() {
		// Assumes a current CXF message carrying a SecurityContext.
		Message message = PhaseInterceptorChain.getCurrentMessage();
		SecurityContext ctx = message.get(SecurityContext.class);
		if (ctx.getUserPrincipal() != null) {
			return PssUserOrGroup.getLowerUserName(ctx.getUserPrincipal().getName());
		}
		return null;
	}

	public boolean isValidUser(String user) {
		if (authMode==Settings.RtspAuthMode.BASIC_WITH_ONVIF_AUTH) {
			user = PssUserOrGroup.getLowerUserName(user);

			if (StringUtil.isEmpty(username) || !PssUserOrGroup.getLowerUserName(username).equals(user)) {
				// getCurrentUsername may return null when no one is logged in; that value is
				// passed straight to getLowerUserName.
				if (!PssUserOrGroup.getLowerUserName(getCurrentUsername()).equals(user)) {
					return false;
				}
			}
		}

		return true;
	}

	public OnvifUserPermissionProvider getUserPermissionProvider(String username) {
		PssOnvifUser authUser = null;

		// Only users already in the cache, put there by authenticate, yield a provider; all other
		// names return null.
		if (username != null) {
			synchronized (pssOnvifAuthUsers) {
				authUser = pssOnvifAuthUsers.get(username);
			}

			if (authUser != null) {
				return authUser.permissionProvider;
			}
		}

		return null;
	}
}
