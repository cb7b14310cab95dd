/*
 * Gives JAX-RS resource subclasses shared access to the application Logic (read from the servlet
 * context), the per-session PssVisit and the current request and response, all reached through the
 * abstract getResourceContext. Most helpers look up the visit from the HTTP session on each call,
 * so their results follow the session state at that moment. The sanitize helpers turn names, ids
 * or patterns sent by the client into database entities inside a read-only context, and throw
 * PssWebApplicationException with an error code when nothing matches. Other helpers build error,
 * download and ETag responses, create and store a visit at login, and tear down the session and
 * media cookie at logout.
 */
package com.albenex.pss.manager.webserver.api;

import static com.albenex.pss.manager.auth.PssPermission.AUDIT_LOG_LANGUAGE_SELECT;
import static com.albenex.pss.manager.auth.PssPermission.LANGUAGE_SELECT;
import static com.albenex.pss.manager.model.custom_fields.CustomFields.canRead;
import static com.albenex.pss.manager.model.users.Silo.isSiloVisible;
import static com.albenex.pss.util.CollectionUtil.list;
import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;
import static jakarta.ws.rs.core.Response.Status.FORBIDDEN;
import static jakarta.ws.rs.core.Response.Status.NOT_FOUND;
import static jakarta.ws.rs.core.Response.Status.SERVICE_UNAVAILABLE;

import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.i18n.AuditUiBundle;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.OAuth2UserToken;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AttachedFile.AttachmentType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup.PssUserType;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.util.PssStringUtil;
import com.albenex.pss.manager.webserver.api.IncidentAllowedActions.ClipEditMode;
import com.albenex.pss.manager.webserver.api.dto.AttachedFileUploadMetadataAdto;
import com.albenex.pss.manager.webserver.api.dto.LocaleAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.SessionFeedsManager;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssApiKeyAuthenticator;
import com.albenex.pss.manager.webserver.auth.PssApiKeyBearerAuthenticator;
import com.albenex.pss.manager.webserver.auth.PssImpersonateUserProvider;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.MediaSessionRequestManager;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpCookies;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.Gson;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.Response.Status;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import waffle.util.AuthorizationHeader;

/**
 * Base class for all WS resources. This class provides protected methods which give access
 * to the underlying request, session and logic objects.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public abstract class PssResource
{
	/**
	 * Servlet-context attribute names under which the Logic and the authenticators are stored;
	 * getLogic and getAuthenticator read them back by these keys.
	 */
	public static final String LOGIC_INIT_PARAM = "PssResource-Logic";
	public static final String DIGEST_AUTHENTICATOR = "PssResource-DigestAuthenticator";
	public static final String BASIC_AUTHENTICATOR = "PssResource-BasicAuthenticator";
	public static final String BEARER_AUTHENTICATOR = "PssResource-BearerAuthenticator";

	public static final String USER_AGENT = "User-Agent";
	/**
	 * Sentinel a client sends in a password field to keep the stored password; isPasswordUpdated
	 * treats it, like null, as no change.
	 */
	public static final String PASSWORD_NO_CHANGE = "-(noChange)-";

	/**
	 * Stands for the logged-in user in user-name lists; the name-based sanitizers replace it with
	 * getLoggedInPssUser.
	 */
	public static final String CURRENT_USER_PLACEHOLDER = "@@me@@";

	public static final String ERR_NO_DATA = "No request data provided.";

	public enum ResourceView
	{
		FULL,
		SUMMARY,
		SEARCH
	}

	/**
	 * Supplied by each subclass; every helper here reaches the servlet context, request and
	 * response only through this context.
	 */
	protected abstract PssResourceContext getResourceContext();

	/**
	 * Throws a 503 WebApplicationException instead of returning null, so callers can use the
	 * result directly. A missing servlet context and a missing Logic attribute give different
	 * messages, the latter reported as the service starting up.
	 */
	protected Logic getLogic()
	{
		ServletContext servletContext = getResourceContext().getServletContext();
		if (servletContext == null)
		{
			throw new WebApplicationException(Response.status(SERVICE_UNAVAILABLE).entity("servletContext is unset").build());
		}
		Logic logic = (Logic) servletContext.getAttribute(LOGIC_INIT_PARAM);
		if (logic == null)
		{
			throw new WebApplicationException(Response.status(SERVICE_UNAVAILABLE).entity("Service starting up").build());
		}
		return logic;
	}

	protected DeviceLogic deviceLogic()
	{
		return getLogic().deviceLogic();
	}

	/**
	 * Picks the bearer authenticator only when the scheme starts with "Bearer", the optional
	 * feature is present, API key settings exist and bearer authentication is enabled in them. In
	 * every other case, including no scheme at all, the digest authenticator is returned. If the
	 * chosen attribute was never set in the servlet context, the result is null.
	 */
	protected PssApiKeyAuthenticator getAuthenticator(HttpServletRequest request)
	{
		ServletContext servletContext = getResourceContext().getServletContext();
		String auth = PssApiKeyAuthenticator.getAuthenticationScheme(request);
		PssApiKeyAuthenticator authenticator;

		if (auth != null && auth.startsWith("Bearer") && PssOptionalFeature.hasApiKeyBearerAuth() &&
			getLogic().getSettings().getApiKeySettings() != null && getLogic().getSettings().getApiKeySettings().bearerAuthenticationEnabled)
		{
			authenticator = (PssApiKeyBearerAuthenticator) servletContext.getAttribute(BEARER_AUTHENTICATOR);
		}
		else
		{
			authenticator = (PssApiKeyAuthenticator) servletContext.getAttribute(DIGEST_AUTHENTICATOR);
		}
		return authenticator;
	}

	protected MediaSessionRequestManager getMediaSessionRequestManager()
	{
		return getLogic().gridLogic().getMediaSessionRequestHandler();
	}

	/**
	 * Returns a NoopMediaGroup carrying a reason instead of null when there is no visit, the visit
	 * is temporary, there is no existing HTTP session, or the group id is empty. The checks run in
	 * that order, so the first failing one supplies the reason. Only when all pass is a media
	 * source fetched or created for the session and wrapped with the visit and group id.
	 */
	protected MediaGroup getMediaGroup(String mgroupid)
	{
		HttpServletRequest request = getResourceContext().getHttpRequest();
		PssVisit visit = getVisit();
		if (visit == null)
		{
			return new NoopMediaGroup("not authenticated");
		}
		if (visit.isTemporary())
		{
			return new NoopMediaGroup("media unavailable with sessionless auth");
		}
		// getSession(false) means asking for media never creates a session; a request without one
		// falls into the no-session case.
		HttpSession session = request.getSession(false);
		if (session == null)
		{
			return new NoopMediaGroup("no HTTP session");
		}
		if (StringUtil.isEmpty(mgroupid))
		{
			return new NoopMediaGroup("no mgroupid provided");
		}
		return new MediaGroupImpl(MediaSource.getOrCreateSource(getLogic(), visit, getMediaSessionRequestManager(), session), visit, mgroupid);
	}

	/**
	 * Returns null for a missing or temporary visit; otherwise creates a feed manager for the
	 * request's existing session, which getSession(false) never creates.
	 */
	protected SessionFeedsManager getSubscriptionManager()
	{
		HttpServletRequest request = getResourceContext().getHttpRequest();
		HttpSession session = request.getSession(false);
		PssVisit visit = getVisit();
		return visit == null || visit.isTemporary() ? null : getLogic().feedsLogic().createManager(session);
	}

	/**
	 * Turns an absent feed into a feed-expired exception, so callers of this method can rely on a
	 * non-null controller.
	 */
	protected FeedController getFeedController(String feedId)
	{
		final FeedController fc = getFeedControllerIfExists(feedId);

		if (fc == null)
		{
			throw PssWebApplicationException.newFeedExpired(feedId);
		}
		return fc;
	}

	protected FeedController getFeedControllerIfExists(String feedId)
	{
		return getSubscriptionManager().getFeed(feedId);
	}

	protected PssLoggedInUser getAuthenticatedUser()
	{
		return getVisit().getLoggedInUser();
	}

	protected PssSubject getAuthenticatedSubject()
	{
		return getVisit().getSubject();
	}

	/**
	 * Falls back to the logged-in user when the visit has no explicit default owner; the result is
	 * still null if neither exists.
	 */
	protected PssUserOrGroup getDefaultObjectOwner()
	{
		PssUserOrGroup defaultObjectOwner = getVisit().getDefaultObjectOwner();
		if (defaultObjectOwner == null)
		{
			defaultObjectOwner = getLoggedInPssUser();
		}
		return defaultObjectOwner;
	}

	/**
	 * @return the PssUser for the user who is currently logged in, or null if there isn't one
	 */
	protected PssUserOrGroup getLoggedInPssUser()
	{
		// A visit without a logged-in user yields null here rather than an exception.
		PssLoggedInUser u = getVisit().getLoggedInUser();
		return u == null ? null : u.getPssUser();
	}

	protected boolean isAuthenticatedUserAnAdmin()
	{
		PssSubject subject = getAuthenticatedSubject();
		return subject != null && subject.isAdmin();
	}

	/**
	 * Returns an empty immutable set when there is no subject, otherwise delegates to the role
	 * logic with the visit's subject.
	 */
	protected Set<PssPermission> getAssignablePermissions()
	{
		PssSubject subject = getAuthenticatedSubject();
		if (subject == null)
		{
			return Set.of();
		}

		return getLogic().roleLogic().getAssignablePermissions(subject);
	}

	/**
	 * Without a visit, PssRole.MAX_ASSIGNMENT_TIER is returned as the lowest assignable tier.
	 */
	protected int getLowestAssignableRoleTier()
	{
		PssVisit visit = getVisit();

		if (visit == null)
		{
			return PssRole.MAX_ASSIGNMENT_TIER;
		}
		return visit.getLowestAssignableRoleTier();
	}

	/**
	 * Gets the {@link AuditUser} which is used when creating audit log entries.
	 */
	protected AuditUser getAuditUser()
	{
		return getVisit().getAuditEntryUser();
	}

	/**
	 * Uses the visit's bundle when there is a visit; otherwise picks one from the Accept-Language
	 * header or the server settings through getDefaultUiBundle.
	 */
	protected UiBundle.Accessor getClientBundle()
	{
		PssVisit visit = getVisit();
		return visit != null ? visit.getClientBundle() : getDefaultUiBundle();
	}

	/**
	 * Gets an {@link AuditSession} which can be passed to methods of the audit logic,
	 * to allow an audit log entry to be created.
	 */
	public AuditSession getAuditSession()
	{
		// Works without a visit: the audit user is then null and only the request details go into
		// the audit session.
		PssVisit visit = getVisit();
		return AuditSession.from(visit == null ? null : visit.getAuditEntryUser(), getResourceContext().getHttpRequest());
	}

	protected boolean hasPermission(PssPermission permission)
	{
		return hasPermission(permission, getVisit());
	}

	/**
	 * Marks each locale as the server or client locale and strips the "c" action when the caller
	 * lacks LANGUAGE_SELECT, then sorts the list in place. Entries with devOnly false come before
	 * true, then advancedOnly false before true, then display-name order; a plain locale named
	 * "Zulu" therefore precedes an advanced-only "Albanian".
	 */
	protected List<LocaleAdto> getAvailableLocales(boolean enable, boolean seeSpecialLocales)
	{
		List<LocaleAdto> locales = UiBundle.getAvailableLocales(enable, seeSpecialLocales);
		String serverLocale = getLogic().getSettings().getServerLocale();
		PssVisit visit = getVisit();
		String clientLocale = visit != null ? visit.getLocale() : null;

		for (LocaleAdto l : locales)
		{
			// The permission answer is the same for every locale; it is simply evaluated once per
			// entry.
			if (!hasPermission(LANGUAGE_SELECT))
			{
				l.allowedActions = l.allowedActions.replace("c", ""); // always remove the client action if you don't have the permission
			}

			if (StringUtil.areEqual(l.localeName, serverLocale))
			{
				l.setServer(true);
			}

			if (StringUtil.areEqual(l.localeName, clientLocale))
			{
				l.setClient(true);
			}
		}

		locales.sort((l1, l2) -> {
			if (l1.devOnly != l2.devOnly)
			{
				return Boolean.compare(l1.devOnly, l2.devOnly);
			}
			else if (l1.advancedOnly != l2.advancedOnly)
			{
				return Boolean.compare(l1.advancedOnly, l2.advancedOnly);
			}
			else
			{
				return l1.localeDisplayName.compareTo(l2.localeDisplayName);
			}
		});

		return locales;
	}

	/**
	 * A null provider means no permission, so anonymous requests get false instead of an
	 * exception.
	 */
	protected boolean hasPermission(PssPermission permission, UserPermissionProvider provider)
	{
		return provider != null && provider.hasPermission(permission);
	}

	protected String getClientName()
	{
		return AuditSession.getClientName(getResourceContext().getHttpRequest());
	}

	/**
	 * Can return null; helpers that dereference the result directly, such as getAuthenticatedUser
	 * and getAuditUser, require a request that already has a visit.
	 */
	protected PssVisit getVisit()
	{
		HttpServletRequest request = getResourceContext().getHttpRequest();
		return PssVisit.get(request, false, false);
	}

	protected Silo getCurrentSilo()
	{
		PssVisit visit = getVisit();
		if (visit != null)
		{
			return visit.getSilo();
		}
		return null;
	}

	/**
	 * The lock owner pairs the audit user's name with the client name from the audit session; null
	 * only when getAuditSession returns null.
	 */
	protected WebLockOwner getWebLockOwner()
	{
		AuditSession session = getAuditSession();
		if (session != null)
		{
			return new WebLockOwner(session.user.getUserName(), session.client);
		}
		return null;
	}

	protected String getAgentString()
	{
		HttpServletRequest request = getResourceContext().getHttpRequest();

		return request.getHeader(USER_AGENT);
	}

	/**
	 * Convenience form that takes request and response from the resource context and the API key
	 * from the audit user of the authentication result.
	 */
	protected PssVisit createVisit(AuthenticateResult authResult, boolean autoLogoutIfInactive, String urlPrefix,
		boolean useCsrfToken, boolean useCsrfCookie, UiBundle.Accessor uiBundle, boolean manualElevation, LoginType loginType, PssSubject subject, String realmId, OAuth2UserToken userToken)
	{
		HttpServletRequest request = getResourceContext().getHttpRequest();
		HttpServletResponse response = getResourceContext().getHttpResponse();

		return createVisit(getLogic(), request, response, authResult, authResult.getAuditUser().getApiKey(),
			autoLogoutIfInactive, urlPrefix, useCsrfToken, useCsrfCookie, uiBundle, manualElevation, loginType, subject, realmId, userToken);
	}

	/**
	 * Creates a PssVisit instance and adds it into the current session as the property "VISIT".
	 */
	public static PssVisit createVisit(Logic logic, HttpServletRequest request, HttpServletResponse response, AuthenticateResult authResult, ApiKey apiKey,
		boolean autoLogoutIfInactive, String urlPrefix,
		boolean useCsrfToken, boolean useCsrfCookie,
		UiBundle.Accessor uiBundle, boolean manualElevation,
		LoginType loginType,
		PssSubject subject, String realmId, OAuth2UserToken userToken)
	{
		// A PssLoggedInUser is built only when authentication resolved a PSS user; otherwise the
		// visit carries no logged-in user.
		PssLoggedInUser loggedInUser = authResult.getPssUser() != null ? new PssLoggedInUser(logic, authResult.getPssUser(), manualElevation) : null;
		PssVisit visit = new PssVisit(logic, authResult.getAuditUser(), loggedInUser, apiKey, subject, uiBundle, loginType);
		// With CSRF enabled, a 24-character token drawn from digits and lowercase letters is
		// stored on the visit. With the cookie flag it is also sent as the "csrfToken" cookie,
		// marked secure only over HTTPS, with the SameSite value taken from the init settings.
		if (useCsrfToken)
		{
			final String token = PssStringUtil.createRandomKey("0123456789abcdefghijklmnopqrstuvwxyz", 24);
			visit.setCsrfToken(token);
			if (useCsrfCookie)
			{
				HttpCookies.setOrUpdateCookie(request, response, "csrfToken", token, request.isSecure(), true, logic.getInitSettings().getWebHttpSameSiteCookies());
			}
		}
		visit.setAutoLogoutIfInactive(autoLogoutIfInactive);
		visit.setCustomUrlPrefix(urlPrefix);
		// The special login mode must be copied before the elevation flag is added, because
		// setting it afterwards would overwrite the added flag.
		visit.setSpecialLoginMode(authResult.getSpecialLoginMode());
		if (loggedInUser != null && loggedInUser.requiresElevation())
		{
			// the user's role requires elevation
			visit.addSpecialLoginMode(16);
		}
		visit.setRealmId(realmId);
		visit.setUserToken(userToken);

		// getSession() creates a session when none exists; storing the visit under "VISIT" is what
		// lets later getVisit calls on this session find it.
		request.getSession().setAttribute("VISIT", visit);
		return visit;
	}

	/**
	 * Both null and 0 mean no date, so the epoch itself cannot be passed; 1000L, for example,
	 * gives one second after the epoch.
	 */
	protected Date dateTimeFromLong(Long l)
	{
		if (l == null || l == 0L)
		{
			return null;
		}
		return new Date(l);
	}

	/**
	 * Same null and 0 rule; the millisecond value is read as a UTC midnight instant and converted
	 * to a LocalDate.
	 */
	protected LocalDate localDateFromUtcMidnightLong(Long l)
	{
		if (l == null || l == 0L)
		{
			return null;
		}
		return DateUtil.utcMidnightDateToLocalDate(new Date(l));
	}

	/**
	 * Sanitizes a collection of strings representing PSS user names
	 */
	protected List<PssUserOrGroup> sanitizeUsersFromNames(Collection<String> userNames, String wrongTypeErrorCode)
	{
		// Every resolved entry must be a user; any group found makes the call fail with
		// wrongTypeErrorCode.
		return sanitizeUsersAndGroupsFromNames(userNames, PssUserType.USER, wrongTypeErrorCode);
	}

	/**
	 * Sanitizes a collection of strings representing PSS users or groups names, without checking for type.
	 */
	protected List<PssUserOrGroup> sanitizeUsersAndGroupsFromNames(Collection<String> userNames)
	{
		return sanitizeUsersAndGroupsFromNames(userNames, null, null);
	}

	/**
	 * Pattern lookup by name in a read-only context; unlike the sanitize methods, this method does
	 * not itself check for zero matches.
	 */
	protected List<PssUserOrGroup> findUsersAndGroupsFromWildcards(String name)
	{
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
		{
			return ctxt.db.pssUsersAndGroups.findByNameLike(name, null);
		}
	}

	/**
	 * @param requiredType if not null, require users to be of this type
	 * @param wrongTypeErrorCode the error code to reject non-matching users
	 */
	protected List<PssUserOrGroup> sanitizeUsersAndGroupsFromNames(Collection<String> userNames, PssUserType requiredType, String wrongTypeErrorCode)
	{
		// Null or empty input gives null, not an empty list, so callers must handle null.
		if (userNames == null || userNames.isEmpty())
		{
			return null;
		}
		else if (userNames.size() == 1 && userNames.contains(CURRENT_USER_PLACEHOLDER))
		{
			return list(getLoggedInPssUser());
		}

		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
		{
			// The HashSet drops duplicates, so a name listed twice yields one entry, and the input
			// order is not kept in the result.
			final HashSet<PssUserOrGroup> users = new HashSet<>();
			for (String operatorName : userNames)
			{
				if (operatorName.equals(CURRENT_USER_PLACEHOLDER))
					users.add(getLoggedInPssUser());
				else
				{
					// Unknown names are skipped silently; with one known and one unknown name,
					// only the known entry comes back.
					final PssUserOrGroup user = ctxt.db.pssUsersAndGroups.findByName(operatorName, true);
					if (user != null)
						users.add(user);
				}
			}
			// Fails only when no name resolved at all; the error code depends on requiredType, and
			// the message lists every requested name joined with ", ".
			if (users.isEmpty())
				throw new PssWebApplicationException(requiredType == PssUserType.USER ? "errorUnknownUser" : "errorUnknownUserOrGroup", StringUtils.join(userNames, ", "));

			final List<PssUserOrGroup> results = new ArrayList<>(users);
			// The type check runs after resolution, so one resolved entry of the wrong type fails
			// the whole call even when the others match.
			if (requiredType != null)
				testCollectionForUserType(results, requiredType, wrongTypeErrorCode);

			return results;
		}
	}

	/**
	 * Sanitizes a single user from a UserNameAdto
	 */
	protected PssUserOrGroup sanitizeUserFromDto(UserNameAdto userAdto, boolean allowDeleted, String wrongTypeErrorCode)
	{
		return sanitizeUserOrGroupFromDto(userAdto, allowDeleted, PssUserType.USER, wrongTypeErrorCode);
	}

	/**
	 * Sanitizes a single user or group from a UserNameAdto, without checking for type
	 */
	protected PssUserOrGroup sanitizeUserOrGroupFromDto(UserNameAdto userAdto, boolean allowDeleted)
	{
		return sanitizeUserOrGroupFromDto(getLogic(), getCurrentSilo(), userAdto, allowDeleted, null, null);
	}

	/**
	 * Sanitizes a single user or group from a UserNameAdto, with optional typechecking
	 */
	protected PssUserOrGroup sanitizeUserOrGroupFromDto(UserNameAdto userAdto, boolean allowDeleted, PssUserType requiredType, String wrongTypeErrorCode)
	{
		return sanitizeUserOrGroupFromDto(getLogic(), getCurrentSilo(), userAdto, allowDeleted, requiredType, wrongTypeErrorCode);
	}

	/**
	 * Sanitizes a list of UserNameAdto objects
	 */
	protected List<PssUserOrGroup> sanitizeUsersOrGroupsFromDtos(Collection<UserNameAdto> userNames)
	{
		return sanitizeUsersOrGroupsFromDtos(getLogic(), getCurrentSilo(), userNames, "errorUnknownUserOrGroup");
	}

	/**
	 * Maps requiredType to the not-found code: null gives errorUnknownUserOrGroup, USER gives
	 * errorUnknownUser, any other type errorUnknownGroup. The single DTO is resolved first,
	 * deleted entries are then rejected unless allowDeleted, and finally the type is checked
	 * against wrongTypeErrorCode.
	 */
	protected static PssUserOrGroup sanitizeUserOrGroupFromDto(Logic logic, Silo currentSilo, UserNameAdto userAdto, boolean allowDeleted, PssUserType requiredType, String wrongTypeErrorCode)
	{
		final String errorCode = requiredType == null ? "errorUnknownUserOrGroup" : requiredType == PssUserType.USER ? "errorUnknownUser" : "errorUnknownGroup";
		final List<PssUserOrGroup> ugs = sanitizeUsersOrGroupsFromDtos(logic, currentSilo, Collections.singletonList(userAdto), errorCode);
		if (!allowDeleted)
			testCollectionForDeletedUsersOrGroups(ugs);
		// When the lookup returns, the list holds the one entry the single DTO resolved to.
		final PssUserOrGroup ug = ugs.get(0);
		if (requiredType != null && requiredType != ug.getType())
			throw new PssWebApplicationException(wrongTypeErrorCode, ug.toString());

		return ug;
	}

	/**
	 * Stricter than the name-based sanitizer: any DTO that does not resolve, or resolves to an
	 * entry whose silo is not visible from currentSilo, throws with noSuchUserErrorCode. Null or
	 * empty input gives an empty list, and duplicates collapse through the HashSet.
	 */
	protected static List<PssUserOrGroup> sanitizeUsersOrGroupsFromDtos(Logic logic, Silo currentSilo, Collection<UserNameAdto> userNames, String noSuchUserErrorCode)
	{
		if (userNames == null || userNames.isEmpty())
			return CollectionUtil.<PssUserOrGroup>list();

		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
		{
			final HashSet<PssUserOrGroup> users = new HashSet<>();
			for (UserNameAdto userName : userNames)
			{
				final PssUserOrGroup userOrGroup;
				// The id takes precedence over the name when both are set; a DTO with neither is a
				// 400 error.
				if (userName.id != null)
				{
					userOrGroup = ctxt.db.pssUsersAndGroups.getById(userName.id, true);
					// A missing entry and one in a silo not visible from currentSilo raise the
					// same error, so the response does not tell the two apart.
					if (userOrGroup == null || !isSiloVisible(userOrGroup.getSilo(), currentSilo))
						throw new PssWebApplicationException(noSuchUserErrorCode, "ID " + userName.id);
				}
				else if (userName.name != null)
				{
					userOrGroup = ctxt.db.pssUsersAndGroups.findByName(userName.name, true);
					if (userOrGroup == null || !isSiloVisible(userOrGroup.getSilo(), currentSilo))
						throw new PssWebApplicationException(noSuchUserErrorCode, userName.name);
				}
				else
				{
					throw badRequest("User has no id or name");
				}

				users.add(userOrGroup);
			}
			return new ArrayList<>(users);
		}
	}

	/**
	 * Delegates to the static form with this resource's Logic.
	 */
	protected List<Device> sanitizeDevices(Collection<String> devicePatterns,
		boolean byDisplayId)
	{
		return sanitizeDevices(getLogic(), devicePatterns, byDisplayId);
	}

	/**
	 * Sanitizes a collection of strings representing device display ids.  If
	 * none of them matches a device exactly, they are treated as wildcard
	 * patterns instead.
	 *
	 * @param devicePatterns the patterns representing devices to be searched
	 *
	 * @return a List of devices matching any of the strings (no duplicates).
	 */
	protected List<Device> sanitizeDevicesFromWildcards(Collection<String> devicePatterns)
	{
		// Tries exact display-id matches first; only when no pattern matches any device, so that
		// the sanitizer throws, are all patterns retried as wildcards. If even one pattern matches
		// exactly, the others are not retried as wildcards.
		try
		{
			return sanitizeDevices(devicePatterns, true);
		}
		catch (PssWebApplicationException e)
		{
			return findDevicesFromWildcards(devicePatterns);
		}
	}

	/**
	 * Returns null for null or empty input; matches from all patterns are merged without
	 * duplicates.
	 */
	protected List<Device> findDevicesFromWildcards(Collection<String> displayIds)
	{
		if (displayIds == null || displayIds.isEmpty())
		{
			return null;
		}
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
		{
			final HashSet<Device> devices = new HashSet<>();
			for (String displayId : displayIds)
			{
				devices.addAll(ctxt.db.devices.findByDisplayIdLike(displayId));
			}
			return new ArrayList<>(devices);
		}
	}

	/**
	 * With byDisplayId every device sharing that display id is added; otherwise each entry must be
	 * an exact device id. Unmatched entries are skipped, an error is thrown only when none match,
	 * and empty input gives null.
	 */
	protected static List<Device> sanitizeDevices(Logic logic, Collection<String> devicePatterns,
		boolean byDisplayId)
	{
		if (devicePatterns == null || devicePatterns.isEmpty())
		{
			return null;
		}
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
		{
			final HashSet<Device> devices = new HashSet<>();
			for (String devicePattern : devicePatterns)
			{
				if (byDisplayId)
				{
					devices.addAll(ctxt.db.devices.findByDisplayId(devicePattern));
				}
				else
				{
					Device device = ctxt.db.devices.findByDid(devicePattern, false);
					if (device != null)
					{
						devices.add(device);
					}
				}
			}
			if (devices.isEmpty())
			{
				throw new PssWebApplicationException("errorUnknownDevice", StringUtils.join(devicePatterns, ", "));
			}
			return new ArrayList<>(devices);
		}
	}

	/**
	 * Same shape as sanitizeDevices: short-id lookups or exact ids, unmatched entries skipped, and
	 * "dockControllerErrorUnknown" only when nothing at all matches.
	 */
	protected List<DockController> sanitizeDockControllers(Collection<String> dockControllerPatterns, boolean byShortId)
	{
		if (dockControllerPatterns == null || dockControllerPatterns.isEmpty())
		{
			return null;
		}

		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
		{
			final HashSet<DockController> dockControllers = new HashSet<>();

			for (String dockControllerPattern : dockControllerPatterns)
			{
				if (byShortId)
				{
					dockControllers.addAll(ctxt.db.dockControllers.findByShortId(dockControllerPattern));
				}
				else
				{
					DockController dockController = ctxt.db.dockControllers.findByDid(dockControllerPattern);
					if (dockController != null)
					{
						dockControllers.add(dockController);
					}
				}
			}

			if (dockControllers.isEmpty())
			{
				throw new PssWebApplicationException("dockControllerErrorUnknown", StringUtils.join(dockControllerPatterns, ", "));
			}

			return new ArrayList<>(dockControllers);
		}
	}

	/**
	 * The input is trimmed before parsing, and any parse failure becomes a 400 "Invalid UUID"
	 * instead of an IllegalArgumentException.
	 */
	protected static UUID sanitizeUUID(String rawUUID)
	{
		try
		{
			return UUID.fromString(StringUtil.trimToEmpty(rawUUID));
		}
		catch (IllegalArgumentException e)
		{
			throw badRequest("Invalid UUID");
		}
	}

	/**
	 * The caller's own silo always wins; siloId is only used when the visit has no silo. Then -1
	 * selects Silo.NO_SILO and any other id builds an unsaved Silo holding just that id, so 7
	 * gives a Silo with id 7. A null siloId with no current silo yields null.
	 */
	protected Silo getFilterSiloFromId(Long siloId)
	{
		Silo silo = getCurrentSilo();
		if (silo == null && siloId != null)
		{
			if (siloId == -1)
			{
				silo = Silo.NO_SILO;
			}
			else
			{
				silo = new Silo();
				silo.setId(siloId);
			}
		}
		return silo;
	}

	protected OwnedItemVisibility getPermittedVideoFileVisibility(boolean includeLive, boolean includeDeleted,
		boolean owned, boolean shared, boolean supervised)
	{
		return VideoFileFilter.getPermittedVideoFileVisibility(getVisit(), includeLive, includeDeleted, owned, shared, supervised, false);
	}

	protected OwnedItemVisibility getPermittedIncidentVisibility(boolean includeLive, boolean includeDeleted,
		boolean owned, boolean shared, boolean supervised)
	{
		return IncidentFilter.getPermittedIncidentVisibility(getVisit(), includeLive, includeDeleted, owned, shared, supervised);
	}

	/**
	 * Null and child incidents both give 404, so allowed actions are never built here for a child
	 * incident; the playback-reason recording threshold comes from the settings.
	 */
	protected IncidentAllowedActions getAllowedActionsForVisibleIncident(final Incident incident,
		final IncidentAllowedActions.ClipEditMode incidentEditMode)
	{
		if (incident == null || incident.isChildIncident())
		{
			throw new WebApplicationException(Status.NOT_FOUND);
		}

		return new IncidentAllowedActions(incident, getVisit(), incidentEditMode,
			getLogic().getSettings().getPlaybackReasonRequiredRecordingTimeThreshold());
	}

	protected IncidentAllowedActions getAllowedActionsForExistingVisibleIncident(final Incident incident)
	{
		return getAllowedActionsForVisibleIncident(incident, ClipEditMode.EXISTING);
	}

	/**
	 * @throws an exception if the collection contains a deleted user or group
	 */
	protected static void testCollectionForDeletedUsersOrGroups(Collection<? extends PssUserOrGroup> ugs)
	{
		for (final PssUserOrGroup ug : ugs)
		{
			if (ug.isDeleted())
			{
				throw new PssWebApplicationException("errorUserOrGroupDeleted", ug.toString());
			}
		}
	}

	/**
	 * @param  previousUgs the collection of previous users or groups.
	 * @param  newUgs the collection of new users or groups.
	 *
	 * @throws an exception if the there is a new deleted user or group that was not in previousUgs.
	 */
	protected static void testCollectionsForAddedDeletedUsersOrGroups(Collection<? extends PssUserOrGroup> previousUgs, Collection<? extends PssUserOrGroup> newUgs)
	{
		// Only entries of newUgs absent from previousUgs are checked, so a deleted entry already
		// present may stay while adding a new deleted one fails.
		final List<PssUserOrGroup> delta = new ArrayList<>();
		for (PssUserOrGroup user : newUgs)
		{
			if (!previousUgs.contains(user))
			{
				delta.add(user);
			}
		}

		if (!delta.isEmpty())
		{
			testCollectionForDeletedUsersOrGroups(delta);
		}
	}

	protected static void testCollectionForUserType(Collection<PssUserOrGroup> ugs, PssUserType requiredType, String errorCode)
	{
		for (PssUserOrGroup ug : ugs)
			if (ug.getType() != requiredType)
				throw new PssWebApplicationException(errorCode, ug.toString());
	}

	/**
	 * Copies by serialising to JSON and back with the web API Gson; anything this Gson does not
	 * serialise is not copied, and the copy has the runtime class of o.
	 */
	@SuppressWarnings("unchecked")
	protected static <T> T gsonClone(T o)
	{
		if (o == null)
		{
			return null;
		}
		Gson gson = MetadataGsonBuilder.createWebApiGson(false);

		return (T) gson.fromJson(gson.toJson(o), o.getClass());
	}

	/**
	 * Empty values pass; only a non-empty value longer than maxLength fails with a 400.
	 */
	protected void validateOptionalStringField(final String value, final String fieldName, final int maxLength)
	{
		if (!StringUtil.isEmpty(value) && value.length() > maxLength)
		{
			throw new WebApplicationException(Response.status(BAD_REQUEST).entity("Field " + fieldName + " maximum length is " + maxLength).build());
		}
	}

	/**
	 * Emptiness is checked first; with maxLength 10, an 11-character value fails with the length
	 * message.
	 */
	protected void validateMandatoryStringField(final String value, final String fieldName, final int maxLength)
	{
		if (StringUtil.isEmpty(value))
		{
			throw new WebApplicationException(Response.status(BAD_REQUEST).entity("Field " + fieldName + " must be provided").build());
		}
		else if (value.length() > maxLength)
		{
			throw new WebApplicationException(Response.status(BAD_REQUEST).entity("Field " + fieldName + " maximum length is " + maxLength).build());
		}
	}

	/**
	 * Both bounds are inclusive: with min 1 and max 5, the values 1 and 5 pass while 0 and 6 fail;
	 * null is rejected before the range check.
	 */
	protected void validateRangeValue(final Integer value, final String fieldName, final int min, final int max)
	{
		if (value == null)
		{
			throw badRequest("Field " + fieldName + " must be provided.");
		}
		else if (value < min || value > max)
		{
			throw badRequest("Field " + fieldName + " must be in range [" + min + " - " + max + "]");
		}
	}

	/**
	 * Only the security package in the Authorization header is inspected; no header gives false,
	 * and only "Negotiate" or "NTLM" give true.
	 */
	protected boolean isPassthroughAuthRequest()
	{
		HttpServletRequest request = getResourceContext().getHttpRequest();
		AuthorizationHeader authorizationHeader = new AuthorizationHeader(request);
		if (authorizationHeader.isNull())
			// no auth header set
			return false;
		// if auth header is set, then check if "Negotiate"/"NTLM" is set, indicating it's intended that passthrough is used
		String pkg = authorizationHeader.getSecurityPackage();
		return StringUtil.areEqual(pkg, "Negotiate") ||
			StringUtil.areEqual(pkg, "NTLM");
	}

	protected AuthProcessResponseDto getPassthroughIdentity(String realmId) throws PssLoginException
	{
		return getLogic().getVdsAuthenticationManagerLogic().authenticate(realmId, getResourceContext().getHttpRequest(), getResourceContext().getHttpResponse());
	}

	public static WebApplicationException notFound(final String errorMessage)
	{
		return webException(NOT_FOUND, errorMessage);
	}

	public static WebApplicationException notFound()
	{
		return notFound(null);
	}

	public static WebApplicationException forbidden(final String errorMessage)
	{
		return webException(FORBIDDEN, errorMessage);
	}

	public static WebApplicationException forbidden()
	{
		return forbidden(null);
	}

	public static WebApplicationException badRequest(final String errorMessage)
	{
		return webException(BAD_REQUEST, errorMessage);
	}

	public static WebApplicationException noData()
	{
		return badRequest(ERR_NO_DATA);
	}

	/**
	 * A null or empty message gives a response with the status only and no body.
	 */
	public static WebApplicationException webException(final Response.Status status, final String errorMessage)
	{
		Response.ResponseBuilder resp = Response.status(status);
		if (StringUtil.isNotEmpty(errorMessage))
		{
			resp = resp.entity(errorMessage);
		}
		return new WebApplicationException(resp.build());
	}

	protected UiBundle.Accessor getDefaultUiBundle()
	{
		return getUiBundle(getLogic(), getResourceContext().getHttpRequest().getHeader("Accept-Language"));
	}

	/**
	 * When the server-locale-for-login setting is on, the Accept-Language header is ignored; if
	 * the header yields no bundle, the server bundle is used.
	 */
	public static UiBundle.Accessor getUiBundle(Logic logic, String acceptLanguageHeader)
	{
		UiBundle.Accessor uiBundle = null;

		if (!logic.getSettings().getUseServerLocaleForLogin())
		{
			// Only use locale header if use of server locale at login is disabled:
			uiBundle = UiBundle.getUiBundleFromLocaleHeader(acceptLanguageHeader);
		}
		if (uiBundle == null)
		{
			uiBundle = logic.getServerBundle();
		}
		return uiBundle;
	}

	protected AttachedFileUploadMetadataAdto createAttachedFile(AttachedFileUploadMetadataAdto data, AttachmentType attachmentType)
	{
		return AttachedFiles.createAttachedFile(data, getResourceContext().getHttpRequest(), getLogic(), attachmentType);
	}

	protected AttachedFile attachUploadedFile(long fileId)
	{
		return AttachedFiles.getUploadedAttachedFile(getResourceContext().getHttpRequest(), fileId);
	}

	/**
	 * @param filename filename to be shown to the client when they download the file
	 * @param auditTemplateType audit entry type to be logged
	 */
	protected Response createFileDownloadResponse(Object entity, String filename, AuditTemplateType auditTemplateType)
	{
		// The download filename doubles as the only audit parameter.
		return createFileDownloadResponseWithAuditTemplateAndParams(entity, filename, auditTemplateType, filename);
	}

	/**
	 * @param filename filename to be shown to the client when they download the file
	 * @param auditTemplateType audit entry type to be logged
	 * @param objects objects to be logged as parameters
	 */
	protected Response createFileDownloadResponseWithAuditTemplateAndParams(Object entity, String filename, AuditTemplateType auditTemplateType, Object... objects)
	{
		return createFileDownloadResponseWithAuditEntry(entity, filename, AuditEntryBuilder.create(getAuditSession()), auditTemplateType, objects);
	}

	/**
	 * @param filename filename to be shown to the client when they download the file
	 * @param auditTemplateType audit entry type to be logged
	 * @param objects objects to be logged as parameters
	 */
	protected Response createFileDownloadResponseWithAuditEntry(Object entity, String filename, AuditEntryBuilder auditEntryBuilder, AuditTemplateType auditTemplateType, Object... objects)
	{
		// The audit entry is written before the response is built, so the download is logged even
		// if the client never receives the body; a null template skips auditing.
		if (auditTemplateType != null)
		{
			getLogic().auditLogic().logAudit(auditEntryBuilder, auditTemplateType, objects);
		}
		// The download cookie is created with true here, while createFailedFileDownloadResponse
		// passes false; it is marked secure only over HTTPS.
		final ResponseBuilder builder = Response.ok(entity)
			.type(MediaType.APPLICATION_OCTET_STREAM_TYPE)
			.header("Content-Disposition", FileUtil.filenameAsCDAttachment(filename)) // Content-Disposition controls the default filename.
			.header("Set-Cookie", HttpUtil.createFileDownloadCookie(getResourceContext().getHttpRequest(), true, useSecureCookies()));
		return builder.build();
	}

	protected Response createFailedFileDownloadResponse(int status)
	{
		return Response.status(status)
			.header("Set-Cookie", HttpUtil.createFileDownloadCookie(getResourceContext().getHttpRequest(), false, useSecureCookies()))
			.build();
	}

	protected Response createFailedFileDownloadResponse(Status status)
	{
		return createFailedFileDownloadResponse(status.getStatusCode());
	}

	/**
	 * Null and the no-change sentinel both mean the password stays as it is.
	 */
	protected static boolean isPasswordUpdated(String password)
	{
		return password != null && !password.equals(PASSWORD_NO_CHANGE);
	}

	protected Predicate<CustomField> canReadFieldPredicate()
	{
		// The visit is captured once when the predicate is made, so later tests use that visit
		// even if the session changes.
		final PssVisit visit = getVisit();
		return cf -> canRead(cf, visit);
	}

	protected static boolean isTrue(Boolean b)
	{
		return ObjectUtil.isTrue(b);
	}

	/**
	 * Returns a Not Modified response if the request's If-None-Match header equals {@code etag}.
	 * Otherwise, builds the response from the entity supplied by {@code producer}.
	 * The ETag header is set in both cases.
	 */
	protected Response ifNoneMatch(String etag, Supplier<?> producer)
	{
		// Exact string comparison: a weak tag or a list of tags in If-None-Match does not match.
		// On a match a 304 is built without calling the producer. The producer may return a
		// ResponseBuilder to set its own status or headers; any other value is wrapped as a 200.
		// ETag and must-revalidate cache control are added in both cases.
		final String ifMatch = getResourceContext().getHttpRequest().getHeader("If-None-Match");
		final ResponseBuilder builder;

		if (ifMatch != null && ifMatch.equals(etag))
		{
			builder = Response.notModified();
		}
		else
		{
			final Object entity = producer.get();
			if (entity instanceof ResponseBuilder)
			{
				builder = (ResponseBuilder) entity;
			}
			else
			{
				builder = Response.ok(entity);
			}
		}

		builder.header("ETag", etag);
		final CacheControl cc = new CacheControl();
		cc.setMustRevalidate(true);
		return builder.cacheControl(cc).build();
	}

	/**
	 * Returns null for an empty searchAs; impersonation requires an API-key login and an existing
	 * user, otherwise the request fails with 400. The read-only context stays open across both
	 * lookups.
	 */
	protected PssImpersonateUserProvider getPssImpersonateUserProvider(String searchAs)
	{
		try (PssHibernateThreadContext ignored = getLogic().getReadOnlyContext())
		{
			if (!StringUtil.isNotEmpty(searchAs))
			{
				return null;
			}

			if (getAuditUser().getApiKey() == null)
			{
				throw badRequest("To search on behalf of a user, you should log in using an API Key");
			}

			final PssUserOrGroup pssImpersonateUser = getLogic().userAndGroupLogic().findPssUser(searchAs);
			if (pssImpersonateUser == null)
			{
				throw badRequest("Could not find user");
			}

			return new PssImpersonateUserProvider(getLogic(), pssImpersonateUser);
		}
	}

	/**
	 * Falls back to the visit itself when no impersonation is requested.
	 */
	protected UserPermissionProvider getVisitOrImpersonateUserProvider(String searchAs)
	{
		final PssImpersonateUserProvider impersonateUserProvider = getPssImpersonateUserProvider(searchAs);
		return impersonateUserProvider == null ? getVisit() : impersonateUserProvider;
	}

	protected PssUserStats getLoggedInUserStats(PssUserOrGroup loggedInUser)
	{
		if (loggedInUser == null)
		{
			return null;
		}

		// Uses a writable context and commits, because getOrCreate may insert a new stats row.
		try (PssHibernateThreadContext ctxt = getLogic().getContext())
		{
			final PssUserStats stats = ctxt.db.pssUserStats.getOrCreate(loggedInUser);
			ctxt.commit();
			return stats;
		}
	}

	protected boolean useSecureCookies()
	{
		return getResourceContext().getHttpRequest().isSecure();
	}

	protected MediaGroupBatchCookieDirectiveTarget getResponseMediaCookieTarget()
	{
		// For each source, no server means a Set-Cookie header with the media session cookie,
		// while a server means an X-Media-Cookie-Setup directive for that server; a null source
		// adds nothing.
		return (source, server) -> {
			if (source != null)
			{
				if (server == null)
				{
					getResourceContext().getHttpResponse().addHeader("Set-Cookie", source.getMediaSessionCookieValue(false, useSecureCookies()));
				}
				else
				{
					getResourceContext().getHttpResponse().addHeader("X-Media-Cookie-Setup", source.getCookieSetupDirective(server));
				}
			}
		};
	}

	protected void clearSession(HttpServletRequest request)
	{
		// Cleared before invalidation because getVisit reads the visit from the session, which is
		// gone afterwards; the media cookie is then deleted on the client even when there was no
		// session.
		clearCalipsaToken();

		final HttpSession session = request.getSession(false);
		if (session != null)
		{
			session.invalidate();
		}

		clearMediaSessionCookie();
	}

	protected void clearMediaSessionCookie()
	{
		// Remove the cookie from the client:
		getResourceContext().getHttpResponse().addHeader("Set-Cookie", MediaSource.getMediaSessionDeleteCookieValue());
	}

	protected void clearCalipsaToken()
	{
		getLogic().calipsaRedactionLogic().clearVisit(getVisit());
	}

	protected CFLocale getLocale()
	{
		PssVisit visit = getVisit();
		// Pairs the client's locale, null without a visit, with the server locale.
		return new CFLocale(visit != null ? visit.getLocale() : null, getLogic().getSettings().getServerLocale());
	}

	/**
	 * Without the permission the answer is always "en", whatever is passed. Otherwise the
	 * argument, or the requested locale when it is null, is kept only if it is an audit locale
	 * name; a code missing from that list, say "xx", also gives "en".
	 */
	protected String normalizeLanguageCode(String languageCode)
	{
		// Fall back to English without the permission to select the audit log language
		if (!hasPermission(AUDIT_LOG_LANGUAGE_SELECT))
		{
			return "en";
		}
		String locale = languageCode != null ? languageCode : getLocale().getRequestedLocale();
		return isAValidLanguage(locale) ? locale : "en";
	}

	private boolean isAValidLanguage(String locale)
	{
		return AuditUiBundle.getAuditLocaleNames().contains(locale);
	}

	/**
	 * Exact resolution comes first; when it throws because nothing resolved, only the first entry
	 * is used as a wildcard and the rest are ignored. Null or empty input gives null.
	 */
	protected List<PssUserOrGroup> sanitizeUsersAndGroupsFromNamesAndWildcards(List<String> usersList)
	{
		if (usersList != null && !usersList.isEmpty())
		{
			try
			{
				return sanitizeUsersAndGroupsFromNames(usersList);
			}
			catch (PssWebApplicationException e)
			{
				String probableWildcardExpression = usersList.get(0);
				return findUsersAndGroupsFromWildcards(probableWildcardExpression);
			}
		}
		return null;
	}
}
