/*
 * Exposes REST endpoints for export profiles: listing stored profiles, offering prefilled
 * templates for each selectable type, creating and importing profiles, and testing offsite-service
 * settings before saving. Incoming ExportProfileAdto objects go through
 * populateExportProfileFromAdto, which validates them and copies their values onto an
 * ExportProfile. For a new profile, buildNewExportProfile then applies the default-profile rule
 * and the access control list, in that order. The public helpers are static and take Logic
 * explicitly, so they need no instance of this resource. Reads use a read-only context, while
 * creation opens an outer context and commits before notifying the export logic.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.LocaleUtil;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileBoxConfig;
import com.albenex.pss.manager.model.ExportProfileImport;
import com.albenex.pss.manager.model.ExportProfileTemplate;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.manager.webserver.api.dto.ExportProfileAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportProfileBoxEmailAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportTitlePageTemplateAdto;
import com.albenex.pss.manager.webserver.api.dto.TestResponseAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Viewing permission applies to every endpoint here, and each POST endpoint additionally requires
 * the edit permission.
 */
@PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_VIEW)
public class ExportProfilesResource extends PssSubResource {

  /**
   * Joins the lines of the generated title-page template.
   */
  private static final String LINE_BREAK = "\n";
  public ExportProfilesResource(PssResourceContext resourceContext) {
    super(resourceContext);
  }

  /**
   * Returns one prefilled, unsaved profile per user-selectable type. XMP is offered only when an
   * XMP clip metadata template file name is configured. The clearance type is offered only when
   * PssOptionalFeature reports clearance and a default clearance service auth is set.
   */
  @GET
  @Path("templates")
  public List<ExportProfileAdto> getProfileTypes() {
    final boolean xmpEnabled = getLogic().getInitSettings().getXmpExportClipMetadataTemplateFileName() != null;
    final boolean clearanceAvailable = PssOptionalFeature.hasClearance()
        && getLogic().getSettings().getDefaultClearanceServiceAuth() != null;
    // Current profiles are loaded so each template gets a name that is not already in use.
    final List<ExportProfileAdto> existingProfiles = getProfiles();
    existingProfiles.sort(Comparator.comparing(p -> p.name));
    return Arrays.stream(ExportProfileType.values())
        .filter(t -> t.isUserSelectable()
            && (t != ExportProfileType.XMP || xmpEnabled)
            && (t != ExportProfileType.GENETEC_CLEARANCE || clearanceAvailable))
        .map(t -> {
          final ExportProfileAdto adto = new ExportProfileAdto();
          adto.type = t;
          adto.name = createDefaultNewProfileName(existingProfiles, t);
          adto.aclEnabled = false;
          adto.outputDirectory = "";
          // Title pages, overlay and watermark all default to YES, while NTSC DVD defaults to YES
          // only for an NTSC server locale.
          final ExportProfile.OptionalExportBool bool = ExportProfile.OptionalExportBool.YES;
          adto.overlay = bool;
          adto.watermark = bool;
          adto.titlePages = bool;
          adto.ntscDvd = LocaleUtil.isNtscLocale(getLogic().getServerBundle().getLocale())
              ? ExportProfile.OptionalExportBool.YES
              : ExportProfile.OptionalExportBool.NO;
          // Evidence exports start with a metadata template, a commit file, converted footage and
          // one file per clip. Every other type marks converted footage as not applicable.
          if (t == ExportProfileType.EVIDENCE_EXPORT) {
            adto.exportMetadataTemplate = new ExportProfileTemplate(true);
            adto.includeCommitFile = true;
            adto.convertedFootage = ExportProfile.OptionalExportBool.YES;
            adto.filePerClip = ExportProfile.OptionalExportBool.YES;
          } else {
            adto.convertedFootage = ExportProfile.OptionalExportBool.NOT_APPLICABLE;
          }
          // The defaults go through the same validation and copy used for real profiles and are
          // then converted back, so the template looks like what a saved profile would return. The
          // empty output directory skips the directory check.
          final ExportProfile ep = new ExportProfile();
          populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(), ep, adto, getLocale(), false);
          return new ExportProfileAdto(ep, false, getLogic());
        }).collect(Collectors.toList());
  }

  /**
   * Returns the type's string form if no existing profile has that name, otherwise appends a
   * counter starting at 2. With "X" and "X (2)" taken, it tries "X", then "X (2)", and returns "X
   * (3)". Names are compared with equals, so case matters.
   */
  protected String createDefaultNewProfileName(List<ExportProfileAdto> existingProfiles, ExportProfileType t) {
    int nameDuplicateCount = 2;
    String profileName = t.toString();
    while (true) {
      // The lambda needs an effectively final copy of the name being tried.
      final String suggestedName = profileName;
      if (existingProfiles.stream()
          .noneMatch(profile -> profile.name.equals(suggestedName))) {
        return profileName;
      }
      profileName = t + " (" + nameDuplicateCount++ + ")";
    }
  }

  @GET
  public List<ExportProfileAdto> getProfiles() {
    // Profiles are converted to DTOs while the read-only context is still open, and
    // try-with-resources closes it when the block exits.
    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
      return ExportProfileAdto.fromProfiles(ctxt.db.exportProfiles.getAvailable(true, null), false, getLogic());
    }
  }

  /**
   * Sub-resource locator: only purely numeric ids match, and requests for a single profile are
   * delegated to ExportProfileResource.
   */
  @Path("{id:\\d+}")
  public ExportProfileResource getExportProfileResource(@PathParam("id") long id) {
    return new ExportProfileResource(getResourceContext(), id);
  }

  @POST
  @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
  public ExportProfileAdto createProfile(ExportProfileAdto profile) {
    ExportProfile p;
    ExportProfileAdto createdProfile;
    try (final PssHibernateThreadContext ctxt = getLogic().getOuterContext(false)) {
      // The title-page template is checked for syntax before the profile is built, so a bad
      // template fails first.
      if (profile != null && profile.exportTitlePageTemplate != null) {
        TemplateUtil.validateTemplate("title page", profile.exportTitlePageTemplate.titlePageTemplate,
            "exportProfileTemplateSyntaxError");
      }
      p = buildNewExportProfile(profile);
      // Auditing the difference from null records the whole new profile under the created event.
      getLogic().auditLogic().auditDifference(null, p, getAuditSession(), AuditEntry.EventType.EXPORT_PROFILE_CREATED);
      ctxt.db.exportProfiles.save(p);
      ctxt.commit();
      createdProfile = ExportProfileAdto.fromProfile(p, false, getLogic());
    }
    // Runs outside the try block, so the export logic is told about the profile only after the
    // commit and after the context has closed.
    getLogic().exportLogic().profileCreated(p);
    return createdProfile;
  }
  
  /**
   * Order matters: values are validated and copied first, so the default-flag and access-control
   * steps see the final name, type and ACL setting. updateExportProfilesDefault refuses a default
   * profile that has access control enabled.
   */
  private ExportProfile buildNewExportProfile(ExportProfileAdto profile) {
    final ExportProfile p = new ExportProfile();
    populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(), p, profile, getLocale(), false);
    updateExportProfilesDefault(getLogic(), p, getLoggedInPssUser());
    updateAccessControlList(getLogic(), profile, p, getAuditSession());
    return p;
  }

  /**
   * Carries the raw text of an exported profile to be imported.
   */
  public static class ImportAdto {
    public String data;
  }

  @POST
  @Path("import")
  @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
  public ExportProfileAdto importProfile(ImportAdto adto) {
    // A WebApplicationException is rethrown as is, keeping its status. Any other failure,
    // including a missing body, becomes a bad request that carries the error message.
    try {
      ExportProfileImport exportProfileImport = new ExportProfileImport();
      ExportProfile profile = exportProfileImport.importProfile(getLogic(), adto.data);
      return new ExportProfileAdto(profile, false, getLogic());
    } catch (WebApplicationException e) {
      throw e;
    } catch (Throwable e) {
      throw badRequest("Error processing import data for export profile : " + e.getMessage());
    }
  }

  /**
   * Validates the DTO and copies it onto p. A null body, a blank name, a missing or non-selectable
   * type, a non-existent output directory or an invalid ready-rule expression all throw before p
   * is changed. Offsite service settings are handed to the export logic only when a type other
   * than NONE is set, and isSimulation is passed through to it. Creation, the type templates and
   * the configuration tests all use this method.
   */
  public static void populateExportProfileFromAdto(final Logic logic,
                                                   final HttpServletRequest request,
                                                   final ExportProfile p,
                                                   final ExportProfileAdto adto,
                                                   final CFLocale locale,
                                                   final boolean isSimulation) {
    if (adto == null) {
      throw noData();
    }
    if (StringUtil.isEmpty(adto.name)) {
      throw badRequest("Missing name");
    }
    if (adto.type == null) {
      throw badRequest("Missing type");
    }
    if (!adto.type.isUserSelectable()) {
      throw badRequest("Bad export profile type");
    }
    validateDirectory(adto.outputDirectory);
    // The expression is checked against the incident custom fields under the "errorExpression"
    // key, and its cleaned form is what gets stored.
    String cleanExpression = CustomFieldResource.cleanExpression(adto.readyRuleExpression,
        true,
        logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL),
        fieldFamily -> ExpressionParser.ProcessType.INCIDENT_COMPUTED_FIELD_DISPLAY_TEXT,
        "errorExpression",
        locale);

    if (adto.offsiteServiceType != null && adto.offsiteServiceType != OffsiteServiceType.NONE) {
      logic.exportLogic().processAdtoConfig(request, p, adto, isSimulation);
    }

    // the access control list can be null, so initialize it
    final Set<PssUserOrGroup> accessList = p.getAccessControlList() == null
        ? new HashSet<>()
        : p.getAccessControlList();

    // Positions that the DTO does not supply here are passed as null.
    p.update(adto.aclEnabled, true, adto.isDefault, adto.name, adto.outputDirectory, adto.type,
             adto.titlePages, adto.overlay, adto.watermark,
             adto.originalFootage, adto.confidentialMetadata, adto.ntscDvd, adto.filePerClip,
             adto.convertedFootage, adto.exportMetadataTemplate, adto.includeCommitFile,
             adto.originalFootageTemplate, adto.convertedFootageTemplate, null,
             null, null, null,
             null, adto.overwriteExistingFiles, adto.metadataLevel,
             cleanExpression, adto.selectClips, adto.encrypt, adto.exportTitlePageTemplate,
             accessList, adto.awaitConfirmation, adto.multiClipToZip, adto.multiClipToZipTemplate,
             adto.includeMetadataInMultiClipToZip, adto.offsiteServiceConfig, adto.offsiteServiceType,
             adto.highPriorityCheckRequired, adto.autoRetryFailedJobs, adto.maxFailedRetries, adto.retryDelaySeconds,
             adto.incidentClipExportTracking);
  }
  
  /**
   * Acts only when p is marked default, and a default profile with access control enabled is
   * refused. Otherwise, in its own committed context, each profile available to the logged-in user
   * keeps the default flag only if it equals p. Every other listed profile has the flag cleared.
   */
  public static void updateExportProfilesDefault(final Logic logic, final ExportProfile p, final PssUserOrGroup loggedInUser) {
    if (p.isDefaultProfile()) {
      if (p.isAclEnabled()) {
        throw new PssWebApplicationException("errorSavingExportProfileDefaultAccessControl");
      }
      try (final PssHibernateThreadContext ctxt = logic.getContext()) {
        final List<ExportProfile> exportProfiles = ctxt.db.exportProfiles.getAvailable(false, loggedInUser);
        exportProfiles.forEach(e -> e.setDefaultProfile(ObjectUtil.areEqual(e, p)));
        ctxt.commit();
      }
    }
  }

  /**
   * A lighter copy than populateExportProfileFromAdto. It checks only that name and type are
   * non-null and the type is selectable, so an empty name passes. It does no directory or
   * expression validation and always makes the profile visible.
   */
  public static void setExportProfileFromAdto(ExportProfile p, ExportProfileAdto adto) {
    if (adto == null || adto.name == null || adto.type == null) {
      throw badRequest("Missing name or type field");
    } else {
      if (!adto.type.isUserSelectable()) {
        throw badRequest("Bad export profile type");
      }
    }
    p.setVisible(true);
    p.setName(adto.name);
    p.setType(adto.type);
    p.setSelectClips(adto.selectClips);
    p.setTitlePages(adto.titlePages);
    p.setOverlay(adto.overlay);
    p.setWatermark(adto.watermark);
    p.setOriginalFootage(adto.originalFootage);
    p.setConvertedFootage(adto.convertedFootage);
    p.setConfidentialMetadata(adto.confidentialMetadata);
    p.setNtscDvd(adto.ntscDvd);
    p.setFilePerClip(adto.filePerClip);
    p.setIncludeCommitFile(adto.includeCommitFile);
    p.setEncrypt(adto.encrypt);
    p.setAwaitConfirmation(adto.awaitConfirmation);
    p.setOffsiteServiceType(adto.offsiteServiceType);
    // A null directory is stored as an empty string.
    p.setOutputDirectory(adto.outputDirectory == null ? "" : adto.outputDirectory);
    p.setDefaultProfile(adto.isDefault);
    p.setOverwriteExistingFiles(adto.overwriteExistingFiles);
    p.setMultiClipToZip(adto.multiClipToZip);
    p.setMultiClipToZipTemplate(adto.multiClipToZipTemplate);
    p.setIncludeMetadataInMultiClipToZip(adto.includeMetadataInMultiClipToZip);
    p.setHighPriorityCheckRequired(adto.highPriorityCheckRequired);
    // A missing metadata level falls back to PARENT_AND_CHILDREN.
    p.setMetadataLevel(adto.metadataLevel != null
        ? adto.metadataLevel
        : ExportProfile.MetadataGenerationLevel.PARENT_AND_CHILDREN);
    // Templates are replaced only when supplied, so a null in the DTO keeps the profile's current
    // template.
    if (adto.exportMetadataTemplate != null) {
      p.setExportMetadataTemplate(adto.exportMetadataTemplate);
    }
    if (adto.originalFootageTemplate != null) {
      p.setOriginalFootageTemplate(adto.originalFootageTemplate);
    }
    if (adto.convertedFootageTemplate != null) {
      p.setConvertedFootageTemplate(adto.convertedFootageTemplate);
    }
    if (adto.exportTitlePageTemplate != null) {
      p.setExportTitlePageTemplate(adto.exportTitlePageTemplate);
    }
    p.setReadyRuleExpression(StringUtil.trimToNull(adto.readyRuleExpression));
  }

  /**
   * An empty directory is allowed and nothing is checked. Otherwise the path must exist on the
   * server's file system, and text that cannot be parsed as a path gets its own error key. Only
   * existence is tested.
   */
  private static void validateDirectory(String directory) throws PssWebApplicationException {
    if (StringUtil.isEmpty(directory)) {
      return;
    }
    try {
      final java.nio.file.Path writeDir = Paths.get(directory);
      if (!Files.exists(writeDir)) {
        throw new PssWebApplicationException("exportProfileDirectoryErrorNotFound");
      }
    } catch (InvalidPathException ipx) {
      throw new PssWebApplicationException("exportProfileDirectoryErrorOther");
    }
  }

  @POST
  @Path("serviceAccountEmail")
  @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
  public ExportProfileBoxEmailAdto getBoxServiceAccountEmail(ExportProfileAdto adto) {
    // A missing service type is accepted and handled as Box, while any other non-Box type is
    // rejected.
    if (adto.offsiteServiceType != null && adto.offsiteServiceType != OffsiteServiceType.BOX) {
      throw badRequest("errorExpectedBoxServiceType");
    }
    if (StringUtil.isEmpty(adto.offsiteServiceConfig)) {
      throw badRequest("errorBoxServiceConfig");
    }
    final ExportProfileBoxConfig config;
    // Any parse failure or a null result maps to the same error key. The badRequest thrown inside
    // the try is caught and replaced by an identical one.
    try {
      config = MetadataGsonBuilder.createSimpleGson().fromJson(adto.offsiteServiceConfig, ExportProfileBoxConfig.class);
      if (config == null) {
        throw badRequest("errorBoxServiceConfig");
      }
    } catch (Throwable e) {
      throw badRequest("errorBoxServiceConfig");
    }
    final ExportProfileBoxEmailAdto emailAdto = new ExportProfileBoxEmailAdto();
    // If the lookup fails with an IOException, the DTO is returned without an email instead of an
    // error.
    try {
      emailAdto.serviceAccountEmail = getLogic().boxExportLogic().getServiceAccountEmail(config);
    } catch (IOException e) {
      // return empty value
    }
    return emailAdto;
  }

  @GET
  @Path("title-page-template")
  public ExportTitlePageTemplateAdto generateTitlePageTemplate() {
    // Builds a default title-page template in the server's language: the video ids, then a
    // two-column pipe table with an empty header row and an alignment row that right-aligns the
    // label column. Each row pairs a localized label with a ${...} placeholder for a recording or
    // export value.
    ExportTitlePageTemplateAdto adto = new ExportTitlePageTemplateAdto();
    UiBundle.Accessor uiBundle = getLogic().getServerBundle();
    adto.titlePageTemplate =
        "${videoIds}" + LINE_BREAK + LINE_BREAK + "| | |" + LINE_BREAK + "|-:|-|" + LINE_BREAK + "| " + uiBundle.getString(UiBundle.Key.ExportRecordingStart) + "| ${recordingStartTime} |" + LINE_BREAK+
        "| " + uiBundle.getString(UiBundle.Key.ExportRecordingEnd) + "| ${recordingEndTime} |" + LINE_BREAK+
        "| " + uiBundle.getString(UiBundle.Key.ExportRecordingBy) + "| ${recordingOwner} |" + LINE_BREAK+
        "| " + uiBundle.getString(UiBundle.Key.ExportRecordingId) + "| ${recorderId} |" + LINE_BREAK+
        "| " + uiBundle.getString(UiBundle.Key.ExportRecordingSource) + "| ${sourceName} |" + LINE_BREAK+
        "| " + "${mediaName}" + uiBundle.getString(UiBundle.Key.ExportRecordingCreatedOn)  + "| ${creationTimeStamp} |" + LINE_BREAK+
        "| " + uiBundle.getString(UiBundle.Key.ExportBy)  + "| ${exportOwner} |";
    return adto;
  }
  
  @POST
  @Path("/ectest")
  @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
  public TestResponseAdto testEvidenceComConfiguration(ExportProfileAdto adto) {
    if (adto == null) {
      throw noData();
    }
    ExportProfile profile = null;
    // No id means an unsaved profile is tested; its default flag is cleared first so building it
    // leaves the stored default alone. An existing profile is overlaid with the submitted values
    // but only in a read-only context, so edits are not saved.
    if (adto.id == null ) {
        adto.isDefault = false;
        profile = buildNewExportProfile(adto);
    } else {
      try (final PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
        final ExportProfile ep = ctxt.db.exportProfiles.getById(adto.id);
        // A hidden profile is treated as missing and answered with 404.
        if (ep == null || !ep.isVisible()) {
          throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(), ep, adto, getLocale(), false);
        profile = ep;
      }
    }
    return getLogic().evidenceComLogic().testConfiguration(profile);
  }
  
  @POST
  @Path("/auror-config-test")
  @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
  public TestResponseAdto testAurorConfiguration(ExportProfileAdto adto) {
    if (adto == null) {
      throw noData();
    }
    ExportProfile profile = null;
    // Same new-versus-stored branching as testEvidenceComConfiguration, including the cleared
    // default flag and the 404 for a missing or hidden profile.
    if (adto.id == null ) {
        adto.isDefault = false;
        profile = buildNewExportProfile(adto);
    } else {
      try (final PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
        final ExportProfile ep = ctxt.db.exportProfiles.getById(adto.id);
        if (ep == null || !ep.isVisible()) {
          throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(), ep, adto, getLocale(), false);
        profile = ep;
      }
    }
    return getLogic().aurorLogic().testConfiguration(profile);
  }
  
  @POST
  @Path("/justizbox-token-test")
  @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
  public TestResponseAdto testJustizboxTokenConfiguration(ExportProfileAdto adto) {
    if (adto == null) {
      throw noData();
    }
    ExportProfile profile = null;
    if (adto.id == null ) {
        adto.isDefault = false;
        profile = buildNewExportProfile(adto);
    } else {
      try (final PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
        final ExportProfile ep = ctxt.db.exportProfiles.getById(adto.id);
        if (ep == null || !ep.isVisible()) {
          throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(), ep, adto, getLocale(), false);
        profile = ep;
      }
    }
    // The token test passes false to the Justizbox logic, while the configuration test below
    // passes true. Both share the same profile handling.
    return getLogic().justizboxLogic().testConfiguration(profile, false);
  }
  
  @POST
  @Path("/justizbox-config-test")
  @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
  public TestResponseAdto testJustizboxConfiguration(ExportProfileAdto adto) {
    if (adto == null) {
      throw noData();
    }
    ExportProfile profile = null;
    if (adto.id == null ) {
        adto.isDefault = false;
        profile = buildNewExportProfile(adto);
    } else {
      try (final PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
        final ExportProfile ep = ctxt.db.exportProfiles.getById(adto.id);
        if (ep == null || !ep.isVisible()) {
          throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(), ep, adto, getLocale(), false);
        profile = ep;
      }
    }
    return getLogic().justizboxLogic().testConfiguration(profile, true);
  }

  /**
   * Works out the change to the access list. Users and groups in the submitted list but not on the
   * profile are added, and those on the profile but not submitted are removed. With profile {A, B}
   * and submission {B, C}, C is added and A removed. A null submitted list leaves both collections
   * null for the export logic, and unknown entries fail with errorUnknownUserOrGroup.
   */
  public static void updateAccessControlList(final Logic logic,
                                             final ExportProfileAdto exportProfileAdto,
                                             final ExportProfile exportProfile,
                                             final AuditSession auditSession) {
    Collection<PssUserOrGroup> addAccessControlList = null;
    Collection<PssUserOrGroup> removeAccessControlList = null;
    if (exportProfileAdto.accessControlList != null) {
      final List<PssUserOrGroup> newList = sanitizeUsersOrGroupsFromDtos(logic, null,
          exportProfileAdto.accessControlList, "errorUnknownUserOrGroup");
      addAccessControlList = CollectionUtil.subtract(newList, exportProfile.getAccessControlList());
      removeAccessControlList = CollectionUtil.subtract(exportProfile.getAccessControlList(), newList);
    }
    if (addAccessControlList != null) {
      // Only additions are checked for deleted users or groups, so this check never blocks
      // removing one.
      testCollectionForDeletedUsersOrGroups(addAccessControlList);
    }
    logic.exportLogic().updateAccessControlList(exportProfile, addAccessControlList, removeAccessControlList, auditSession);
  }
}
