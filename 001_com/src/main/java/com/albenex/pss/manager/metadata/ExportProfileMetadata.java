/*
 * Holds a flat copy of an export profile's settings so they can be carried as metadata and later
 * written back onto a profile entity. The copying constructor reads each setting from an
 * ExportProfile. It turns the profile's access control list into UserNameAdto entries and unpacks
 * the Box fields only for BOX offsite profiles. updateEntity goes the other way. It cleans the
 * ready rule expression against the incident custom field set and the server locale, resolves the
 * access control list back through the database, and passes every value to ExportProfile.update in
 * one call.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileBoxConfig;
import com.albenex.pss.manager.model.ExportProfileTemplate;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.ExportTitlePageTemplate;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.webserver.api.CustomFieldResourceUtil;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;

import java.util.List;
import java.util.stream.Collectors;

public class ExportProfileMetadata {
    public boolean aclEnabled;

    public boolean visible;

    public boolean defaultProfile;

    public String name;

    public String outputDirectory;

    public ExportProfileType type;

    public ExportProfile.OptionalExportBool titlePages;

    public ExportProfile.OptionalExportBool overlay;

    public ExportProfile.OptionalExportBool watermark;

    public ExportProfile.OptionalExportBool originalFootage;

    public ExportProfile.OptionalExportBool confidentialMetadata;

    public ExportProfile.OptionalExportBool ntscDvd;

    public ExportProfile.OptionalExportBool filePerClip;

    public ExportProfile.OptionalExportBool convertedFootage;

    public ExportProfileTemplate exportMetadataTemplate;

    public boolean includeCommitFile;

    public ExportProfileTemplate originalFootageTemplate;

    public ExportProfileTemplate convertedFootageTemplate;

    //BOX
    public String boxFolderId;

    public String boxConfigJson;

    public String boxEmail;

    public String boxProxyHost;

    /**
     * Integer rather than int, so it stays null when no Box config was unpacked.
     */
    public Integer boxProxyPort;

    public String offsiteServiceConfig;

    public OffsiteServiceType offsiteServiceType;

    public boolean overwriteExistingFiles;

    public ExportProfile.MetadataGenerationLevel metadataLevel;

    public String readyRuleExpression;

    public boolean selectClips;

    public boolean encrypt;

    public boolean awaitConfirmation;

    public boolean highPriorityCheckRequired;

    public ExportTitlePageTemplate exportTitlePageTemplate;

    public boolean multiClipToZip;

    public boolean includeMetadataInMultiClipToZip;

    public String multiClipToZipTemplate;

    // failed job retry config
    private boolean autoRetryFailedJobs;
    /**
     * These retry fields are private and have no accessor here, so they only move from the copying
     * constructor into updateEntity.
     */
    private int maxFailedRetries;
    private int retryDelaySeconds;
    private boolean incidentClipExportTracking;

    /**
     * Holds one UserNameAdto per entry of the profile's access control list. updateEntity resolves
     * these back to users or groups.
     */
    public List<UserNameAdto> accessControlList;

    protected ExportProfileMetadata() {
    }

    public ExportProfileMetadata(final ExportProfile profile) {
        this.aclEnabled = profile.isAclEnabled();
        this.visible = profile.isVisible();
        this.defaultProfile = profile.isDefaultProfile();
        this.name = profile.getName();
        this.outputDirectory = profile.getOutputDirectory();
        this.type = profile.getType();
        this.titlePages = profile.getTitlePages();
        this.overlay = profile.getOverlay();
        this.watermark = profile.getWatermark();
        this.originalFootage = profile.getOriginalFootage();
        this.confidentialMetadata = profile.getConfidentialMetadata();
        this.ntscDvd = profile.getNtscDvd();
        this.filePerClip = profile.getFilePerClip();
        this.convertedFootage = profile.getConvertedFootage();
        this.exportMetadataTemplate = profile.getExportMetadataTemplate();
        this.includeCommitFile = profile.isIncludeCommitFile();
        this.originalFootageTemplate = profile.getOriginalFootageTemplate();
        this.convertedFootageTemplate = profile.getConvertedFootageTemplate();
        // The Box fields are filled only when the service type is BOX and asBoxConfig returns
        // non-null. Otherwise they keep their null defaults, and updateEntity passes those nulls
        // on to update.
        if (profile.getOffsiteServiceType() == OffsiteServiceType.BOX) {
            ExportProfileBoxConfig config = profile.asBoxConfig();
            if (config != null) {
                this.boxFolderId = config.boxFolderId;
                this.boxConfigJson = config.boxConfigJson;
                this.boxEmail = config.boxEmail;
                this.boxProxyHost = config.boxProxyHost;
                this.boxProxyPort = config.boxProxyPort;
            }
        }
        // The service type and the raw config string are copied for every service type, not just
        // BOX.
        this.offsiteServiceType = profile.getOffsiteServiceType();
        this.offsiteServiceConfig = profile.getOffsiteServiceConfig();
        this.overwriteExistingFiles = profile.getOverwriteExistingFiles();
        this.metadataLevel = profile.getMetadataLevel();
        this.readyRuleExpression = profile.getReadyRuleExpression();
        this.selectClips = profile.getSelectClips();
        this.encrypt = profile.isEncrypt();
        this.awaitConfirmation = profile.getAwaitConfirmation();
        this.highPriorityCheckRequired = profile.isHighPriorityCheckRequired();
        this.exportTitlePageTemplate = profile.getExportTitlePageTemplate();
        // Maps each access control entry to a new UserNameAdto. stream() is called directly on the
        // returned list, so it must not be null. An empty list gives an empty list.
        this.accessControlList = profile.getAccessControlList().stream().map(UserNameAdto::new).collect(Collectors.toList());
        this.multiClipToZip = profile.isMultiClipToZip();
        this.includeMetadataInMultiClipToZip = profile.isIncludeMetadataInMultiClipToZip();
        this.multiClipToZipTemplate = profile.getMultiClipToZipTemplate();
        this.autoRetryFailedJobs = profile.isAutoRetryFailedJobs();
        this.maxFailedRetries = profile.getMaxFailedRetries();
        this.retryDelaySeconds = profile.getRetryDelaySeconds();
        this.incidentClipExportTracking = profile.isIncidentClipExportTracking();
    }

    public String getName() {
        return name;
    }

    /**
     * Writes this metadata onto an existing entity. logic supplies the incident custom fields and
     * the server locale used for cleaning, and db backs the user mapper that turns the access
     * control entries back into users or groups.
     */
    public void updateEntity(Logic logic, PssDatabase db, final ExportProfile entity) {

        // In case we get weird expression text coming in, clean to remove weird items.
        String expressionClean = null;
        // The lambda maps every custom field family to INCIDENT_COMPUTED_FIELD_DISPLAY_TEXT. If
        // cleaning throws any of the three caught exceptions, the exception is dropped and
        // expressionClean stays null. In that case update receives null, not the raw
        // readyRuleExpression.
        try {
            expressionClean = CustomFieldResourceUtil.cleanExpression(readyRuleExpression, true,
                    logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL),
                    (ff) -> ExpressionParser.ProcessType.INCIDENT_COMPUTED_FIELD_DISPLAY_TEXT,
                    CFLocale.fromServerLocale(logic.getSettings().getServerLocale()));
        } catch (CustomFieldResourceUtil.FamilyNotSupportedByProcessType | ExpressionException | CustomFieldResourceUtil.EmptyExpressionNotAllowed ignored) {
        }

        // Arguments are positional, so their order must follow the parameter list of
        // ExportProfile.update, not the field order above. The cleaned expression takes the place
        // of readyRuleExpression, and the access control list is resolved here at call time.
        entity.update(
                aclEnabled,
                visible,
                defaultProfile,
                name,
                outputDirectory,
                type,
                titlePages,
                overlay,
                watermark,
                originalFootage,
                confidentialMetadata,
                ntscDvd,
                filePerClip,
                convertedFootage,
                exportMetadataTemplate,
                includeCommitFile,
                originalFootageTemplate,
                convertedFootageTemplate,
                boxFolderId,
                boxConfigJson,
                boxEmail,
                boxProxyHost,
                boxProxyPort,
                overwriteExistingFiles,
                metadataLevel,
                expressionClean,
                selectClips,
                encrypt,
                exportTitlePageTemplate,
                UserOrGroupMetadata.resolveUserOrGroupList(new ReplicationLogic.MyUserMapper(db), accessControlList),
                awaitConfirmation,
                multiClipToZip,
                multiClipToZipTemplate,
                includeMetadataInMultiClipToZip,
                offsiteServiceConfig,
                offsiteServiceType,
                highPriorityCheckRequired,
                autoRetryFailedJobs,
                maxFailedRetries,
                retryDelaySeconds,
                incidentClipExportTracking
        );
    }
}
