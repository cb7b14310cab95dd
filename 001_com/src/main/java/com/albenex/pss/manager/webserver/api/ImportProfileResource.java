/*
 * Serves the REST endpoints under /import-profiles: listing, fetching, creating, updating,
 * deleting and exporting import profiles, plus a template listing that carries each profile's
 * prompted custom fields. Write endpoints first run ImportProfileAdtoValidator, then do their
 * database work inside a Hibernate thread context that is committed before it closes. Auto-import
 * restarts, and the CRS restart or addition on update and create, run only after that context has
 * closed, driven by flags or by the profile object captured inside it. An update builds a fresh
 * profile from the request and copies its fields onto the stored entity rather than saving the new
 * object. A static helper seeds a default profile when the table is empty.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.ImportProfileAllowedActions;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.ImportProfileAdto;
import com.albenex.pss.manager.webserver.api.dto.ImportProfileExportAdto;
import com.albenex.pss.manager.webserver.api.dto.ImportProfileTemplateAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;

@Controller
@Path("/import-profiles")
@PssPermissionRequired(PssPermission.IMPORT_PROFILE_VIEW)
public class ImportProfileResource extends PssRootResource {
    private static final Log LOG = Log.makeLog();
    /**
     * Used only to pretty-print the export file body.
     */
    private static final Gson gson = MetadataGsonBuilder.createPrettyWebApiGson(true);

    @GET
    @PssPermissionRequired({PssPermission.IMPORT_PROFILE_VIEW, PssPermission.ASSET_IMPORT})
    public List<ImportProfileAdto> getImportProfiles() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // Each profile is mapped together with allowed actions built from the caller's visit,
            // so the same stored profile can show different actions to different users.
            return ctxt.db.importProfiles.findAllSortedByName().stream().map(this::createAdto).collect(Collectors.toList());
        }
    }

    @GET
    @Path("/templates")
    @PssPermissionRequired({PssPermission.IMPORT_PROFILE_VIEW, PssPermission.ASSET_IMPORT})
    public List<ImportProfileTemplateAdto> getImportProfileTemplates(@QueryParam("summaryOnly") boolean summaryOnly) {
        List<ImportProfileTemplateAdto> profiles = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            CustomFieldSet customFieldSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
            CFLocale locale = getLocale();
            for (ImportProfile profile : ctxt.db.importProfiles.findAllSortedByName()) {
                if(profile.getProfile().permissionGroup != null &&
                        profile.getProfile().permissionGroup != CustomField.FieldPermGroup.PUBLIC &&
                        !hasPermission(profile.getProfile().permissionGroup.viewPermission)) continue;
                ImportProfileTemplateAdto template = createTemplateAdto(profile);
                // Set for every template, so a profile with no prompted fields still gets an empty
                // list.
                template.customFields = new ArrayList<>();
                if (profile.getProfile().promptedFields != null && !profile.getProfile().promptedFields.isEmpty()) {
                    for (String field : profile.getProfile().promptedFields) {
                        CustomField customField = customFieldSet.findField(field, false);
                        if (customField != null) {
                            CustomFieldAdto customFieldAdto = CustomFieldAdto.create(customField, getVisit(), customField.getDefaultValue(), locale, summaryOnly);
                            List<String> mandatory = profile.getProfile().promptedMandatory;
                            if (mandatory != null)
                                customFieldAdto.mandatory = mandatory.contains(customFieldAdto.name);
                            if (customFieldAdto.canRead)
                                template.customFields.add(customFieldAdto);
                        }
                    }
                }
                profiles.add(template);
            }
        }
        return profiles;
    }

    @GET
    @Path("/{id}")
    public ImportProfileAdto getImportProfile(@PathParam("id") int id) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            ImportProfile profile = ctxt.db.importProfiles.get(id);
            if (profile == null) {
                throw badRequest("This profile export does not exist");
            }
            return createAdto(profile);
        }
    }

    @PUT
    @Path("/{id}")
    @PssPermissionRequired(PssPermission.IMPORT_PROFILE_EDIT)
    public ImportProfileAdto updateImportProfile(ImportProfileAdto adto) {
        ImportProfileAdtoValidator.throwIfInvalidAdto(adto);
        ImportProfile oldProfile;
        boolean autoImportsNeedsRestart, crsNeedsRestart;

        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            ImportProfile newProfile = getAndValidateTheNewProfile(adto, ctxt);
            // The stored row is looked up by the id in the request body; the {id} path segment is
            // not read by this method.
            oldProfile = ctxt.db.importProfiles.get(adto.id.longValue());
            getLogic().auditLogic().auditDifference(oldProfile, newProfile, getAuditSession(), AuditEntry.EventType.IMPORT_PROFILE_UPDATED);
            autoImportsNeedsRestart = autoImportsNeedsRestart(oldProfile, newProfile);

            crsNeedsRestart = shouldRestartCrs(oldProfile, newProfile);

            copyFieldsOver(oldProfile, newProfile);
            // The literal "-(noChange)-" means the client left the secret untouched, and only
            // another value replaces the stored secret. copyFieldsOver never copies the secret, so
            // this line is the only place an update changes it.
            if(!"-(noChange)-".equals(newProfile.getSecret())) oldProfile.setSecret(newProfile.getSecret());
            ctxt.db.importProfiles.update(oldProfile);
            ctxt.commit();
        }
        if (autoImportsNeedsRestart) getLogic().importLogic().restartAutoImports();
        if (crsNeedsRestart) getLogic().crsLogic().restartCrsService(oldProfile);
        return createAdto(oldProfile);
    }

    private ImportProfile getAndValidateTheNewProfile(ImportProfileAdto adto, PssHibernateThreadContext ctxt) {
        // Passing the request id lets a profile keep its own name, while a name already used by
        // any other profile is rejected.
        checkUpdatedProfileName(ctxt,adto.name, adto.id);
        ImportProfile newProfile;
        try {
            newProfile = ImportProfile.fromAdto(getLogic(), adto);
        } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
            throw new PssWebApplicationException("errorFailedToEncryptPassword");
        }
        validatePromptedFields(newProfile.getProfile());
        return newProfile;
    }

    /**
     * Switching the automatic flag in either direction always needs a restart. Otherwise only an
     * automatic profile whose stored and new versions differ by ObjectUtil.areEqual needs one, and
     * a manual profile that stays manual never does.
     */
    private boolean autoImportsNeedsRestart(ImportProfile oldProfile, ImportProfile newProfile) {
        if (oldProfile.isAutomatic()!= newProfile.isAutomatic()) return true;
        if (newProfile.isAutomatic()) return !ObjectUtil.areEqual(oldProfile, newProfile);
        return false;
    }

    private static void copyFieldsOver(ImportProfile toUpdate, ImportProfile newValueSource) {
        toUpdate.setName(newValueSource.getName());
        toUpdate.setDescription(newValueSource.getDescription());
        toUpdate.setProfile(newValueSource.getProfile());
        toUpdate.setAutomatic(newValueSource.isAutomatic());
        toUpdate.setAuthKey(newValueSource.getAuthKey());
        toUpdate.setConfirmFileTemplate(newValueSource.getConfirmFileTemplate());
        toUpdate.setCommitFilePathTemplate(newValueSource.getCommitFilePathTemplate());
        toUpdate.setConfirmFilePathTemplate(newValueSource.getConfirmFilePathTemplate());
    }



    /**
     * Applies only when the new profile has a crsPoller, so a profile that drops its poller
     * returns false. A restart is then triggered by a changed name, profile body or auth key, or
     * by any secret other than the no-change marker.
     */
    private boolean shouldRestartCrs(ImportProfile oldProfile, ImportProfile newProfile) {
        return newProfile.getProfile().crsPoller != null && (
                !Objects.equals(oldProfile.getName(), newProfile.getName()) ||
                !Objects.equals(oldProfile.getProfile(), newProfile.getProfile()) ||
                !"-(noChange)-".equals(newProfile.getSecret()) ||
                !Objects.equals(oldProfile.getAuthKey(), newProfile.getAuthKey()));
    }

    /**
     * Prompted names must match visible user-defined MEDIA fields, and mandatory names must appear
     * in the prompted list. Both comparisons ignore case, and an empty mandatory list passes.
     */
    private void validatePromptedFields(com.albenex.pss.importer.profile.ImportProfileAdto profile) {
        if(profile.promptedFields !=null) validateThePromptedFields(profile.promptedFields);
        if(profile.promptedMandatory !=null) validateTheMandatoryFields(profile.promptedMandatory, profile.promptedFields);
    }

    private void validateThePromptedFields(List<String> promptedFields) {
        CustomFieldSet fieldSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
        Collection<CustomField> fields = fieldSet.getVisibleUserDefinedFields();

        for(String promptedField:promptedFields) {
            if(fields.stream().noneMatch(f->StringUtil.areEqualIgnoringCase(f.getName(), promptedField)))
                throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorImportProfileInvalidPromptedField", promptedField);
        }
    }

    private void validateTheMandatoryFields(List<String> promptedMandatory, List<String> promptedFields) {
        for(String mandatory:promptedMandatory) {
            // A null prompted list makes every mandatory entry invalid, so the first mandatory
            // name is the one reported in the error.
            if((promptedFields==null)||(promptedFields.stream().noneMatch(f->StringUtil.areEqualIgnoringCase(mandatory, f))))
                throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorImportProfileInvalidPromptedMandatory", mandatory);
        }
    }

    @POST
    @PssPermissionRequired(PssPermission.IMPORT_PROFILE_EDIT)
    public ImportProfileAdto createProfile(ImportProfileAdto adto) {
        ImportProfileAdtoValidator.throwIfInvalidAdto(adto);
        ImportProfile profile;
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(false)) {
            checkUpdatedProfileName(ctxt, adto.name, null);
            try {
                profile = ImportProfile.fromAdto(getLogic(), adto);
            } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
                throw new PssWebApplicationException("errorFailedToEncryptPassword");
            }
            validatePromptedFields(profile.getProfile());
            getLogic().auditLogic().auditDifference(null, profile, getAuditSession(), AuditEntry.EventType.IMPORT_PROFILE_CREATED);
            ctxt.db.importProfiles.save(profile);
            ctxt.commit();
        }
        // The auto-import restart and the CRS addition run only after the outer context has
        // committed and closed.
        if(profile.isAutomatic()) getLogic().importLogic().restartAutoImports();

        if(isCRSDetailsPresent(adto, profile))
            getLogic().crsLogic().addCrsService(profile);

        return createAdto(profile);
    }

    /**
     * A CRS service is added only when the profile has a crsPoller and the request carries both a
     * non-empty auth key and a non-empty secret. Otherwise the profile is saved without one.
     */
    private boolean isCRSDetailsPresent(ImportProfileAdto adto, ImportProfile profile) {
        return profile.getProfile().crsPoller != null && StringUtil.isNotEmpty(adto.authKey) && StringUtil.isNotEmpty(adto.secret);
    }

    /**
     * Scans every stored profile using an exact, case-sensitive name comparison. A matching
     * profile with the given id is skipped, and a null id skips none.
     */
    private void checkUpdatedProfileName(PssHibernateThreadContext ctxt, String name, Long id) {
        for(ImportProfile p : ctxt.db.importProfiles.findAll()) {
            if(p.getName().equals(name) && !p.getId().equals(id)) throw new PssWebApplicationException("settingsGroupImportProfileNameDuplicateError");
        }
    }

    @POST
    @Produces("application/octet-stream")
    @Consumes("application/x-www-form-urlencoded")
    @Path("export")
    @PssPermissionRequired(PssPermission.IMPORT_PROFILE_EXPORT)
    public Response export(@FormParam("name") String name, @FormParam("id") Long id) {
        // Created per request because SimpleDateFormat keeps mutable state and is not thread-safe.
        DateFormat dateFormat = new SimpleDateFormat("HHmmss-ddMMyyyy");
        Date date = new Date();
        ImportProfile profile;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            profile = ctxt.db.importProfiles.get(id.longValue());
            if (profile == null) {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
        }
        ImportProfileExportAdto adto = new ImportProfileExportAdto(profile);
        String fileName = "import-profile-" + StringUtil.toSafeFileName(name) + "-" + dateFormat.format(date) + ".json";
        return createFileDownloadResponseWithAuditTemplateAndParams(StringUtil.toUtf8(gson.toJson(adto)), fileName,
                AuditTemplateType.IMPORT_PROFILE_EXPORTED, name, fileName);
    }

    private ImportProfileAdto createAdto(ImportProfile profile) {
        return new ImportProfileAdto(profile, new ImportProfileAllowedActions(getVisit()));
    }

    private ImportProfileTemplateAdto createTemplateAdto(ImportProfile profile) {
        return new ImportProfileTemplateAdto(profile);
    }

    @DELETE
    @Path("/{id}")
    @PssPermissionRequired(PssPermission.IMPORT_PROFILE_EDIT)
    public void deleteProfile(@PathParam("id") int id) {
        ImportProfile profile;
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(false)) {
            profile = ctxt.db.importProfiles.get(id);
            if (profile == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            // The CRS service is removed only after the in-use check has passed.
            if (ctxt.db.importJobs.existsForProfile(profile)) {
                throw new PssWebApplicationException("settingsGroupImportProfileInUseError");
            }
            if(profile.getProfile().crsPoller != null)
                getLogic().crsLogic().deleteCrsService(profile);
            getLogic().log(AuditLog.event(getAuditSession(), AuditEntry.EventType.IMPORT_PROFILE_DELETED,String.format("Deleted import profile \"%s\"", profile.getName())));
            ctxt.db.importProfiles.delete(id);
            ctxt.commit();
        }
        if (profile.isAutomatic())
            getLogic().importLogic().restartAutoImports();
    }

    /**
     * Seeds one non-automatic profile, named from the UI bundle's default-name text, only when no
     * profiles exist. The commit runs in both branches, and an existing set of profiles is left
     * unchanged.
     */
    public static void initialiseDefaultProfile(Logic logic) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            List<ImportProfile> profiles = ctxt.db.importProfiles.findAll();
            if (profiles.isEmpty()) {
                LOG.info("Adding default ImportProfile");
                com.albenex.pss.importer.profile.ImportProfileAdto adto = new com.albenex.pss.importer.profile.ImportProfileAdto();
                ImportProfile profile = new ImportProfile(UiBundle.getAccessor(null).getString(UiBundle.Key.ImportProfileDefaultName), null, adto, false, null, null, null);

                ctxt.db.importProfiles.save(profile);
            }
            ctxt.commit();
        }
    }
}
