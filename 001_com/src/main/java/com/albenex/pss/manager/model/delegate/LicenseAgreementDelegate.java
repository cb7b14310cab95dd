/*
 * Checks at login whether the session's user still has to accept the current user agreement,
 * writes an audit entry for the outcome, and then updates that user's login statistics. The user
 * comes from the audit session, and their stats are loaded or created. Their last login date is
 * compared with the last agreement change stored in settings. A user who has not logged in since
 * the change must have confirmed; otherwise admins pass with a bypass audit entry and everyone
 * else gets a PssLoginException. Because the check reads the last login date, updateLoginStats
 * must run after it.
 */
package com.albenex.pss.manager.model.delegate;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.db.dao.AuditLogTranslationDao;
import com.albenex.pss.manager.db.dao.PssUserStatsDao;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.util.DateUtil;

import java.util.Date;

public class LicenseAgreementDelegate {
    private final Logic logic;
    private final PssServerListenerSet listeners;
    /**
     * One logger instance is reused for both audit outcomes; LogicLoggerDelegate keeps no per-call
     * state of its own.
     */
    private final LogicLoggerDelegate logicLoggerDelegate;

    public LicenseAgreementDelegate(Logic logic, PssServerListenerSet listeners) {
        this.logic = logic;
        this.listeners = listeners;
        this.logicLoggerDelegate = new LogicLoggerDelegate();
    }

    /**
     * Bundles the DAOs and the audit session of one login, so the check and the stats update share
     * the same ones.
     */
    public record LicenseLoggingParams(
            AuditEntryDao auditEntries,
            AuditLogTranslationDao auditLogTranslations,
            PssUserStatsDao pssUserStats,
            AuditSession auditSession) {
    }

    /**
     * If the check throws, the stats update never runs, so a blocked user's login date is not
     * advanced. If there is no user, the check returns null and updateLoginStats returns early.
     */
    public void checkLicenseAgreementAndUpdateLoginStats(LicenseLoggingParams params, PssSubject subject, boolean userAgreementConfirmed)
        throws PssLoginException {
        var stats = checkLicenseAgreement(params, subject, userAgreementConfirmed);
        updateLoginStats(params.pssUserStats(), params.auditSession(), stats);
    }

    public PssUserStats checkLicenseAgreement(LicenseLoggingParams params, PssSubject subject, boolean userAgreementConfirmed)
        throws PssLoginException {
        PssUserOrGroup user = params.auditSession().getPssUser();
        // A session with no user skips the agreement check entirely and yields null stats.
        return user == null ? null : checkAgreementAndGetStatsForUser(params.auditEntries, params.auditLogTranslations, params.pssUserStats,
                                                                      params.auditSession, subject, userAgreementConfirmed, user);
    }

    private PssUserStats checkAgreementAndGetStatsForUser(AuditEntryDao auditEntries, AuditLogTranslationDao auditLogTranslations, PssUserStatsDao pssUserStats, AuditSession auditSession, PssSubject subject, boolean userAgreementConfirmed, PssUserOrGroup user)
        throws PssLoginException {
        // Stats are returned even when no agreement is required, so updateLoginStats always has
        // something to save for a real user.
        PssUserStats stats = pssUserStats.getOrCreate(user);
        Date lastLoginDate = stats.getLastLoginDate();
        boolean requireUserAgreement = logic.settingsLogic().getSettings().getRequireUserAgreement();
        Date lastAgreementChange = logic.settingsLogic().getSettings().getLastUserAgreementChange();
        // This assert only runs with assertions enabled. When the agreement is required, the
        // isBefore call below needs a non-null change date.
        assert !requireUserAgreement || lastAgreementChange != null;
        // Example: last login on day 5 and agreement changed on day 10 means the user has not seen
        // the new agreement and must confirm. A last login on day 12 passes with no audit entry.
        if (requireUserAgreement && hasntAcceptedTheMostRecentAgreement(lastLoginDate, lastAgreementChange)) {
            if (!userAgreementConfirmed) {
                handleNoAgreementConfirmation(auditEntries, auditLogTranslations, auditSession, subject);
            } else {
                handleAgreementConfirmed(auditEntries, auditLogTranslations, auditSession);
            }
        }
        return stats;
    }

    private boolean hasntAcceptedTheMostRecentAgreement(Date lastLoginDate, Date lastAgreementChange) {
        // A null last login means the user has never logged in, so the user is always treated as
        // not having accepted yet.
        return lastLoginDate == null || DateUtil.isBefore(lastLoginDate, lastAgreementChange);
    }

    private void handleNoAgreementConfirmation(AuditEntryDao auditEntries, AuditLogTranslationDao auditLogTranslations, AuditSession auditSession, PssSubject subject)
        throws PssLoginException {
        // Admins are not blocked; the bypass is audited and the login continues.
        if (subject.isAdmin()) {
            AuditEntry event = logic.auditLogic().buildEventWithTranslations(AuditEntryBuilder.create(auditSession), AuditTemplateType.AGREEMENT_BYPASSED);
            LogicLoggerDelegate.LoggerDelegateParams params = new LogicLoggerDelegate.LoggerDelegateParams(auditEntries, auditLogTranslations, logic.replicationLogic(), listeners);
            logicLoggerDelegate.doLog(event, event.getAuditLogTranslations(), true, params);
        } else {
            // The exception propagates out of checkLicenseAgreementAndUpdateLoginStats before the
            // login date is updated, so the same check applies on the next attempt.
            throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_NOT_ACCEPTED_AGREEMENT);
        }
    }

    /**
     * Only the confirmation is audited here. Acceptance takes effect through the login date that
     * updateLoginStats sets afterwards.
     */
    private void handleAgreementConfirmed(AuditEntryDao auditEntries, AuditLogTranslationDao auditLogTranslations, AuditSession auditSession) {
        AuditEntry event = logic.auditLogic().buildEventWithTranslations(AuditEntryBuilder.create(auditSession), AuditTemplateType.AGREEMENT_CONFIRMED);
        LogicLoggerDelegate.LoggerDelegateParams params = new LogicLoggerDelegate.LoggerDelegateParams(auditEntries, auditLogTranslations, logic.replicationLogic(), listeners);
        logicLoggerDelegate.doLog(event, event.getAuditLogTranslations(), true, params);
    }

    public void updateLoginStats(PssUserStatsDao pssUserStats, AuditSession auditSession, PssUserStats stats) {
        PssUserOrGroup user = auditSession.getPssUser();
        if (user == null || stats == null) {
            return;
        }
        // This must be read before updateLoginDate overwrites it; a null date identifies the
        // user's first login and triggers the first-login notification.
        if (stats.getLastLoginDate() == null) {
            logic.notificationLogic().sendFirstLoginNotification(user);
        }
        stats.updateLoginDate();
        pssUserStats.saveStats(stats);
    }


}
