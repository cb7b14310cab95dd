/*
 * Holds the per-session login state of a manager web visit and answers permission checks for it.
 * The static get methods read the visit stored under "VISIT" in the session, or in a request
 * attribute when there is no session. They reject a visit whose required address function the
 * listen address does not admit. When asked to validate, they also drop it on idle timeout and
 * check the CSRF token. hasPermission gates the subject on special login flags, the custom URL
 * prefix, silo limits and disabled permissions before asking Logic.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.authentication.OAuth2UserToken;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.model.vds.PssWebUtil;
import com.albenex.pss.manager.webserver.api.dto.StickyLoginStatusAdto;
import com.albenex.pss.rug.auth.Visit;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PssVisit extends Visit implements UserPermissionProvider {
	@SuppressWarnings("hiding") private static final Log LOG = Log.makeLog();
	
	private static final long serialVersionUID = -7307313844961294879L;

	/**
	 * Also used as the request parameter name that is accepted when the header token does not
	 * match.
	 */
	public static final String CSRF_TOKEN_COOKIE = "csrfToken";
	public static final String CSRF_TOKEN_HEADER = "X-Pss-Csrf-Token";
	
	// Special login mode flags; while any is set, hasPermission() grants nothing
	
	// The user must set up two-factor authentication
	public static final int MUST_SETUP_TFA = 1;
	
	// The user has not completed the initial setup
	public static final int MUST_COMPLETE_INITIAL_SETUP = 2;

	// The user must login on a local address
	public static final int MUST_USE_LOCAL_ADDRESS = 4;	
	
	// The user can only access things to do with pairing
	public static final int MUST_PAIR_WITH_CCVAULT = 8;
	
	// The user has not elevated yet
	public static final int MUST_ELEVATE = 16;
	
	// The manager is not the primary
	public static final int NOT_PRIMARY_SERVER = 32;
	
	// The user must login by email
	public static final int MUST_LOGIN_BY_EMAIL = 64;
	
	private final Logic logic;
	private PssLoggedInUser pssUser;
	private PssSubject subject;
	private ApiKey apiKey;
	/**
	 * Listen-address function this visit must arrive on: the API key role's required function for
	 * key logins, WEB otherwise.
	 */
	private WebServerConfig.AddressFunction requiredAddressFunction;
	private final PssApiKeyCvmSite cvmApiKey;
	/**
	 * Epoch milliseconds of the last known user activity, compared by isIdle against the idle
	 * timeout.
	 */
	private Long lastActiveTimestamp = null;
	private final AuditUser auditEntryUser;
	/**
	 * While null, get performs no CSRF check at all.
	 */
	private String csrfToken;
	private String origin;
	private String originHost;
	/**
	 * Defaults to false, and then hasTimedOut is always false however long the visit sits idle.
	 */
	private boolean autoLogoutIfInactive;
	private boolean cvmPassthroughAuth;
	/**
	 * Stored in normalised form by setCustomUrlPrefix; while non-null, hasPermission refuses
	 * VDS_SITE_ACCESS.
	 */
	private String customUrlPrefix;
	/**
	 * Created on first grant; any entry makes allowAnonymousAccess true.
	 */
	private HashSet<SpecificActionPermission> specificActionPermissions;
	/**
	 * Transient, so it is left out when the visit is serialized; the constructor or setLocale
	 * fills it.
	 */
	private transient UiBundle.Accessor uiBundle;
	private StickyLoginStatusAdto.AutoLoginMode autoLogin;
	/**
	 * Bitmask of the MUST_* and NOT_PRIMARY_SERVER flags; zero is a normal login.
	 */
	private int specialLoginMode = 0;
	private boolean temporary;
	private String realmId;
	private OAuth2UserToken userToken;
	private Date elevationTimeout;
	/**
	 * The task's remaining delay is what getElevationTimeoutSecondsRemaining reports.
	 */
	private ScheduledFuture<?> elevationTimeoutTask;
	private final LoginType loginType;
	/**
	 * One-shot value, reset to null by getAndClearAnonymousAccessRedirectPath.
	 */
	private String anonymousAccessRedirectPath;
	
	public PssVisit(Logic logic, AuditUser user, PssLoggedInUser pssUser, ApiKey apiKey, PssSubject subject, UiBundle.Accessor uiBundle, LoginType loginType) {
		this(logic, user, pssUser, apiKey, null, subject, uiBundle, loginType);
	}

	/**
	 * An explicit subject takes precedence, then one built from apiKey, then one from cvmApiKey.
	 * With none of these, subject stays null and getSubject falls back to the logged-in user on
	 * every call.
	 */
	public PssVisit(Logic logic, AuditUser user, PssLoggedInUser pssUser, ApiKey apiKey, PssApiKeyCvmSite cvmApiKey, PssSubject subject, UiBundle.Accessor uiBundle, LoginType loginType) {
		this.logic = logic;
		this.auditEntryUser = user;
		this.pssUser = pssUser;
		this.apiKey = apiKey;
		this.requiredAddressFunction = apiKey != null ? apiKey.getKeyRole().getRequiredFunction() : WebServerConfig.AddressFunction.WEB; 
		this.cvmApiKey = cvmApiKey;
		
		if(subject != null) {
			this.subject = subject;
		} else {
			if(apiKey != null)
				this.subject = createApiKeySubject(apiKey);
			else if(cvmApiKey != null) {
				this.subject = createCvmApiKeySubject(cvmApiKey);
			}
		}
		
		// Starting the clock at creation means a new visit only becomes idle after a full timeout.
		this.lastActiveTimestamp = System.currentTimeMillis();
		this.uiBundle = uiBundle;
		this.autoLogin = StickyLoginStatusAdto.AutoLoginMode.NONE;
		this.setLoggedIn(true);
		this.loginType = loginType;
	}
	
	public void setAutoLogin(StickyLoginStatusAdto.AutoLoginMode autoLogin) {
		this.autoLogin = autoLogin;
	}
	
	public StickyLoginStatusAdto.AutoLoginMode getAutoLogin() {
		return this.autoLogin;
	}

	/**
	 * Looks in the session when there is one, else in the request attribute. With both null,
	 * visitObject stays null and the no-visit branch returns null.
	 */
	public static PssVisit get(HttpServletRequest request, HttpSession session, boolean verboseLogging) {
		Object visitObject = null;
		
		if(session == null) {
			if(request != null) {
				visitObject = request.getAttribute("VISIT");
				
				if(visitObject == null) {
					if(verboseLogging)
						LOG.info("Rejected request: no session");
					
					return null;
				}
			}
		} else {
			visitObject = session.getAttribute("VISIT");
		}
		
		if(visitObject == null) {
			if(verboseLogging)
				LOG.info("Rejected request: no visit");
			
			return null;
		}
		
		if(visitObject instanceof PssVisit == false) {
			if(verboseLogging)
				LOG.info("Rejected request: wrong visit class (%s)", visitObject.getClass());
			
			return null;
		}
		
		PssVisit visit = (PssVisit) visitObject;
		
		// When request is null, no address check is made and the session's visit is returned as
		// is.
		if(request != null) {
			if(!visit.isVisitVisibleOnListenAddress(PssWebUtil.getAllowedFunctions(request)))
				return null;
		}
			
		return visit;
	}

	/**
	 * A direct match wins. A WEB visit is also visible on an address allowing CLIENT_CERT_AUTH,
	 * but a key-bound visit needs its own function in the set.
	 */
	public boolean isVisitVisibleOnListenAddress(Collection<WebServerConfig.AddressFunction> allowedListenPortFunctions) {
		if(allowedListenPortFunctions.contains(requiredAddressFunction))
			return true;
		
		if(requiredAddressFunction == WebServerConfig.AddressFunction.WEB) {
			if(allowedListenPortFunctions.contains(WebServerConfig.AddressFunction.CLIENT_CERT_AUTH))
				return true;
		}
		
		return false;
	}

	/**
	 * Retrieves an existing visit.  If validateVisit is true, it will check the idle timeout and the CSRF token.
	 * @param request
	 * @param validateVisit
	 * @param verboseLogging
	 * @return The visit, or null
	 */
	public static PssVisit get(HttpServletRequest request, boolean validateVisit, boolean verboseLogging) {
		// getSession(false) never creates a session, so a sessionless request falls back to the
		// request attribute.
		final HttpSession session = request.getSession(false);
		final PssVisit visit = get(request, session, verboseLogging);
		
		if(visit != null && validateVisit) {
			final Long idleTimeout = getPssWebIdleTimeout(request);
			
			if(visit.hasTimedOut(idleTimeout)) {
				if(verboseLogging)
					LOG.info("Rejected request: idle timeout expired");
				
				// Removing the attribute ends the visit for later requests on this session too,
				// not just this one.
				if(session != null)
					session.removeAttribute("VISIT");
				
				return null;
			}
	
			// Don't validate the CSRF token provided by the client if:
			// It's a GET/HEAD/OPTIONS request
			// There is no CSRF token saved in the session
			
			final String method = request.getMethod().toUpperCase();
			boolean result = false;
			
			if(visit.csrfToken != null && !(method.equals("GET") || method.equals("HEAD") || method.equals("OPTIONS"))) {
				final String clientToken = request.getHeader(CSRF_TOKEN_HEADER);
				// The header is compared first, then the csrfToken parameter. String.equals(null)
				// is false, so a request carrying neither fails.
				result = visit.csrfToken.equals(clientToken) || visit.csrfToken.equals(request.getParameter(CSRF_TOKEN_COOKIE));
				
				if(!result) {
					// If the request is being made from the API GUI, then allow anyway
					final String referer = request.getHeader("Referer");
					// The exception applies only when the Referer starts with the server's
					// /api/api-docs URI; a null URI from getServerUri disables it.
					final String apiDocsUrl = getLogic(request).getWebServerController().getServerUri("/api/api-docs");
					
					if(referer != null && apiDocsUrl != null && referer.startsWith(apiDocsUrl)) {
						// NO ACTION
					} else {
						LOG.warn("client CSRF token doesn't match server");
						return null;
					}
				}
			}
		}
		
		return visit;
	}
	
	public boolean hasTimedOut() {
		return hasTimedOut(getIdleTimeout(logic));
	}
	
	/**
	 * Both conditions are needed: auto-logout must be enabled and the visit must be idle.
	 */
	public boolean hasTimedOut(Long idleTimeout) {
		return autoLogoutIfInactive && isIdle(idleTimeout);
	}
	
	/**
	 * A null timeout means the visit is never idle, while a null timestamp counts as idle.
	 * Example: with a 900000 ms timeout and last activity at t, the visit is idle once the clock
	 * passes t + 900000.
	 */
	public boolean isIdle(Long idleTimeout) {
		return idleTimeout != null && (lastActiveTimestamp == null || lastActiveTimestamp + idleTimeout < System.currentTimeMillis());
	}
	
	/**
	 * timeSinceUserActivity is in milliseconds, matching currentTimeMillis, and max stops the
	 * timestamp going backwards. Example: last active 10000, now 20000, report 4000 gives
	 * max(10000, 16000) = 16000; a report of 15000 keeps 10000.
	 */
	public PssVisit updateActiveTimestamp(int timeSinceUserActivity) {
		lastActiveTimestamp = Math.max(lastActiveTimestamp, System.currentTimeMillis() - timeSinceUserActivity);
		return this;
	}
	
	public PssVisit setCsrfToken(String token) {
		csrfToken = token;
		return this;
	}
	
	public String getCsrfToken() {
		return csrfToken;
	}
	
	public void setAutoLogoutIfInactive(boolean autoLogoutIfInactive) {
		this.autoLogoutIfInactive = autoLogoutIfInactive;
	}
	
	public boolean allowAnonymousAccess() {
		return specificActionPermissions != null && !specificActionPermissions.isEmpty();
	}
	
	/**
	 * True once either a subject or a logged-in user is present, even if the subject grants
	 * nothing.
	 */
	public boolean allowLoggedInAccess() {
		return this.subject != null || this.pssUser != null;
	}
	
	@Override
	public boolean isCvmPassthroughAuth() {
		return cvmPassthroughAuth;
	}

	public void setCvmPassthroughAuth(boolean cvmPassthroughAuth) {
		this.cvmPassthroughAuth = cvmPassthroughAuth;
	}
	
	public boolean hasCustomUrlPrefix() {
		return this.customUrlPrefix != null;
	}
	
	/**
	 * Sets the URL prefix, trimmed and without a trailing slash.  An empty prefix or "/" clears it.
	 * @param urlPrefix URL prefix to use, or null if none.
	 */
	public void setCustomUrlPrefix(String urlPrefix) {
		// Example: "  /app/ " becomes "/app" and "  " becomes null. Only one trailing slash is
		// removed, so "/app//" becomes "/app/".
		if(urlPrefix != null) {
			urlPrefix = urlPrefix.trim();
			
			if(urlPrefix.equals("") || urlPrefix.equals("/")) {
				urlPrefix = null;
			} else {
				if(urlPrefix.endsWith("/"))
					urlPrefix = urlPrefix.substring(0, urlPrefix.length() - 1);
			}
		}
		
		this.customUrlPrefix = urlPrefix;
	}
	
	public String getCustomUrlPrefix() {
		return this.customUrlPrefix;
	}
	
	public String getOrigin() {
		return this.origin;
	}
	
	public String getOriginHost() {
		return this.originHost;
	}
	
	/**
	 * The raw origin is kept even when parsing fails; originHost then keeps its earlier value and
	 * the error is only logged.
	 */
	public void setOrigin(String origin) {
		this.origin = origin;
		
		try {
			final URI uri = new URI(origin);
			
			this.originHost = uri.getHost();
		} catch(URISyntaxException e) {
			LOG.error(e, "Failed to parse origin from client: %s", origin);
		}
	}
	
	@Override
	public void touch() {
		super.touch();
		// Keeps the idle clock in step with the base class's own touch.
		lastActiveTimestamp = System.currentTimeMillis();
	}
	
	@Override
	public boolean hasPermission(PssPermission permission) {
		// Refusal order is special mode, then URL prefix, then missing subject, then an impossible
		// permission. Only after these does Logic decide for the subject.
		if(this.specialLoginMode != 0)
			return false;
		
		if(this.customUrlPrefix != null) {
			if(permission == PssPermission.VDS_SITE_ACCESS)
				return false;
		}
		
		PssSubject s = getSubject();
		
		return s != null
			&& isPermissionPossible(permission)
			&& logic.havePermission(s, permission);
	}
	
	public boolean hasAnyPermission(PssPermission... permissions) {
		// An empty argument list gives false, since anyMatch on an empty stream is false.
		return Arrays.stream(permissions).anyMatch(this::hasPermission);
	}
	
	public boolean hasApiKey() {
		return apiKey != null || cvmApiKey != null;
	}
	
	/**
	 * Only the standard API key is compared, by case-insensitive key string; a visit holding only
	 * a CVM-site key never matches.
	 */
	public boolean hasApiKey(ApiKey apiKey) {
		return hasApiKey() && this.apiKey != null && StringUtil.areEqualIgnoringCase(this.apiKey.getKey(), apiKey.getKey());
	}
	
	public PssApiKeyCvmSite getCvmApiKey() {
		// A standard key goes through convertToCvmSiteApiKey on every call. Otherwise the stored
		// CVM-site key, possibly null, is returned.
		if(this.apiKey != null) {
			return PssApiKeyCvmSite.convertToCvmSiteApiKey(this.logic, this.apiKey, auditEntryUser);
		} else {
			return this.cvmApiKey;
		}
	}
	
	/**
	 * Silo limits come from getSilo, which reads the logged-in user. So a visit without a user is
	 * limited only by the disabled check.
	 */
	private boolean isPermissionPossible(PssPermission permission) {
		if(PssPermissions.isDisabled(permission))
			return false;
		
		Silo silo = getSilo();
		
		if(silo != null && !PssPermissions.SILO_USER_PERMISSIONS.contains(permission))
			return false;
		
		return true;
	}
	
	/**
	 * Goes through getSubject, so admin status may come from the logged-in user's subject.
	 */
	public boolean isAdmin() {
		PssSubject subject = getSubject();
		
		if(subject != null && subject.isAdmin())
			return true;
		
		return false;
	}
	
	public boolean isUserImportTool() {
		ApiKeyRole apiKeyRole = getApiKeyRole();
		
		if(apiKeyRole != null)
			return apiKeyRole.isUserImportTool();
		
		return false;
	}
	
	public boolean isLoggedInWithApi() {
		return this.loginType == LoginType.API;
	}
	
	public boolean isLoggedInUserDisabled() {
		return this.pssUser != null && !this.pssUser.getPssUser().isEnabled();
	}
	
	/**
	 * A key role other than USES_SYSTEM_ROLE supplies its own permissions and admin flag.
	 * Otherwise an available assigned role is used, else PssSubject.EMPTY. The result is never
	 * null, so getSubject never falls back to a user for key visits.
	 */
	private static PssSubject createApiKeySubject(ApiKey apiKey) {
		ApiKeyRole keyRole = apiKey.getKeyRole();
		
		if(keyRole != null && keyRole != ApiKeyRole.USES_SYSTEM_ROLE) {
			return PssSubject.fromApiKeyPermissions(keyRole.getPermissions(), keyRole.isAdmin());
		}
		
		PssRole role = apiKey.getRole();
		
		if(role != null && role.isAvailable()) {
			return PssSubject.fromRoles(CollectionUtil.singletonListOrEmpty(role));
		}
		
		return PssSubject.EMPTY;
	}
	
	private static PssSubject createCvmApiKeySubject(PssApiKeyCvmSite apiKey) {
		EnumSet<PssPermission> permissions = EnumSet.noneOf(PssPermission.class);
		
		// A null list gives an empty permission set, and database ordinals that map to no
		// permission are skipped.
		if(apiKey.idPermissions != null) {
			for(int permid : apiKey.idPermissions) {
				PssPermission perm = PssPermission.fromDbOrdinal(permid);
				
				if(perm != null)
					permissions.add(perm);
			}
		}
		
		return PssSubject.fromApiKeyPermissions(permissions, apiKey.isAdmin);
	}
	
	/**
	 * The HashSet collapses duplicate grants.
	 */
	public void grantSpecificPermission(SpecificActionPermission perm) {
		if(specificActionPermissions == null)
			specificActionPermissions = new HashSet<>();
		
		specificActionPermissions.add(perm);
	}
	
	@Override
	public boolean hasSpecificPermission(SpecificActionPermission.ObjectType objectType, long id, SpecificActionPermission.ActionType action) {
		if(specificActionPermissions == null)
			return false;
		
		// The lookup builds a fresh key object, so a match depends on SpecificActionPermission's
		// equality.
		return specificActionPermissions.contains(new SpecificActionPermission(objectType, id, action));
	}
	
	/**
	 * The manager configuration has changed; update the parts of this visit to refer to the new config.
	 *
	 * The changes may alter things such as the active API key.
	 *
	 * @param changes A description of the changes.
	 */
	public void configurationChanged(ConfigChangeInfo changes) {
		// The key is swapped only when the update equals the current key, so changes to other keys
		// leave this visit alone.
		if(apiKey != null && changes.apiKeyUpdated) {
			if(apiKey.equals(changes.updatedApiKey))
				apiKey = changes.updatedApiKey;
		}

		if(pssUser != null)
			pssUser.configChange(changes);
	}
	
	@Override
	public PssLoggedInUser getLoggedInUser() {
		return pssUser;
	}

	public PssUserOrGroup getActualPssUser() {
		return pssUser == null ? null : pssUser.getPssUser();
	}
	
	public PssUserOrGroup getDefaultObjectOwner() {
		return auditEntryUser == null ? null : auditEntryUser.getPssUser();
	}
	
	public boolean hasPssUser() {
		return pssUser != null;
	}
	
	public boolean hasSupervisees() {
		return pssUser != null && pssUser.hasSupervisees();
	}
	
	@Override
	public Silo getSilo() {
		return pssUser == null ? null : pssUser.getSilo();
	}
	
	/**
	 * A stored subject always wins; otherwise the logged-in user's subject is read live, so
	 * changes to that user show on the next call.
	 */
	public PssSubject getSubject() {
		if(subject != null) {
			return subject;
		}
		
		if(pssUser != null) {
			return pssUser.getSubject();
		}
		
		return null;
	}

	public AuditUser getAuditEntryUser() {
		return auditEntryUser;
	}
	
	public String getUsername() {
		// Without a logged-in user, the audit user's toString serves as the name.
		return pssUser != null ? pssUser.getUsername() : auditEntryUser.toString();
	}
	
	public String getName() {
		return pssUser != null ? pssUser.getDisplayName() : auditEntryUser.toString();
	}
	
	/**
	 * Returns null for visits holding only a CVM-site key.
	 */
	public ApiKeyRole getApiKeyRole() {
		return hasApiKey() && apiKey != null ? apiKey.getKeyRole() : null;
	}
	
	public Silo getApiKeySilo() {
		return apiKey == null ? null : apiKey.getSilo();
	}
	
	public UiBundle.Accessor getClientBundle() {
		return this.uiBundle;
	}
	
	public String getLocale() {
		return this.uiBundle.getLocale().toString();
	}
	
	public void setLocale(String localeName) {
		this.uiBundle = UiBundle.getAccessor(localeName);
	}
	
	private static Long getPssWebIdleTimeout(HttpServletRequest req) {
		return getIdleTimeout(getLogic(req));
	}
	
	public static Long getIdleTimeout(Logic logic) {
		// Example: a setting of 15 minutes gives 60000 * 15 = 900000 ms.
		return 60*1000L * logic.getSettings().getSessionTimeout(); // session timeout is in minutes, we want millis
	}
	
	private static Logic getLogic(HttpServletRequest req) {
		return (Logic)req.getServletContext().getAttribute("PssResource-Logic");
	}
	
	public boolean isForAutoLoginUser(PssUserOrGroup autoLoginUser) {
		// Only an auto-login visit whose logged-in user matches the given user qualifies
		return 	autoLogin != StickyLoginStatusAdto.AutoLoginMode.NONE && 
				ObjectUtil.areEqual(autoLoginUser, getActualPssUser());
	}
	
	public int getSpecialLoginMode() {
		return specialLoginMode;
	}
	
	public void setSpecialLoginMode(int specialLoginMode) {
		this.specialLoginMode = specialLoginMode;
	}
	
	/**
	 * Example: mode 18 (MUST_COMPLETE_INITIAL_SETUP | MUST_ELEVATE) with flag 16 removed leaves 2.
	 */
	public void removeSpecialLoginMode(int flag) {
		specialLoginMode &= ~flag;
	}
	
	public void addSpecialLoginMode(int flag) {
		specialLoginMode |= flag;
	}
	
	public boolean isTemporary() {
		return this.temporary;
	}
	
	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}
	
	public LoginType getLoginType() {
		return this.loginType;
	}
	
	public Date getElevationTimeout() {
		return this.elevationTimeout;
	}
	
	public void setElevationTimeout(Date elevationTimeout) {
		this.elevationTimeout = elevationTimeout;
	}

	/**
	 * Cancelling first keeps at most one elevation task pending per visit.
	 */
	public void setElevationTimeoutTask(ScheduledFuture<?> elevationTimeoutTask) {
		cancelElevationTimeoutTask();
		this.elevationTimeoutTask = elevationTimeoutTask;
	}
	
	public void cancelElevationTimeoutTask() {
		if(this.elevationTimeoutTask != null) {
			// cancel(true) also interrupts the task if it is already running.
			this.elevationTimeoutTask.cancel(true);
			this.elevationTimeoutTask = null;
		}
	}
	
	public Long getElevationTimeoutSecondsRemaining() {
		if(this.elevationTimeoutTask == null)
			return null;
		
		// The delay is zero or negative once it has elapsed, and null once the task has been
		// cancelled through this visit.
		return this.elevationTimeoutTask.getDelay(TimeUnit.SECONDS);
	}
	
	public void setAnonymousAccessRedirectPath(String path) {
		this.anonymousAccessRedirectPath = path;
	}
	
	public String getAndClearAnonymousAccessRedirectPath() {
		String path = this.anonymousAccessRedirectPath;
		this.anonymousAccessRedirectPath = null;
		return path;
	}
	
	/**
	 * Only standard API keys with their audit flag set ask for full auditing.
	 */
	public boolean requiresFullAuditing() {
		return apiKey != null && apiKey.getAudit();
	}
	
	@Override
	public int getLowestAssignableRoleTier() {
		// The logged-in user's tier wins. A key visit uses its role's tier or the default tier,
		// and anything else gets MAX_ASSIGNMENT_TIER.
		if(pssUser != null) {
			return pssUser.getLowestAssignableRoleTier();
			
		} else if(apiKey != null) {
			PssRole role = apiKey.getRole();
			
			if(role != null) {
				return role.getRoleAssignmentTier();
			} else {
				return PssRole.DEFAULT_ASSIGNMENT_TIER;
			}
			
		} else {
			return PssRole.MAX_ASSIGNMENT_TIER;
		}
	}
	
	public String getRealmId() {
		return this.realmId;
	}
	
	public void setRealmId(String realmId) {
		this.realmId = realmId;
	}
	
	public OAuth2UserToken getUserToken() {
		return this.userToken;
	}
	
	public void setUserToken(OAuth2UserToken userToken) {
		this.userToken = userToken;
	}
}
