/*
 * Logs in a user whose identity was already established by an external authentication step,
 * running every step inside one outer database context. The flow maps the identity's fqn to a PSS
 * user and opens an audit session. It then syncs Windows groups when the realm asks for it, audits
 * account creation, checks the login permission and applies the license agreement. Finally it
 * either sends a login email or audits the SSO login. Each failure writes an audit entry and then
 * throws PssLoginException, and doLog commits right after every audit write.
 */
package com.albenex.pss.manager.model.delegate;

import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditStatus;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.TwoFactorAuthenticationType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * Handles a user logging in via a 3rd party, e.g. Windows Auth
 * 
 */
public class SsoLoginDelegate {

	private static final Log LOG = Log.makeLog();
	private final Logic logic;
	private final PssServerListenerSet listeners;
	private final LicenseAgreementDelegate licenseAgreementDelegate;

	public SsoLoginDelegate(Logic logic, PssServerListenerSet listeners, LicenseAgreementDelegate licenseAgreementDelegate) {
		this.logic = logic;
		this.listeners = listeners;
		this.licenseAgreementDelegate = licenseAgreementDelegate;
	}

	/**
	 * Inputs for one SSO login; the URL, login code, prefix flag and uiBundle are used only when a
	 * login email is sent.
	 */
	public record SsoLoginParams(
			AuthProcessResponseDto windowsIdentity,
			String machineName,
			PssPermission permission,
			boolean userAgreementConfirmed,
			boolean createdOrReenabled,
			RealmSettings realmSettings,

			String requestedUrl,
			String loginUrlCode,

			boolean nameMapsToAuthenticationId,

			String originUrl,
			boolean hasCustomUrlPrefix,
			UiBundle.Accessor uiBundle) {}

	/**
	 * Commits three times: after creating the audit user, after the license and login-stats step,
	 * and after two-factor handling. Work already committed stays in place when a later step
	 * throws.
	 */
	public AuthenticateResult loginSingleSignonUser(SsoLoginParams ssoLoginParams) throws PssLoginException {
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
			// Output parameter that findUserForRealm fills with the name it actually matched;
			// later used in audit and log text.
			AtomicReference<String> usedName = new AtomicReference<>();
			PssUserOrGroup user = getUserAndSetUserName(ssoLoginParams, ctxt, usedName);
			// Finds or creates the audit record for the mapped user with full auditing; the
			// session built next ties later audit entries to this user and machine.
			AuditUser auditUser = ctxt.db.auditUsers.findOrCreate(user, null, AuditStatus.FULL_AUDIT, false);
			AuditSession auditSession = new AuditSession(auditUser, ssoLoginParams.machineName());
			ctxt.commit();
			// Group sync does not take ctxt; it runs after the audit user has been committed.
			updateGroupMembershipIfRequiredForWindowsAuthAndAutoSet(ssoLoginParams, usedName, user);

			logCreationIfRequired(ssoLoginParams, ctxt, usedName.get(), user, auditSession);
			// Throws when the permission is missing, which can happen after a creation event has
			// already been audited.
			PssSubject subject = checkPermissions(ssoLoginParams, ctxt, auditUser, auditSession, user);
			LicenseAgreementDelegate.LicenseLoggingParams params = new LicenseAgreementDelegate.LicenseLoggingParams(
					ctxt.db.auditEntries, ctxt.db.auditLogTranslations, ctxt.db.pssUserStats, auditSession);
			licenseAgreementDelegate.checkLicenseAgreementAndUpdateLoginStats(params, subject,
					ssoLoginParams.userAgreementConfirmed());
			ctxt.commit();

			AuthenticateResult authResult = new AuthenticateResult(auditUser, user, false);
			handleTwoFactorAuth(ssoLoginParams, ctxt, auditSession, authResult);
			ctxt.commit();
			return authResult;
		}
	}

	/**
	 * Groups are synced only for WINDOWS_AUTH realms with autoSetGroupMembership on. A null group
	 * list is skipped with a warning, but an empty list still reaches updateGroupMembership and
	 * removes every group from the user.
	 */
	private void updateGroupMembershipIfRequiredForWindowsAuthAndAutoSet(SsoLoginParams ssoLoginParams,
			AtomicReference<String> usedName, PssUserOrGroup user) {
		if (ssoLoginParams.realmSettings().authType == RealmSettings.RealmAuthType.WINDOWS_AUTH) {
			if (ssoLoginParams.realmSettings().autoSetGroupMembership) {
				if (ssoLoginParams.windowsIdentity().groups != null) {
					updateGroupMembership(ssoLoginParams.windowsIdentity(), user);
				} else {
					LOG.warn("Auto group update skipped for user: %s", usedName.get());
				}
			}
		}
	}

	/**
	 * Chooses the audit template by origin flag, with restored checked first. A user flagged both
	 * auto_resurrected_by_sso and auto_provisioned is logged as RESTORED; a user with neither flag
	 * is logged as CREATED.
	 */
	private void logCreationIfRequired(SsoLoginParams ssoLoginParams, PssHibernateThreadContext ctxt, String userName,
			PssUserOrGroup user, AuditSession auditSession) {
		if (ssoLoginParams.createdOrReenabled()) {
			AuditTemplateType eventType = AuditTemplateType.LOGIN_SSO_CREATED_USER;
			if (user.hasOriginFlag(PssUserOrGroup.OriginFlag.auto_resurrected_by_sso)) {
				eventType = AuditTemplateType.LOGIN_SSO_RESTORED_USER;
			} else if (user.hasOriginFlag(PssUserOrGroup.OriginFlag.auto_provisioned)) {
				eventType = AuditTemplateType.LOGIN_SSO_AUTO_PROVISIONED_USER;
			}
			doLog(logic.auditLogic().buildEventWithTranslations(AuditEntryBuilder.create(auditSession),
					eventType, userName), ctxt);
		}
	}

	/**
	 * A missing permission is audited under the user's own session with the external fqn, then
	 * rejected with ACCOUNT_NO_PERMISSIONS.
	 */
	private PssSubject checkPermissions(SsoLoginParams ssoLoginParams, PssHibernateThreadContext ctxt,
			AuditUser auditUser, AuditSession auditSession, PssUserOrGroup user) throws PssLoginException {
		PssSubject subject = logic.userAndGroupLogic().getSubject(user);
		if (!logic.havePermission(subject, ssoLoginParams.permission())) {
			AuditEntry event = logic.auditLogic().buildEventWithTranslations(AuditEntryBuilder.create(auditSession),
					AuditTemplateType.LOGIN_FAILED_PASSTHROUGH_NO_PERMISSION, ssoLoginParams.windowsIdentity().fqn);
			doLog(event, ctxt);
			throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_NO_PERMISSIONS, "User does not have permissions to login : " + auditUser);
		}
		return subject;
	}

	/**
	 * nameMapsToAuthenticationId selects both the lookup mode and the failure template. There is
	 * no user session yet, so a failed lookup is audited under AuditSession.SYSTEM.
	 */
	private PssUserOrGroup getUserAndSetUserName(SsoLoginParams ssoLoginParams, PssHibernateThreadContext ctxt,
			AtomicReference<String> usedName) throws PssLoginException {
		PssUserOrGroup user = logic.getVdsAuthenticationManagerLogic().findUserForRealm(ctxt, ssoLoginParams.windowsIdentity().fqn,
				ssoLoginParams.realmSettings(), ssoLoginParams.nameMapsToAuthenticationId(), usedName);
		if (user == null) {
			AuditTemplateType type = ssoLoginParams.nameMapsToAuthenticationId() ? AuditTemplateType.LOGIN_FAILED_FQN_UNABLE_TO_MATCH_AUTH_ID : AuditTemplateType.LOGIN_FAILED_FQN_UNABLE_TO_MATCH_USERNAME;
			AuditEntry event = logic.auditLogic().buildEventWithTranslations(AuditEntryBuilder.create(AuditSession.SYSTEM),
					type, ssoLoginParams.windowsIdentity().fqn);
			doLog(event, ctxt);
			// A missing user is reported with the same ACCOUNT_NO_PERMISSIONS code as a missing
			// permission.
			throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_NO_PERMISSIONS, "No user found for " + ssoLoginParams.windowsIdentity().fqn);
		}
		LOG.info("SSO login: user mapped to %s => %s => %s", ssoLoginParams.windowsIdentity().fqn, usedName.get(), user);
		return user;
	}

	/**
	 * When login-by-email is enabled, the email is sent and no LOGIN_SSO_LOGIN entry is written
	 * here; only the disabled case audits the login directly.
	 */
	private void handleTwoFactorAuth(SsoLoginParams ssoLoginParams, PssHibernateThreadContext ctxt,
			AuditSession auditSession, AuthenticateResult authResult) throws PssLoginException {
		if (logic.getSettings().getLoginByEmailSettings().type != TwoFactorAuthenticationType.DISABLED) {
			logic.twoFactorAuthenticationLogic().sendLoginEmail(authResult, ssoLoginParams.requestedUrl(),
					ssoLoginParams.loginUrlCode(), ssoLoginParams.originUrl(), ssoLoginParams.hasCustomUrlPrefix(),
					ssoLoginParams.uiBundle());
		} else {
			doLog(logic.auditLogic().buildEventWithTranslations(AuditEntryBuilder.create(auditSession),
					AuditTemplateType.LOGIN_SSO_LOGIN, ssoLoginParams.windowsIdentity().fqn), ctxt);
		}
	}

	/**
	 * Uses a fresh LogicLoggerDelegate for each call, which writes the entry and its translations
	 * and passes replication and listeners along, then commits straight away.
	 */
	private void doLog(AuditEntry event, PssHibernateThreadContext ctxt) {
		new LogicLoggerDelegate().doLog(event, event.getAuditLogTranslations(), true, new LogicLoggerDelegate.LoggerDelegateParams(ctxt.db.auditEntries,
				ctxt.db.auditLogTranslations, logic.replicationLogic(), listeners));
		ctxt.commit();
	}

	/**
	 * Each external group is matched first by name and then by sid. Groups with no match are
	 * dropped, and two groups resolving to the same PSS group collapse into one entry of the set.
	 */
	private void updateGroupMembership(AuthProcessResponseDto windowsIdentity, PssUserOrGroup user) {
		HashSet<PssUserOrGroup> newGroups = new HashSet<>();
		if (!CollectionUtil.isEmpty(windowsIdentity.groups)) {
			windowsIdentity.groups.forEach(g -> {
				PssUserOrGroup vmGroup = logic.userAndGroupLogic().findPssGroup(g.name, false);
				if (vmGroup == null) {
					vmGroup = logic.userAndGroupLogic().findPssGroup(g.sid, false);
				}
				if (vmGroup != null) {
					newGroups.add(vmGroup);
				}
			});
			LOG.info("Auto-updating groups for %s, %s -> %s", user,
					windowsIdentity.groups.stream().map(g -> g.name + " [" + g.sid + "]").collect(Collectors.joining(",")),
					newGroups.stream().map(PssUserOrGroup::getUsername).collect(Collectors.joining(",")));
		}
		updateUserGroupsIfRequired(user, newGroups);
	}

	/**
	 * Compares the two collections regardless of order, so current {A,B} against new {B,A} causes
	 * no update; the user is saved only when the groups really differ.
	 */
	private void updateUserGroupsIfRequired(PssUserOrGroup user, Set<PssUserOrGroup> newGroups) {
		if (!CollectionUtils.isEqualCollection(user.getUserGroups(), newGroups)) {
			user.setUserGroups(newGroups);
			logic.userAndGroupLogic().updatePssUserOrGroup(user, null, null, true);
		}
	}
}
