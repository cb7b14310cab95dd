/*
 * Authenticates RTSP requests and caches the resulting identities per client address, keyed by the
 * exact Authorization header string. In NONE mode all requests from one address share a single
 * anonymous identity. In the other modes a Basic header is decoded and tried, in order, against
 * the global streaming credentials, the path-prefixed override entries and, when the optional
 * feature is licensed, a user login. In BASIC_WITH_ONVIF_AUTH mode a logged-in user must also be
 * the requested channel's operator. reap expires cached identities, configChange detaches
 * identities hit by a users update, and every access to identitiesByAddress synchronizes on that
 * map.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.StringUtil;
import com.google.common.io.BaseEncoding;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class LogicRtspBasicAuthenticator implements RtspAuthenticator {
	/**
	 * Per-address record: authToIdentity finds an identity by its header string,
	 * detachedIdentities keeps identities no longer found by header until they expire, and anon is
	 * the one anonymous identity used in NONE mode.
	 */
	private class AddressIdentities {
		Map<String, RtspIdentity> authToIdentity = new HashMap<>();
		ArrayList<RtspIdentity> detachedIdentities = new ArrayList<>();
		RtspIdentity anon;
		
	}
	
	private Logic logic;
	private SettingsController settings;
	/**
	 * Copied once at construction; a non-empty list also forces a recheck of cached identities
	 * that have no logged-in user.
	 */
	private List<InitSettings.AuthEntry> entries = new ArrayList<>();
	private Map<InetAddress, AddressIdentities> identitiesByAddress = new HashMap<>();
	
	public LogicRtspBasicAuthenticator(Logic logic) {
		this.logic = logic;
		this.settings = logic.getSettings();
		entries.addAll(logic.getInitSettings().getRtspAuthOverrides());
		
		// Only user updates matter here; other configuration changes leave the cache as it is.
		logic.addServerListener(new PssServerListener.ConfigChangeListener() {
			@Override
			public void configurationChanged(ConfigChangeInfo changes) {
				if(changes.usersUpdated) {
					configChange(changes);
				}
			}
		});
	}
	
	/**
	 * An address record is dropped only when both collections are empty and its anonymous identity
	 * is absent or expired, so an address with one live detached identity is kept.
	 */
	public void reap() {
		long now = System.currentTimeMillis();
		synchronized(identitiesByAddress) {
			identitiesByAddress.values().removeIf(ai -> {
				ai.authToIdentity.values().removeIf(i -> i.isExpired(now));
				ai.detachedIdentities.removeIf(i -> i.isExpired(now));
				return ai.authToIdentity.isEmpty() && ai.detachedIdentities.isEmpty() && (ai.anon == null || ai.anon.isExpired(now));
			});
		}
	}

	public void configChange(ConfigChangeInfo configChange) {
		// Identities whose configChange reports true are moved from the
		// auth header lookup to the detached list.

		synchronized(identitiesByAddress) {
			// Detached identities still receive later changes, but their return value is ignored
			// because they are already off the lookup.
			identitiesByAddress.values().forEach(ai -> {
				for(RtspIdentity ident : ai.detachedIdentities) {
					ident.configChange(configChange);
				}
			
				// The explicit iterator allows removal during the walk without a
				// ConcurrentModificationException.
				Iterator<RtspIdentity> it = ai.authToIdentity.values().iterator();
				while(it.hasNext()) {
					RtspIdentity ident = it.next();
					if(ident.configChange(configChange)) {
						it.remove();
						ai.detachedIdentities.add(ident);
					}
				}
			});
		}
	}

	@Override
	public RtspIdentity authenticate(FullHttpRequest httpMsg, InetAddress remoteAddress, boolean incrementRefCount, String stream) throws RtspRequestException {
		// Settings are read on every call, so a mode or password change applies from the next
		// request.
		Settings.RtspAuthMode authMode = settings.getRtspAuthMode();
		String globalRtspUser = settings.getRtspServerUser();
		String globalRtspPass = settings.getRtspServerPass();
		String clientName = remoteAddress.getHostAddress();

		if(authMode == Settings.RtspAuthMode.NONE) {
			synchronized(identitiesByAddress) {
				AddressIdentities ai = identitiesByAddress.computeIfAbsent(remoteAddress, ci -> new AddressIdentities());
				
				if(ai.anon == null) {
					ai.anon = RtspIdentity.anon(logic, clientName);
				}

				// The reference count grows only when the caller asks, but touch runs on every
				// successful return.
				if(incrementRefCount) {
					ai.anon.addRef();
				}
				ai.anon.touch();
				return ai.anon;
			}
		}

		PssUserOrGroup channelOperator = null;
		if(authMode == Settings.RtspAuthMode.BASIC_WITH_ONVIF_AUTH) {
			// stream is a 1-based channel number, so "1" selects index 0; an index outside the
			// list leaves channelOperator null, which no logged-in user can equal.
			int channel = Integer.valueOf(stream) - 1;
			List<RtspOutput> list = logic.getSettings().getRtspOutputs();

			if(channel >= 0 && channel < list.size()) {
				RtspOutput output = list.get(channel);
				channelOperator = output != null ? output.getOperator() : null;
			}
		}
		
		String authHdr = httpMsg.headers().get(RtspHeaderNames.AUTHORIZATION);
		RtspIdentity ident = null;

		if(authHdr != null) {
			synchronized(identitiesByAddress) {
				AddressIdentities ai = identitiesByAddress.computeIfAbsent(remoteAddress, ci -> new AddressIdentities());
				
				ident = ai.authToIdentity.get(authHdr);
				// A cached, unexpired identity is reused without rechecking the password, unless it
				// may be limited by an extra entry's path prefix or is not this channel's operator.
				if(ident != null && !ident.isExpired(System.currentTimeMillis())) {
					// Example: a cached global-credential identity is rechecked whenever override
					// entries exist, since its path prefix may not match this request; a logged-in
					// user is rechecked only in BASIC_WITH_ONVIF_AUTH mode when it is not this
					// channel's operator.
					boolean recheck = ident.getLoggedInUser() == null ? !entries.isEmpty()
						: authMode == Settings.RtspAuthMode.BASIC_WITH_ONVIF_AUTH && !ident.getLoggedInUser().getPssUser().equals(channelOperator);
					if(!recheck) {
						if(incrementRefCount) {
							ident.addRef();
						}
						ident.touch();
						return ident;
					}
				}
				// An expired or unconfirmed identity must not skip the credential checks below
				ident = null;
			}
		}

		if(authHdr != null && authHdr.startsWith("Basic ")) {
			try {
				// Skips the 6-character "Basic " prefix; malformed base64 throws
				// IllegalArgumentException, which the outer catch turns into a 401.
				byte[] authBytes = BaseEncoding.base64().decode(authHdr.subSequence(6, authHdr.length()));
				// Splits at the first colon, so the password may itself contain colons; with no
				// colon the request ends in a 401.
				int colonIndex = ArrayUtils.indexOf(authBytes, (byte) ':');

				if(colonIndex != -1) {
					String authUser = new String(authBytes, 0, colonIndex, StandardCharsets.ISO_8859_1);
					String authPass = new String(authBytes, colonIndex + 1, authBytes.length - colonIndex - 1, StandardCharsets.ISO_8859_1);

					if(authUser.equals(globalRtspUser) && authPass.equals(globalRtspPass)) {
						ident = RtspIdentity.named(logic, authUser, clientName);
						logic.log(AuditLog.event(ident.getAuditSession(), AuditEntry.EventType.RTSP_LOGIN, "RTSP login succeeded with global streaming credentials"));
					}

					if(ident == null && !entries.isEmpty()) {
						try {
							// A URI that does not parse skips all override entries; otherwise the
							// first entry whose prefix, user and password all match wins.
							URI uri = new URI(httpMsg.uri());
							String path = uri.getPath();

							for(InitSettings.AuthEntry extraAuth : entries) {
								if(path.startsWith(extraAuth.pathPrefix) &&
									StringUtil.areEqual(authUser, extraAuth.user) &&
									StringUtil.areEqual(authPass, extraAuth.pass)) {
								
									ident = RtspIdentity.named(logic, extraAuth.user, clientName);
									logic.log(AuditLog.event(ident.getAuditSession(), AuditEntry.EventType.RTSP_LOGIN, "RTSP login succeeded (extra auth)"));
									break;
								}
							}
						} catch(URISyntaxException e) {
						}
					}

					// An empty user name never reaches the login, and a failed login leaves ident
					// null.
					if(ident == null && PssOptionalFeature.hasOnvifPssAuth() && !StringUtil.isEmpty(authUser)) {
						try {
							AuthenticateCredentials authCreds = new AuthenticateCredentials(
								Credentials.forAppUser(authUser, authPass.toCharArray()),
								null, false, true);
							AuditUser auditUser = logic.loginPssUserForRtsp(authCreds, clientName).getAuditUser();

							ident = RtspIdentity.forPssUser(logic, auditUser, clientName);
						} catch(PssLoginException e) {
						}
					}
					
					if(ident != null) {
						if(authMode == Settings.RtspAuthMode.BASIC_WITH_ONVIF_AUTH && ident.getLoggedInUser() != null && !ident.getLoggedInUser().getPssUser().equals(channelOperator)) {
							// Thrown only to reach the catch below, which falls through to the 401
							// response.
							throw new IllegalArgumentException();
						}

						synchronized(identitiesByAddress) {
							AddressIdentities ai = identitiesByAddress.computeIfAbsent(remoteAddress, ci -> new AddressIdentities());

							// Another request with the same header may have cached an identity
							// while the checks above ran outside the lock; reusing it keeps one
							// identity per header, and the one just built is dropped.
							RtspIdentity beatUsToItIdentity = ai.authToIdentity.get(authHdr);
							if(beatUsToItIdentity != null) {
								ident = beatUsToItIdentity;
							}

							if(incrementRefCount) {
								ident.addRef();
							}
							ai.authToIdentity.put(authHdr, ident);
							return ident;
						}
					}
				}
			} catch(IllegalArgumentException e) {
			}
		}

		// The 401 is thrown rather than returned, carrying an empty body and a Basic challenge for
		// the caller to send.
		HttpResponse response = new DefaultFullHttpResponse(RtspVersions.RTSP_1_0, RtspResponseStatuses.UNAUTHORIZED, Unpooled.EMPTY_BUFFER);
		response.headers().set(RtspHeaderNames.WWW_AUTHENTICATE, "Basic realm=\"VideoManager-StreamingServer\"");
		throw new RtspRequestException(response);
	}
}
