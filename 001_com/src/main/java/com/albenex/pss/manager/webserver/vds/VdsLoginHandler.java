/*
 * Serves the VDS login, logout, change-password and site-secret endpoints, and requires no
 * session, so a site can log in before it has one. A login post is refused unless Central Manager
 * is both enabled in settings and licensed. It then unpacks the payload, authenticates the site,
 * opens a client session and stores a visit on the context. Each authentication failure reason is
 * mapped to a response code and message. A successful login also adds rate-limit, clock-sync and
 * device-assignment params and sets up replication for the new session. The nested classes are the
 * payloads that travel through the base handler's transport.
 */
package com.albenex.pss.manager.webserver.vds;

import static com.albenex.pss.manager.webserver.vds.VdsLoginHandler.VdsLoginResponse.VdsLoginResponseCode.AUTH_FAILED;
import static com.albenex.pss.manager.webserver.vds.VdsLoginHandler.VdsLoginResponse.VdsLoginResponseCode.ERR;
import static com.albenex.pss.manager.webserver.vds.VdsLoginHandler.VdsLoginResponse.VdsLoginResponseCode.OK;
import static com.albenex.pss.manager.webserver.vds.VdsLoginHandler.VdsLoginResponse.VdsLoginResponseCode.SUSPENDED;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteAuthenticationException;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.AuditSessionMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.webserver.auth.VdsVisit;
import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.util.Patterns;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.json.Transport;

import java.util.regex.Pattern;

public class VdsLoginHandler extends VdsRequestHandler {
	private static final Log LOG = Log.makeLog();

	/**
	 * These patterns omit the /vds/ prefix that the url methods below include.
	 */
	public static final Pattern[] PATTERNS = Patterns.patterns(
		"^login/$",
		"^logout/$",
		"^site-secret/$",
		"^change-password/$"
	);

	/**
	 * Names of params added to a successful login response.
	 */
	public static final String RATE_LIMIT_PROFILE = "rateLimit";
	public static final String SYNCHRONISE_CLOCK = "synchroniseClock";
	public static final String ENABLE_DEVICE_ASSIGNMENT = "deviceAssignment";
	/**
	 * Form params read by the change-password branch.
	 */
	public static final String USERNAME = "USER";
	public static final String PASSWORD_HASH = "PWH";
	public static final String TEMP_PASSWORD = "PWTEMP";
	public static final String AUDIT_USER = "AUDIT";


	public static String urlLogin() {
		return "/vds/login/";
	}
	public static String urlLogout() {
		return "/vds/logout/";
	}
	public static String urlSiteSecret() {
		return "/vds/site-secret/";
	}
	public static String urlChangePassword() {
		return "/vds/change-password/";
	}
	public VdsLoginHandler(Logic logic) {
		super(logic);
	}

	/**
	 * Login must run before any session exists, so this handler can receive a null session;
	 * change-password checks for it itself.
	 */
	@Override protected SessionRequirement getSessionRequirement() {
		return SessionRequirement.NONE;
	}

	@Override protected VdsResponse handleFormPost(RugHandleContext context, VdsClientSession session) throws Throwable {
		String path = context.getRequest().getPathInfo();
		// Routes by substring of the path info; any other path returns null, which the base
		// handler turns into a bad-request response.
		if (path.contains("login")) {
			if (!logic.getSettings().isCentralManager()) {
				VdsLoginResponse loginResponse = new VdsLoginResponse(ERR, "CentralManager is not enabled");
				// Exit early as Central Manager is not enabled in the settings.
				return VdsResponse.handled(loginResponse, loginResponse.isOk(), loginResponse.message);
			}
			if (!PssOptionalFeature.hasCentralManager()) {
				VdsLoginResponse loginResponse = new VdsLoginResponse(ERR, "Central Manager is not licensed");
				// Exit early as CM is not licensed so we are not allowed to be a CM.
				return VdsResponse.handled(loginResponse, loginResponse.isOk(), loginResponse.message);
			}

			VdsLoginRequest request = unpackPayload(context, VdsLoginRequest.class);
			if (request != null) {
				VdsSiteController site = null;
				VdsClientSession clientSession = null;
				VdsLoginResponse loginResponse;
				try {
					// A missing password becomes an empty array, so findAuthenticated always
					// receives a non-null array.
					char[] password = (request.password != null) ? request.password.toCharArray() : new char[0];
					// On failure this throws VdsSiteAuthenticationException carrying a reason,
					// which the catch below turns into a response code.
					site = logic.vdsLogic().getSiteManager().findAuthenticated(request.basestationRandomId, request.basestationUuid, request.siteId, password);
					// Only one tier of VDS-CVM hierarchy is supported. Throw an exception if trying to break this rule.
					if (request.cvm && logic.getSettings().getVdsConnectToServer() && !logic.getInitSettings().getAllowMultiTierConnections()) {
						// Client is a middle tier, we also connect to a server, and multi-tier connections are not allowed.
						throw new VdsSiteAuthenticationException(VdsSiteAuthenticationException.Reason.TOO_MANY_TIERS, null);
					}

					// Reached only after authentication and the tier check pass; the session is
					// kept for the replication setup below.
					clientSession = site.addClientSession(request.sitePublicAddress);
					loginResponse = new VdsLoginResponse(
						OK,
						null,
						logic.getInitSettings().useSiteProxyRapidResponseMode()
					);

					// The visit records the site id; on later requests getAuthorizedSession in the
					// base handler reads it to find this client session.
					VdsVisit visit = new VdsVisit(site.getId());
					context.setVisit(visit);
				} catch (VdsSiteAuthenticationException e) {
					// The exception can carry the site, so the mismatch messages can show the
					// expected values.
					site = e.getSite();
					switch (e.getReason()) {
						case ACCOUNT_DISABLED:
							loginResponse = new VdsLoginResponse(SUSPENDED, "Site account is disabled");
							break;

						case WRONG_BASESTATION_RANDOM_ID:
							// The reply formats ids with %08x, so a random id of 255 appears as
							// 000000ff.
							LOG.warn("Request's basestationId ('%d') does not match with Vds Site Account basestationId ('%d') [username='%s']", request.basestationRandomId, site.getBasestation().getRandomId(), site.getIdentifier());
							loginResponse = new VdsLoginResponse(
								AUTH_FAILED,
								String.format("Basestation Id mismatch: expected %08x, got %08x", site.getBasestation().getRandomId(), request.basestationRandomId)
							);
							break;

						case WRONG_BASESTATION_UUID:
							LOG.warn("Request's basestationUuid ('%s') does not match with Vds Site Account basestationUuid ('%s') [username='%s']", request.basestationUuid, site.getBasestation().getUuid(), site.getIdentifier());
							loginResponse = new VdsLoginResponse(
								AUTH_FAILED,
								String.format("Basestation Uuid mismatch: expected %s, got %s", site.getBasestation().getUuid(), request.basestationUuid)
							);
							break;

						case WRONG_ACCOUNT:
							LOG.warn("Request's basestationUuid ('%s') is connecting as site '%s', but is already associated with account '%s'", request.basestationUuid, request.siteId, site.getIdentifier());
							loginResponse = new VdsLoginResponse(
								AUTH_FAILED,
								String.format("Account mismatch: expected site identifier %s, got %s", site.getIdentifier(), request.siteId)
							);
							break;

						case TOO_MANY_TIERS:
							LOG.warn("Attempt to connect from a middle tier[username='%s']; we are a middle tier - too many tiers!", request.siteId);
							loginResponse = new VdsLoginResponse(
								AUTH_FAILED,
								String.format("Too many replication tiers or connection loop: a middle tier node cannot connect to another middle tier node.")
							);
							break;

						// Any other reason gets a generic message that does not say which
						// credential failed.
						default:
							loginResponse = new VdsLoginResponse(AUTH_FAILED, "Invalid site identifier or password");
							break;
					}
				}
				// Built for every outcome; the handled flag and message both come from
				// loginResponse.
				VdsResponse response = VdsResponse.handled(loginResponse, loginResponse.isOk(), loginResponse.message);
				// On the OK path site is the value findAuthenticated returned and clientSession
				// has been set.
				if (loginResponse.isOk() && (site != null)) {
					// Pass the site's rate limit profile, if any, to the client.
					VdsSiteBandwidthRule bandwidthRule = site.getAccount().getBandwidthRule();
					// A missing bandwidth rule still sets the param, with a null value.
					response.setObjectParam(RATE_LIMIT_PROFILE, (bandwidthRule == null) ? null : bandwidthRule.getRateLimitProfile());
					// Reads back the JSON written by the VdsLoginRequest constructor; when the
					// client sent none the result can be null, which the check below treats as no
					// estate replication.
					ConfigurationVersionMetadata currentConfiguration = MetadataGsonBuilder.createSimpleGson().fromJson(request.currentConfiguration, ConfigurationVersionMetadata.class);
					logic.vdsLogic().getReplicationManager().setupClientSession(clientSession, currentConfiguration);
					if (logic.getSettings().getVdsSynchroniseSiteClocks()) {
						response.setParam(SYNCHRONISE_CLOCK, true);
					}
					response.setParam(ENABLE_DEVICE_ASSIGNMENT, logic.deviceLogic().getLicenceManager().getAllowedSiteAssignmentMask());
					// Estate replication is enabled only when the client reports support and the
					// init settings allow it.
					if ((currentConfiguration != null) && currentConfiguration.supportsEstateReplication && logic.getInitSettings().getReplicateEstateState()) {
						clientSession.enableEstateReplication();
					}
				}
				return response;
			} else {
				return VdsResponse.badRequest("Could not unpack payload");
			}

		} else if (path.contains("change-password")) {
			// An authorised session is required here even though the handler as a whole asks for
			// none.
			if (session == null) {
				return VdsResponse.unauthorised();
			}
			String username = getParam(context, USERNAME);
			if (username == null) {
				return VdsResponse.badRequest("No username");
			}
			String passwordHash = getParam(context, PASSWORD_HASH);
			// A missing TEMP_PASSWORD param parses as false.
			boolean tempPassword = Boolean.parseBoolean(getParam(context, TEMP_PASSWORD));
			AuditSessionMetadata auditSession = unpackParam(context, AUDIT_USER, AuditSessionMetadata.class);
			// The replication manager builds the response; auditSession is null when the AUDIT
			// param is absent.
			return logic.vdsLogic().getReplicationManager().sitePasswordChanged(username, passwordHash, tempPassword, auditSession, session);
		} else {
			return null;
		}
	}

	@Override protected VdsResponse handleGet(RugHandleContext context, VdsClientSession clientSession) throws Throwable {
		String path = context.getRequest().getPathInfo();
		if (path.contains("site-secret")) {
			return VdsResponse.success(new VdsSiteSecretResponse(clientSession.getSite().getAccount().getSiteSecret()));
		} else if (path.contains("logout")) {
			context.logout();
			return VdsResponse.success();
		} else {
			return null;
		}
	}

	/**
	 * Travels as the PAYLOAD param; the no-arg constructor leaves fields at their defaults for
	 * unpacking.
	 */
	public static class VdsLoginRequest {
		public int basestationRandomId = 0;
		public String basestationUuid;
		public String siteId;
		public String password;
		public String sitePublicAddress;
		public int highestSupportedTransportVersion; // what transport version is this request packed in
		public String currentConfiguration;
		public boolean cvm;

		public VdsLoginRequest() {
		}

		/**
		 * Stamps the current Transport.VERSION and serialises the configuration with the same Gson
		 * builder the handler uses to read it back; a null configuration leaves the field null.
		 */
		public VdsLoginRequest(int basestationRandomId, String basestationUuid, String siteIdentifier, String password, String sitePublicAddress, ConfigurationVersionMetadata currentConfiguration, boolean cvm) {
			this.basestationRandomId = basestationRandomId;
			this.basestationUuid = basestationUuid;
			this.siteId = siteIdentifier;
			this.password = password;
			this.sitePublicAddress = sitePublicAddress;
			this.highestSupportedTransportVersion = Transport.VERSION;
			this.cvm = cvm;
			if (currentConfiguration != null) {
				this.currentConfiguration = MetadataGsonBuilder.createSimpleGson().toJson(currentConfiguration);
			}
		}

		@Override public String toString() {
			// Shows only the site id and masks the password, so the password stays out of logs.
			return String.format("VdsLoginRequest[%s/****]", siteId);
		}
	}
	/**
	 * Returned for every login attempt; isOk decides the handled flag.
	 */
	public static class VdsLoginResponse {
		public enum VdsLoginResponseCode {
			OK,
			AUTH_FAILED,
			SUSPENDED,
			ERR
		}
		public VdsLoginResponseCode responseCode;
		public String message;
		/**
		 * Kept as an Integer so that an absent value stays null.
		 */
		public Integer highestTransportVersion;
		public boolean siteRapidResponseMode;

		public VdsLoginResponse() {
		}
		public boolean isOk() {
			return (responseCode == OK);
		}
		public VdsLoginResponse(VdsLoginResponseCode code, String message) {
			this(code, message, false);
		}
		public VdsLoginResponse(VdsLoginResponseCode code, String message, boolean siteRapidResponseMode) {
			super();
			this.responseCode = code;
			this.message = message;
			this.highestTransportVersion = Transport.VERSION;
			this.siteRapidResponseMode = siteRapidResponseMode;
		}
		@Override public String toString() {
			return String.format("VdsLoginResponse[%s/%s/%s/%s]", responseCode, message, highestTransportVersion, siteRapidResponseMode);
		}
		/**
		 * Falls back to 2 when the value is missing, for example in a response unpacked without
		 * that field.
		 */
		public int getHighestTransportVersion() {
			if (highestTransportVersion != null)
				return highestTransportVersion;
			return 2;
		}
	}

	/**
	 * Carries the site account's secret; toString reports only the length, so the bytes are not
	 * logged.
	 */
	public static class VdsSiteSecretResponse {
		public byte[] bytes;

		public VdsSiteSecretResponse() {
		}

		public VdsSiteSecretResponse(byte[] bytes) {
			this.bytes = bytes;
		}
		@Override public String toString() {
			return String.format("VdsSiteSecretResponse[%s]", (bytes == null) ? "none" : bytes.length + " bytes");
		}
	}
}
