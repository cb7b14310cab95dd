/*
 * Stores help files for language packs and keeps the cached UI bundle in step with the stored
 * packs. An upload first saves and commits an attachment record and writes its bytes, then finds
 * or creates the locale's pack, points it at the new attachment and commits. Removal and
 * attachment deletion both clear the pack's help file reference. Cache refreshes and audit entries
 * are queued with onCommit, so they run only after the change is committed. Special locale names
 * are rejected before any work is done.
 */
package com.albenex.pss.manager.logic.locale;

import com.albenex.pss.i18n.LocaleUtil;
import com.albenex.pss.i18n.SpecialResourceBundleUtil;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TimeZoneUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Logic methods relating to locales
 */
public class LocaleLogic extends BaseLogic {

    static final Log LOG = Log.makeLog();

    /**
     * The FileNotFoundException in the signature can only come from the superclass constructor or
     * from loading the time zone abbreviations.
     */
    public LocaleLogic(Logic logic, PssServerListenerSet listeners) throws FileNotFoundException {
        super(logic, listeners);
        // Load abbreviations map
        TimeZoneUtil.updateTimeZoneAbbreviationLocale(getLogic());
    }

    /**
     * Installs the specified help file.
     * This will create a language pack if it doesn't yet exist
     *
     * @param auditSession     The current audit session
     * @param localeName       The locale name in question
     * @param helpFileName           Help file name
     * @param helpFileLength         Help file length
     * @param is               Help file data is
     * @throws FilesystemFull if the filesystem is full. If so the language pack is left untouched.
     */
    public void uploadHelpFile(AuditSession auditSession, String localeName,
                               String helpFileName, long helpFileLength, InputStream is)
    throws IOException, FilesystemFull {
        LOG.info("uploadHelpFile( %s, %s )", localeName, helpFileName);
        // This check runs before createAttachment, so a rejected locale leaves no stored file. It
        // throws Error rather than an Exception, so callers that catch Exception will not handle
        // it.
        if (SpecialResourceBundleUtil.isSpecialLocaleName(localeName)) {
            LOG.error("Cannot override special locale '%s'", localeName);
            throw new Error("Cannot override special locale: " + localeName);
        }
        // The attachment is saved and committed in its own context before the pack is touched. A
        // failed copy or a full filesystem throws from here, which leaves the language pack
        // unchanged.
        AttachedFile afile = createAttachment(helpFileName, helpFileLength, is);
        try(PssHibernateThreadContext ctxt = getLogic().getContext()) {
            LanguagePack languagePack = getOrCreateLanguagePack(localeName, auditSession);
            // This is read before setHelpFile replaces the reference. A pack that already had a
            // help file yields LOCALE_HELP_UPDATED and "updated"; otherwise it yields
            // LOCALE_HELP_ADDED and "added".
            boolean isUpdate = languagePack.getHelpFile() != null;
            languagePack.setHelpFile(afile);
            ctxt.onCommit(() -> {
                refreshCachedLocales();
                AuditEntry.EventType auditEvent = isUpdate
                                       ? AuditEntry.EventType.LOCALE_HELP_UPDATED
                                       : AuditEntry.EventType.LOCALE_HELP_ADDED;
                String auditMsg = String.format("Help file for the locale '%s' has been %s",
                        languagePack.getLocaleCode(), isUpdate ? "updated" : "added");
                getLogic().log(AuditLog.event(auditSession, auditEvent, auditMsg));
            });
            ctxt.commit();
        }
    }


    /**
     * Removes the associated help file, if present, with the specified locale
     *
     * @param auditSession     The current audit session
     * @param localeName       The locale name in question
     */
    public void removeHelpFile(AuditSession auditSession, String localeName) {
        LOG.info("removeHelpFile( %s )", localeName);
        if (SpecialResourceBundleUtil.isSpecialLocaleName(localeName)) {
            LOG.error("Cannot override special locale '%s'", localeName);
            throw new Error("Cannot override special locale: " + localeName);
        }
        try(PssHibernateThreadContext ctxt = getLogic().getContext()) {
            // Unlike an upload, a removal never creates a pack. An unknown locale only logs a
            // warning, and the commit below then runs with nothing changed.
            LanguagePack languagePack = ctxt.db.languagePacks.getForLocale(localeName);
            if (languagePack == null) {
                LOG.warn("removeHelpFile(%s) - no language pack installed for this locale", localeName);
            } else {
                languagePack.setHelpFile(null);
                ctxt.onCommit(() -> {
                    refreshCachedLocales();
                    getLogic().log(AuditLog.event(auditSession, AuditEntry.EventType.LOCALE_HELP_DELETED,
                            String.format("Help file for the locale '%s' has been deleted",
                                    languagePack.getLocaleCode())));
                });
            }
            ctxt.commit();
        }
    }

    /**
     * Clears the reference from whichever pack points at the deleted attachment, so no pack is
     * left naming a removed file. Unlike removeHelpFile, this writes no audit entry.
     */
    public void helpFileDeleted(AttachedFile attachedFile) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            LanguagePack languagePack = ctxt.db.languagePacks.findByHelpFile(attachedFile);
            if (languagePack != null) {
                languagePack.setHelpFile(null);
                ctxt.onCommit(this::refreshCachedLocales);
            }
            ctxt.commit();
        }
    }

    /**
     * Loads every pack in a read-only context and hands them to UiBundle. The server bundle is
     * rebuilt only after that context has closed.
     */
    public void refreshCachedLocales() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            UiBundle.setLanguagePacks(ctxt.db.languagePacks.findAll());
        }
        getLogic().refreshServerBundle();
    }


    /**
     * Gets the language pack for the specified locale.
     *
     * This will install a default language pack if non exists.
     *
     * @param localeName The locale name in question
     * @return The current language pack installed (or default if none exist).
     */
    private LanguagePack getOrCreateLanguagePack(String localeName, AuditSession auditSession) {
        Logic logic = getLogic();
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            LanguagePack lp = ctxt.db.languagePacks.getForLocale(localeName);
            if (lp == null) {
                Locale importedLocale = LocaleUtil.valueOf(localeName);
                lp = new LanguagePack();
                lp.setLocaleCode(localeName);
                // The display name is given in the locale's own language; for example, a French
                // locale gives "français". The audit message below uses getDisplayName() with no
                // argument, which uses the default locale instead.
                lp.setDisplayName(importedLocale.getDisplayName(importedLocale));
                lp.setEnabled(true);
                // The starting YAML maps the locale name to an empty map; for example, "fr" gives
                // "fr: {}".
                lp.setYaml((localeName + ": {}").getBytes(StringUtil.UTF8));  // empty yaml file
                // This audit entry is logged directly, before save and commit, rather than from an
                // onCommit callback.
                logic.log(AuditLog.event(auditSession, AuditEntry.EventType.LOCALE_ADDED, String.format(
                        "Adding default language file for locale %s", importedLocale.getDisplayName())));
                ctxt.db.languagePacks.save(lp);
            }
            ctxt.commit();
            return lp;
        }
    }

    private AttachedFile createAttachment(String fileName, long fileLength,
                                          InputStream is) throws IOException, FilesystemFull {
        AttachedFile afile;
        // The record is committed before any space is reserved or any bytes are written.
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            AttachedFile.AttachmentType type = AttachedFile.AttachmentType.HELP_FILE;
            afile = new AttachedFile(fileName, type);
            ctxt.db.attachedFiles.save(afile);
            ctxt.commit();
        }
        // This flag is true only while space is reserved and the copy has not yet finished. If
        // reserveSpaceForAttachment throws, the flag stays false and nothing is unreserved.
        boolean unreserveNeeded = false;
        try {
            getLogic().reserveSpaceForAttachment(afile, fileLength);
            unreserveNeeded = true;
            try (ExclusiveFileStoreFile fsfile = getLogic().getExclusiveFileStoreFile(afile)) {
                fsfile.copyFrom(is);
                // The flag is cleared as soon as the copy finishes and before attachmentUploaded.
                // A failure after that point therefore does not release the reservation.
                unreserveNeeded = false;
                getLogic().attachmentUploaded(afile);
            }
        } catch (FileStoreLockException e) {
            LOG.error("Couldn't acquire lock on attachment file: %s", e.getMessage());
            throw e;
        } finally {
            if (unreserveNeeded) {
                getLogic().unreserveSpaceForAttachment(afile);
                // This line runs only while an exception is leaving the try block, so the null is
                // never returned.
                afile = null;
            }
        }
        return afile;
    }

}
