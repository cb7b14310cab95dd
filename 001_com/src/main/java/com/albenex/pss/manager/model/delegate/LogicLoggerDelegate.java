/*
 * Writes audit entries to the database and announces them to server listeners. An entry is stored
 * only if it has no user or its user is on full audit. Before saving, the entry's basestation
 * references are fixed up, and its translations are saved and linked afterwards. Listeners are
 * notified of every entry, stored or not. A metadata replication notification can optionally be
 * queued.
 */
package com.albenex.pss.manager.model.delegate;

import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.db.dao.AuditLogTranslationDao;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLogTranslation;
import com.albenex.pss.manager.model.AuditStatus;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;

import java.util.Collections;
import java.util.List;

import org.hibernate.Hibernate;

public class LogicLoggerDelegate {
    private static final Log LOG = Log.makeLog();

    public record LoggerDelegateParams(
            AuditEntryDao auditEntries,
            AuditLogTranslationDao auditLogTranslationDao,
            ReplicationLogic replicationLogic,
            PssServerListenerSet listeners) {
    }

    public void doLog(AuditEntry entry, List<AuditLogTranslation> translations, boolean triggerMetadataReplication, LoggerDelegateParams dbAndLogicParams) {
        // Entries for users with any other audit status are neither logged nor saved, but they
        // still reach the listeners below.
        if (noUserOrFullAudit(entry)) {
            LOG.info("Audit: %s", entry);
            fixupAuditEntryBeforeSave(entry);
            dbAndLogicParams.auditEntries.save(entry);
            // Skipping an empty list avoids a second write of the entry that was just saved.
            if (!translations.isEmpty()) {
                insertTranslations(entry, translations, dbAndLogicParams.auditEntries, dbAndLogicParams.auditLogTranslationDao);
            }
        }
        dbAndLogicParams.listeners.fireAuditEntriesLogged(Collections.singletonList(entry));
        // A null replicationLogic is tolerated and simply skips the notification.
        if (triggerMetadataReplication && dbAndLogicParams.replicationLogic != null) {
            dbAndLogicParams.replicationLogic.notifyVaultOfMetadataChangeLater();
        }
    }

    private boolean noUserOrFullAudit(AuditEntry entry) {
        return entry.getUser() == null || entry.getUser().getAuditStatus() == AuditStatus.FULL_AUDIT;
    }

    public void fixupAuditEntryBeforeSave(AuditEntry entry) {
        // A missing basestation defaults to Basestation.LOCAL, so saved entries always carry one.
        if (entry.getBasestation() == null) {
            entry.setBasestation(Basestation.LOCAL);
        }
        // If Hibernate has not loaded the referenced basestation, it is replaced by a new
        // Basestation that copies only its id. The entry then refers to a plain object rather than
        // the lazy proxy.
        if (entry.getAffectedIncidentBasestation() != null && notInitialized(entry.getAffectedIncidentBasestation())) {
            Basestation basestation = new Basestation();
            basestation.copyIdFrom(entry.getAffectedIncidentBasestation());
            entry.setAffectedIncidentBasestation(basestation);
        }
    }

    private void insertTranslations(AuditEntry entry, List<AuditLogTranslation> translations, AuditEntryDao auditEntries, AuditLogTranslationDao auditLogTranslationDao) {
        // Each translation is saved first, then attached to the entry. The entry, which is already
        // saved, is written again with update so the link is stored.
        translations.forEach(auditLogTranslationDao::save);
        entry.setAuditLogTranslations(translations);
        auditEntries.update(entry);
    }

    /**
     * True when Hibernate has not yet loaded the given proxy.
     */
    boolean notInitialized(Object proxy) {
        return !Hibernate.isInitialized(proxy);
    }
}
