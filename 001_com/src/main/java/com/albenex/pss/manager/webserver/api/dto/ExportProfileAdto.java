/*
 * Maps an ExportProfile to its API form in either a summary or a full shape, and produces a
 * stripped copy for export. The constructor always fills the identifying fields and the offsite
 * config, then stops when summaryOnly is true. The full shape adds the option flags, templates,
 * access list and retry settings. The static fromProfile and fromProfiles helpers pick the shape,
 * and forExport builds a full copy and then clears its id and template strings.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfile.MetadataGenerationLevel;
import com.albenex.pss.manager.model.ExportProfile.OptionalExportBool;
import com.albenex.pss.manager.model.ExportProfileTemplate;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.ExportTitlePageTemplate;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ExportProfileAdto
{
    public Long id;

    public String name;

    public ExportProfileType type;

    public boolean isDefault;

    public String outputDirectory;

    public boolean aclEnabled;

    public String offsiteServiceConfig;

    public OffsiteServiceType offsiteServiceType;

    public String readyRuleExpression;

    public String readyRuleResult;

    public boolean selectClips;

    public boolean encrypt;
    
    public boolean awaitConfirmation;
    
    public boolean highPriorityCheckRequired;

    public OptionalExportBool titlePages;

    public OptionalExportBool overlay;

    public OptionalExportBool watermark;

    public OptionalExportBool originalFootage;

    public OptionalExportBool confidentialMetadata;

    public OptionalExportBool ntscDvd;

    public OptionalExportBool filePerClip;

    public OptionalExportBool convertedFootage;

    public ExportProfileTemplate exportMetadataTemplate;

    public boolean includeCommitFile;

    public ExportProfileTemplate originalFootageTemplate;

    public ExportProfileTemplate convertedFootageTemplate;

    public boolean overwriteExistingFiles;

    public MetadataGenerationLevel metadataLevel;

    public ExportTitlePageTemplate exportTitlePageTemplate;

    public Set<UserNameAdto> accessControlList;

    public boolean multiClipToZip;
    
    public boolean includeMetadataInMultiClipToZip;

    public String multiClipToZipTemplate;

    public boolean autoRetryFailedJobs;

    public int maxFailedRetries;

    public int retryDelaySeconds;

    public boolean incidentClipExportTracking;
    
    /**
     * Leaves every field at its default value.
     */
    public ExportProfileAdto()
    {
    }

    public ExportProfileAdto(ExportProfile profile, boolean summaryOnly, Logic logic)
    {
        this.id = profile.getId();
        this.name = profile.getName();
        this.type = profile.getType();
        this.isDefault = profile.isDefaultProfile();
        this.outputDirectory = profile.getOutputDirectory();
        this.aclEnabled = profile.isAclEnabled();
        this.offsiteServiceType = profile.getOffsiteServiceType();
        // The offsite config comes from the export logic's processing of the profile, not from a
        // raw profile field, and stays null when no Logic is given.
        this.offsiteServiceConfig = logic != null ? logic.exportLogic().processConfigForAdto(profile) : null;
        
        // In summary form every later field keeps its default of false, zero or null. For example,
        // maxFailedRetries reads 0 and accessControlList reads null whatever the profile holds.
        if (summaryOnly)
            return;
        
        this.selectClips = profile.getSelectClips();
        this.encrypt = profile.isEncrypt();
        this.awaitConfirmation = profile.getAwaitConfirmation();
        this.highPriorityCheckRequired = profile.isHighPriorityCheckRequired();

        this.readyRuleExpression = profile.getReadyRuleExpression();

        this.titlePages = profile.getTitlePages();
        this.overlay = profile.getOverlay();
        this.originalFootage = profile.getOriginalFootage();
        this.confidentialMetadata = profile.getConfidentialMetadata();
        this.watermark = profile.getWatermark();
        this.ntscDvd = profile.getNtscDvd();
        this.filePerClip = profile.getFilePerClip();

        this.convertedFootage = profile.getConvertedFootage();
        // Each template field holds a newly constructed object, not the instance returned by the
        // profile getter.
        this.exportMetadataTemplate = new ExportProfileTemplate(profile.getExportMetadataTemplate());
        this.originalFootageTemplate = new ExportProfileTemplate(profile.getOriginalFootageTemplate());
        this.convertedFootageTemplate = new ExportProfileTemplate(profile.getConvertedFootageTemplate());
        this.includeCommitFile = profile.isIncludeCommitFile();
        this.overwriteExistingFiles = profile.getOverwriteExistingFiles();
        this.metadataLevel = profile.getMetadataLevel();
        this.exportTitlePageTemplate = new ExportTitlePageTemplate(profile.getExportTitlePageTemplate());
        // A null access list on the profile leaves accessControlList null rather than an empty
        // set. Entries go into a HashSet, so trustees whose UserNameAdto values are equal by
        // equals end up as one entry.
        if (profile.getAccessControlList() != null)
        {
            this.accessControlList = new HashSet<>();
            for (PssUserOrGroup accessTrustee : profile.getAccessControlList())
                this.accessControlList.add(new UserNameAdto(accessTrustee));
        }
        this.multiClipToZip = profile.isMultiClipToZip();
        this.includeMetadataInMultiClipToZip = profile.isIncludeMetadataInMultiClipToZip();
        this.multiClipToZipTemplate = profile.getMultiClipToZipTemplate();
        this.autoRetryFailedJobs = profile.isAutoRetryFailedJobs();
        this.maxFailedRetries = profile.getMaxFailedRetries();
        this.retryDelaySeconds = profile.getRetryDelaySeconds();
        this.incidentClipExportTracking = profile.isIncidentClipExportTracking();
    }

    /**
     * Shorthand for the summary shape, and a null profile returns null.
     */
    public static ExportProfileAdto fromProfile(ExportProfile profile, Logic logic)
    {
        return fromProfile(profile, true, logic);
    }

    public static ExportProfileAdto fromProfile(ExportProfile profile, boolean summaryOnly, Logic logic)
    {
        return profile == null ? null : new ExportProfileAdto(profile, summaryOnly, logic);
    }

    /**
     * Unlike fromProfile this has no null check, so the list and each of its elements must be
     * non-null. The result keeps the input order.
     */
    public static List<ExportProfileAdto> fromProfiles(List<ExportProfile> profiles, boolean summaryOnly, Logic logic)
    {
        return profiles.stream().map(ep -> new ExportProfileAdto(ep, summaryOnly, logic)).collect(Collectors.toList());
    }

    public static ExportProfileAdto forExport(ExportProfile profile)
    {
        // Built with a null Logic, so offsiteServiceConfig is already null when the constructor
        // returns.
        ExportProfileAdto profileAdto = new ExportProfileAdto(profile, false, null);
        // The copy carries no identifier of the source profile.
        profileAdto.id = null;
        // The offsite config is cleared on the copy only; the caller's profile keeps its own.
        profileAdto.offsiteServiceConfig = null;
        // Only template strings are cleared, and the flags and other settings stay. The metadata
        // template loses just its two metadata strings, while both footage templates also lose
        // filenameTemplate.
        profileAdto.exportMetadataTemplate.metadataFilenameTemplate = null;
        profileAdto.exportMetadataTemplate.metadataContentTemplate = null;
        profileAdto.convertedFootageTemplate.filenameTemplate = null;
        profileAdto.convertedFootageTemplate.metadataFilenameTemplate = null;
        profileAdto.convertedFootageTemplate.metadataContentTemplate = null;
        profileAdto.originalFootageTemplate.filenameTemplate = null;
        profileAdto.originalFootageTemplate.metadataFilenameTemplate = null;
        profileAdto.originalFootageTemplate.metadataContentTemplate = null;
        // When a title page template is present, only its text is cleared and
        // useTemplateForTitlePage is kept.
        if (profileAdto.exportTitlePageTemplate != null)
            profileAdto.exportTitlePageTemplate.titlePageTemplate = null;
        profileAdto.multiClipToZipTemplate = null;
        return profileAdto;
    }
}
