/*
 * Serves the REST endpoints that manage audit-log translations, each one a YAML file stored as an
 * AuditLanguagePack tied to an existing LanguagePack. Reads use a read-only Hibernate context.
 * Writes use a writable context and commit before calling AuditUiBundle.refreshAuditTranslations
 * with the currently enabled packs, so the in-memory translations match the database. Every
 * change, and every YAML download, is recorded through the audit logic. Each method is guarded by
 * PssPermissionRequired.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.AuditUiBundle;
import com.albenex.pss.i18n.SpecialResourceBundleUtil;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.i18n.YamlResourceBundleUtil;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.manager.logic.locale.LocaleErrorParser;
import com.albenex.pss.manager.model.AuditLanguagePack;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.AuditLanguagePackAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.springframework.stereotype.Controller;

@Controller
@Path("/auditLocale")
public class AuditLocaleResource extends PssRootResource {
    /**
     * Maps each stored pack to a DTO carrying its enabled flag and language pack. A request
     * without onlyEnabled binds the primitive to false, so all packs are returned.
     */
    @GET
    @PssPermissionRequired({PssPermission.AUDIT_LOG_LANGUAGE_VIEW, PssPermission.AUDIT_LOG_LANGUAGE_SELECT})
    public List<AuditLanguagePackAdto> getAvailableAuditLocales(@QueryParam("onlyEnabled") boolean onlyEnabled) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            List<AuditLanguagePack> auditLanguagePacks = ctxt.db.auditLanguagePacks.getAll(onlyEnabled);
            return auditLanguagePacks.stream().map(alp -> new AuditLanguagePackAdto(alp.isEnabled(), alp.getLanguagePack())).toList();
        }
    }

    /**
     * Imports a translation YAML for a locale that already has a LanguagePack, creating the audit
     * pack on first upload or replacing its YAML afterwards.
     */
    @POST
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @PssPermissionRequired(PssPermission.AUDIT_LOG_LANGUAGE_EDIT)
    public AuditLanguagePackAdto uploadLocaleForAudit(byte[] yamlBytes) {
        try {
            Logic logic = getLogic();
            try (PssHibernateThreadContext ctxt = logic.getContext()) {
                // The locale comes from the YAML content itself, not from the request. A malformed
                // file surfaces as the ParseException handled below.
                Locale importedLocale = UiBundle.validateImportedYaml(yamlBytes);
                if (SpecialResourceBundleUtil.isSpecialLocaleName(importedLocale.toString())) {
                    throw new PssWebApplicationException("errorCannotOverrideSpecialLocale");
                }
                // Audit translations can only be attached to a language pack that already exists,
                // so an unknown locale gives 404.
                LanguagePack lp = ctxt.db.languagePacks.getForLocale(importedLocale);
                if (lp == null) {
                    throw new PssWebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
                }
                //is it new language pack for audit translations
                //if not, we will update only yaml of existing AuditLanguagePack
                AuditLanguagePack auditLanguagePack = ctxt.db.auditLanguagePacks.getForLanguagePack(lp);

                // A first upload creates the pack disabled, so its translations stay inactive
                // until enabled through the PUT endpoint.
                if (auditLanguagePack == null) {
                    auditLanguagePack = new AuditLanguagePack();
                    auditLanguagePack.setLanguagePack(lp);
                    auditLanguagePack.setEnabled(false);
                }
                auditLanguagePack.setYaml(yamlBytes);

                // A transient pack has never been persisted, so only a new one needs save. An
                // existing one was loaded in this context and is written by the commit with its
                // new YAML.
                if (auditLanguagePack.isTransient()) {
                    logic.auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.AUDIT_LOCALE_ADDED, importedLocale.getDisplayName());
                    ctxt.db.auditLanguagePacks.save(auditLanguagePack);
                } else {
                    logic.auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.AUDIT_LOCALE_UPDATED, importedLocale.getDisplayName());
                }

                ctxt.commit();

                // The refresh runs only after the commit and passes only enabled packs, so a newly
                // added disabled pack does not reach the active translations.
                AuditUiBundle.refreshAuditTranslations(ctxt.db.auditLanguagePacks.getAll(true));
                return new AuditLanguagePackAdto(auditLanguagePack.isEnabled(), lp);
            }
        } catch (YamlResourceBundleUtil.ParseException e) {
            // The parser's underlying cause is turned into a message in the client's language
            // before being returned.
            throw new PssWebApplicationException("errorImportingLocale", LocaleErrorParser.parseError(e.getCause().toString(), getVisit().getClientBundle()));
        } catch (IOException e) {
            throw new PssWebApplicationException("errorImportingLocale", e.getMessage());
        }
    }

    /**
     * Switches an existing audit pack on or off. The audit entry records the display name and flag
     * exactly as sent in the request.
     */
    @PUT
    @PssPermissionRequired(PssPermission.AUDIT_LOG_LANGUAGE_EDIT)
    public void enableAuditLocale(AuditLanguagePackAdto adto) {
        Logic logic = getLogic();
        // Without a locale name there is nothing to look up, so the request is rejected with 400
        // before any context is opened.
        if (adto == null || adto.localeName == null) {
            throw new PssWebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("missing data").build());
        }
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            AuditLanguagePack auditLanguagePack = ctxt.db.auditLanguagePacks.getForLocale(adto.localeName);
            if (auditLanguagePack == null) {
                throw new PssWebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
            }
            auditLanguagePack.setEnabled(adto.enabled);
            ctxt.commit();
            // Enabling or disabling changes which packs are loaded, so translations are rebuilt
            // right after the commit.
            AuditUiBundle.refreshAuditTranslations(ctxt.db.auditLanguagePacks.getAll(true));
            logic.auditLogic().logAudit(
                    AuditEntryBuilder.create(getAuditSession()),
                    AuditTemplateType.AUDIT_LOCALE_ENABLED,
                    adto.localeDisplayName,
                    adto.enabled
            );
        }
    }

    /**
     * Removes the audit pack for a locale, answering 404 when none exists.
     */
    @DELETE
    @Path("/{locale}")
    @PssPermissionRequired(PssPermission.AUDIT_LOG_LANGUAGE_EDIT)
    public void deleteAuditLocale(@PathParam("locale") String locale) {
        Logic logic = getLogic();
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            AuditLanguagePack auditLanguagePack = ctxt.db.auditLanguagePacks.getForLocale(locale);
            if (auditLanguagePack == null) {
                throw new PssWebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
            }
            // skip delete operation for default locale
            if (!Objects.equals(auditLanguagePack.getLanguagePack().getLocaleCode(), "en")) {
                getLogic().auditLogic().logAudit(
                        AuditEntryBuilder.create(getAuditSession()),
                        AuditTemplateType.AUDIT_LOCALE_DELETED,
                        auditLanguagePack.getLanguagePack().getDisplayName()
                );
                ctxt.db.auditLanguagePacks.delete(auditLanguagePack);
            }
            ctxt.commit();
            AuditUiBundle.refreshAuditTranslations(ctxt.db.auditLanguagePacks.getAll(true));
        }
    }

    /**
     * Sends a locale's translation YAML as a named attachment and records the download in the
     * audit log.
     */
    @GET
    @Path("/{locale}/download-yaml")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @PssPermissionRequired(PssPermission.AUDIT_LOG_LANGUAGE_VIEW)
    public Response downloadYamlFile(@PathParam("locale") String localeName) {
        // For example, locale "de" gives the file name "AuditLogBundle_de.yaml".
        final String fileName = "AuditLogBundle_" + localeName + ".yaml";
        //if locale is default, then return original file in resources
        if ("en".equals(localeName)) {
            InputStream yamlFileData = AuditUiBundle.getAuditTranslationYamlForDefaultLocale();
            return createFileDownloadResponseWithAuditTemplateAndParams(yamlFileData, fileName,
                    AuditTemplateType.AUDIT_LOCALE_YAML_DOWNLOADED, localeName, fileName);
        }

        AuditLanguagePack auditLanguagePack;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            auditLanguagePack = ctxt.db.auditLanguagePacks.getForLocale(localeName);
        }

        // A pack without YAML has nothing to send, so it is treated the same as a missing pack.
        if (auditLanguagePack == null || auditLanguagePack.getYaml() == null) {
            throw notFound();
        }


        final byte[] yaml = auditLanguagePack.getYaml();
        InputStream yamlFileData = new ByteArrayInputStream(yaml);

        return createFileDownloadResponseWithAuditTemplateAndParams(yamlFileData, fileName,
                AuditTemplateType.AUDIT_LOCALE_YAML_DOWNLOADED, localeName, fileName);
    }
}
