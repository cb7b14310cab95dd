/*
 * Persists one export profile as a JPA entity. Its persistence annotations sit on the getters, the
 * templates use custom Hibernate user types, and the access list is a lazy many-to-many join
 * table. The bulk update method normalises input: it runs each OptionalExportBool through
 * processBool against what the chosen type supports, folds the separate box* arguments into a JSON
 * offsite service config, and fills defaults for nulls. The asXxxConfig methods later parse that
 * JSON string into whichever config class the caller asks for, or yield null.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Set;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

@Entity
public class ExportProfile extends SerializableHibernateEntity {

    private static final long serialVersionUID = 1L;

    /**
     * When auto retry is off, update writes this value and RETRY_DELAY_SECONDS into the retry
     * fields, so stored rows never keep the caller's values in that case.
     */
    public static final int DEFAULT_MAX_FAILED_RETRIES = 5;
    public static final int RETRY_DELAY_SECONDS = 30;

    /**
     * Combines a default value with whether the user may change it. NOT_APPLICABLE marks a feature
     * the profile type lacks, and its default is false.
     */
    public enum OptionalExportBool {
        YES, NO, YES_EDITABLE, NO_EDITABLE, NOT_APPLICABLE;

        public boolean getDefault() {
            return this == YES || this == YES_EDITABLE;
        }

        public boolean isEditable() {
            return this == YES_EDITABLE || this == NO_EDITABLE;
        }

        /**
         * The user's choice counts only for editable values. For example, NO_EDITABLE with TRUE
         * gives true, NO with TRUE gives false, and any value with null falls back to getDefault.
         */
        public boolean getValue(Boolean userSelection) {
            return isEditable() && userSelection != null ? userSelection : getDefault();
        }

        /**
         * Inverse of getDefault and isEditable, so it never yields NOT_APPLICABLE.
         */
        public static OptionalExportBool from(boolean def, boolean editable) {
            return def ? (editable ? YES_EDITABLE : YES) : (editable ? NO_EDITABLE : NO);
        }
    }
    
    public enum MetadataGenerationLevel {
        PARENT_AND_CHILDREN,
        PARENT_ONLY,
        CHILDREN_ONLY;
        
        /**
         * For a child, PARENT_AND_CHILDREN and CHILDREN_ONLY pass; for a parent,
         * PARENT_AND_CHILDREN and PARENT_ONLY pass.
         */
        public boolean isValidFor(boolean isChild) {
            if(isChild)
                return this == PARENT_AND_CHILDREN || this == CHILDREN_ONLY;
            else
                return this == PARENT_AND_CHILDREN || this == PARENT_ONLY;
        }
    }
    
    private boolean aclEnabled;
    private boolean visible;
    private boolean defaultProfile;
    private String outputDirectory = "";
    @AuditIdentifier
    private String name;
    private ExportProfileType type;
    private OptionalExportBool titlePages;
    private OptionalExportBool overlay;
    private OptionalExportBool watermark;
    private OptionalExportBool originalFootage;
    private OptionalExportBool confidentialMetadata;
    private OptionalExportBool ntscDvd;
    private OptionalExportBool filePerClip;
    private OptionalExportBool convertedFootage;
    private ExportProfileTemplate exportMetadataTemplate = new ExportProfileTemplate();
    private boolean includeCommitFile;
    private ExportProfileTemplate originalFootageTemplate = new ExportProfileTemplate();
    private ExportProfileTemplate convertedFootageTemplate = new ExportProfileTemplate();
	@JsonRedact
    private String offsiteServiceConfig;
    private OffsiteServiceType offsiteServiceType;
    private boolean overwriteExistingFiles;
    private MetadataGenerationLevel metadataLevel;
    private String readyRuleExpression;
    private boolean selectClips;
    private boolean encrypt;
    private boolean awaitConfirmation;
    private boolean highPriorityCheckRequired;
    private boolean multiClipToZip;
    private String multiClipToZipTemplate;
    private boolean includeMetadataInMultiClipToZip;
    private boolean autoRetryFailedJobs;
    /**
     * Holds 0 until update runs; update then stores either the caller's values or the two
     * defaults.
     */
    private int maxFailedRetries;
    private int retryDelaySeconds;
    private boolean incidentClipExportTracking;
    
    private ExportTitlePageTemplate exportTitlePageTemplate;
    /**
     * May be null, which hasAccessControlListMembers and clearAccessControlList both allow for.
     */
    private Set<PssUserOrGroup> accessControlList;

    @Override
    public String toString() {
        // Shows the bare name when it equals the type's string form, otherwise appends the type,
        // e.g. name "Archive" with type X gives "Archive (X)". Requires type to be set.
        return StringUtil.areEqual(name, type.toString()) ? name : name + " (" + type + ")";
    }

    public boolean isAclEnabled() {
        return aclEnabled;
    }

    public void setAclEnabled(boolean aclEnabled) {
        this.aclEnabled = aclEnabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isDefaultProfile() {
        return defaultProfile;
    }

    public void setDefaultProfile(boolean isDefault) {
        this.defaultProfile = isDefault;
    }

    /**
     * Mapped as a CLOB, so long paths are not cut to a varchar length.
     */
    @NotNull
    @JdbcTypeCode(Types.CLOB)
    public String getOutputDirectory() {
        return outputDirectory;
    }

    public void setOutputDirectory(String directory) {
        this.outputDirectory = directory;
    }
    
    @NotNull
    @JdbcTypeCode(Types.CLOB)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @NotNull
    public ExportProfileType getType() {
        return type;
    }

    public void setType(ExportProfileType type) {
        this.type = type;
    }

    @NotNull
    public OptionalExportBool getTitlePages() {
        return titlePages;
    }

    public void setTitlePages(OptionalExportBool titlePages) {
        this.titlePages = titlePages;
    }

    @NotNull
    public OptionalExportBool getOverlay() {
        return overlay;
    }

    public void setOverlay(OptionalExportBool overlay) {
        this.overlay = overlay;
    }
    
    @NotNull
    public OptionalExportBool getOriginalFootage() {
        return originalFootage;
    }
    
    public void setOriginalFootage(OptionalExportBool originalFootage) {
        this.originalFootage = originalFootage;
    }

    @NotNull
    public OptionalExportBool getConfidentialMetadata() {
        return confidentialMetadata;
    }
    
    public void setConfidentialMetadata(OptionalExportBool confidentialMetadata) {
        this.confidentialMetadata = confidentialMetadata;
    }
    
    @NotNull
    public OptionalExportBool getWatermark() {
        return watermark;
    }
    
    public void setWatermark(OptionalExportBool watermark) {
        this.watermark = watermark;
    }

    @NotNull
    public OptionalExportBool getNtscDvd() {
        return ntscDvd;
    }
    
    public void setNtscDvd(OptionalExportBool ntscDvd) {
        this.ntscDvd = ntscDvd;
    }
    
    @NotNull
    public OptionalExportBool getFilePerClip() {
        return filePerClip;
    }
    
    public void setFilePerClip(OptionalExportBool filePerClip) {
        this.filePerClip = filePerClip;
    }

    @NotNull
    public OptionalExportBool getConvertedFootage() {
        return convertedFootage;
    }

    public void setConvertedFootage(OptionalExportBool convertedFootage) {
        this.convertedFootage = convertedFootage;
    }

    /**
     * Stored through the nested user type as a column value, not as a separate table.
     */
    @NotNull
    @Type(ExportProfileTemplate.ExportProfileTemplateUserType.class)
    public ExportProfileTemplate getExportMetadataTemplate() {
        return exportMetadataTemplate;
    }

    public void setExportMetadataTemplate(ExportProfileTemplate exportMetadataTemplate) {
        this.exportMetadataTemplate = exportMetadataTemplate;
    }

    @NotNull
    @Type(ExportProfileTemplate.ExportProfileTemplateUserType.class)
    public ExportProfileTemplate getOriginalFootageTemplate() {
        return originalFootageTemplate;
    }

    public void setOriginalFootageTemplate(ExportProfileTemplate originalFootageTemplate) {
        this.originalFootageTemplate = originalFootageTemplate;
    }

    @NotNull
    @Type(ExportProfileTemplate.ExportProfileTemplateUserType.class)
    public ExportProfileTemplate getConvertedFootageTemplate() {
        return convertedFootageTemplate;
    }

    public void setConvertedFootageTemplate(ExportProfileTemplate convertedFootageTemplate) {
        this.convertedFootageTemplate = convertedFootageTemplate;
    }

    @Transient
    public boolean isExportedToBox() {
        // True only for an EVIDENCE_EXPORT profile whose offsite service type is BOX; the stored
        // config JSON is not checked.
        return getType() == ExportProfileType.EVIDENCE_EXPORT && offsiteServiceType == OffsiteServiceType.BOX;
    }

    public boolean isIncludeCommitFile() {
        return includeCommitFile;
    }

    public void setIncludeCommitFile(boolean includeCommitFile) {
        this.includeCommitFile = includeCommitFile;
    }

    public boolean getOverwriteExistingFiles() {
        return overwriteExistingFiles;
    }

    public void setOverwriteExistingFiles(boolean overwriteExistingFiles) {
        this.overwriteExistingFiles = overwriteExistingFiles;
    }

    @Transient
    public boolean usesExternalStorage() {
        // Either a non-empty output directory or a BOX evidence export counts as external storage.
        return StringUtil.isNotEmpty(outputDirectory) || isExportedToBox();
    }

    @NotNull
    public MetadataGenerationLevel getMetadataLevel() {
        return metadataLevel;
    }

    public void setMetadataLevel(MetadataGenerationLevel metadataLevel) {
        this.metadataLevel = metadataLevel;
    }

    /**
     * Nullable, unlike the other CLOB columns; update stores a trimmed or null value.
     */
    @JdbcTypeCode(Types.CLOB)
    public String getReadyRuleExpression() {
        return readyRuleExpression;
    }

    public void setReadyRuleExpression(String readyRuleExpression) {
        this.readyRuleExpression = readyRuleExpression;
    }

    public boolean getSelectClips() {
        return selectClips;
    }

    public void setSelectClips(boolean selectClips) {
        this.selectClips = selectClips;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public boolean getAwaitConfirmation() {
        return awaitConfirmation;
    }

    public void setAwaitConfirmation(boolean awaitConfirmation) {
        this.awaitConfirmation = awaitConfirmation;
    }

    public boolean isHighPriorityCheckRequired() {
        return highPriorityCheckRequired;
    }

    public void setHighPriorityCheckRequired(boolean highPriorityCheckRequired) {
        this.highPriorityCheckRequired = highPriorityCheckRequired;
    }

    @Type(ExportTitlePageTemplate.ExportTitlePageTemplateUserType.class)
    public ExportTitlePageTemplate getExportTitlePageTemplate() {
        return exportTitlePageTemplate;
    }

    public void setExportTitlePageTemplate(ExportTitlePageTemplate exportTitlePageTemplate) {
        this.exportTitlePageTemplate = exportTitlePageTemplate;
    }
    
    /**
     * The join table export_profile_acl links profiles to users or groups. Because the association
     * is lazy, the set is fetched on first access.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(
            name = "export_profile_acl",
            joinColumns = @JoinColumn(name = "export_profile_id", nullable = false),
            inverseJoinColumns = @JoinColumn(name = "trustee_id", nullable = false))
    public Set<PssUserOrGroup> getAccessControlList() {
        return this.accessControlList;
    }

    public void setAccessControlList(Set<PssUserOrGroup> list) {
        this.accessControlList = list;
    }

    public boolean isMultiClipToZip() {
        return multiClipToZip;
    }

    public void setMultiClipToZip(boolean multiClipToZip) {
        this.multiClipToZip = multiClipToZip;
    }

    public boolean isIncludeMetadataInMultiClipToZip() {
        return includeMetadataInMultiClipToZip;
    }

    public void setIncludeMetadataInMultiClipToZip(boolean includeMetadataInMultiClipToZip) {
        this.includeMetadataInMultiClipToZip = includeMetadataInMultiClipToZip;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getMultiClipToZipTemplate() {
        return multiClipToZipTemplate;
    }

    public void setMultiClipToZipTemplate(String multiClipToZipTemplate) {
        this.multiClipToZipTemplate = multiClipToZipTemplate;
    }

    public OffsiteServiceType getOffsiteServiceType() {
        return offsiteServiceType;
    }

    public void setOffsiteServiceType(OffsiteServiceType offsiteServiceType) {
        this.offsiteServiceType = offsiteServiceType;
    }
    
    @JdbcTypeCode(Types.CLOB)
    public String getOffsiteServiceConfig() {
        return offsiteServiceConfig;
    }
    
    public void setOffsiteServiceConfig(String offsiteServiceConfig) {
        this.offsiteServiceConfig = offsiteServiceConfig;
    }

    public boolean isAutoRetryFailedJobs() {
        return autoRetryFailedJobs;
    }

    public void setAutoRetryFailedJobs(boolean autoRetryFailedJobs) {
        this.autoRetryFailedJobs = autoRetryFailedJobs;
    }

    public int getMaxFailedRetries() {
        return maxFailedRetries;
    }

    public void setMaxFailedRetries(int maxFailedRetries) {
        this.maxFailedRetries = maxFailedRetries;
    }

    public int getRetryDelaySeconds() {
        return retryDelaySeconds;
    }

    public void setRetryDelaySeconds(int retryDelaySeconds) {
        this.retryDelaySeconds = retryDelaySeconds;
    }

	public boolean isIncidentClipExportTracking() {
		return incidentClipExportTracking;
	}

	public void setIncidentClipExportTracking(boolean incidentClipExportTracking) {
		this.incidentClipExportTracking = incidentClipExportTracking;
	}

    /**
     * Overwrites every setting in one call and normalises the values on the way in. type must be
     * non-null, because its capability flags are read before anything else is checked. The box*
     * arguments are not stored as fields; they only feed the generated offsite config.
     */
    @Transient
	@SuppressWarnings("java:S107")
    public void update(boolean aclEnabled,
                       boolean visible,
                       boolean defaultProfile,
                       String name,
                       String outputDirectory,
                       ExportProfileType type,
                       OptionalExportBool titlePages,
                       OptionalExportBool overlay,
                       OptionalExportBool watermark,
                       OptionalExportBool originalFootage,
                       OptionalExportBool confidentialMetadata,
                       OptionalExportBool ntscDvd,
                       OptionalExportBool filePerClip,
                       OptionalExportBool convertedFootage,
                       ExportProfileTemplate exportMetadataTemplate,
                       boolean includeCommitFile,
                       ExportProfileTemplate originalFootageTemplate,
                       ExportProfileTemplate convertedFootageTemplate,
                       String boxFolderId,
                       String boxConfigJson,
                       String boxEmail,
                       String boxProxyHost,
                       Integer boxProxyPort,
                       boolean overwriteExistingFiles,
                       ExportProfile.MetadataGenerationLevel metadataLevel,
                       String readyRuleExpression,
                       boolean selectClips,
                       boolean encrypt,
                       ExportTitlePageTemplate exportTitlePageTemplate,
                       Set<PssUserOrGroup> accessControlList,
                       boolean awaitConfirmation,
                       boolean multiClipToZip,
                       String multiClipToZipTemplate,
                       boolean includeMetadataInMultiClipToZip,
    		           String offsiteServiceConfig,
    		           OffsiteServiceType offsiteServiceType,
					   boolean highPriorityCheckRequired,
                       boolean autoRetryFailedJobs,
                       int maxFailedRetries,
                       int retryDelaySeconds,
                       boolean incidentClipExportTracking) {
        setVisible(visible);
        setName(name);
        setType(type);
        setAclEnabled(aclEnabled);
        // Each OptionalExportBool is forced to NOT_APPLICABLE when the type lacks the feature. A
        // missing value becomes NO when the type supports the feature.
        setTitlePages(processBool(titlePages, type.getHasTitlePages()));
        setOverlay(processBool(overlay, type.getCanAddOverlay()));
        setWatermark(processBool(watermark, type.getCanAddWatermark()));
        // Original and converted footage apply only to these two types, confidential metadata and
        // file-per-clip only to EVIDENCE_EXPORT, and NTSC DVD only to VIDEO_DVD.
        setOriginalFootage(processBool(originalFootage, type == ExportProfileType.EVIDENCE_EXPORT || type == ExportProfileType.GENETEC_CLEARANCE));
        setConvertedFootage(processBool(convertedFootage, type == ExportProfileType.EVIDENCE_EXPORT || type == ExportProfileType.GENETEC_CLEARANCE));
        setConfidentialMetadata(processBool(confidentialMetadata, type == ExportProfileType.EVIDENCE_EXPORT));
        setNtscDvd(processBool(ntscDvd, type == ExportProfileType.VIDEO_DVD));
        setFilePerClip(processBool(filePerClip, type == ExportProfileType.EVIDENCE_EXPORT));
        setIncludeCommitFile(includeCommitFile);
        setDefaultProfile(defaultProfile);
        setExportTitlePageTemplate(exportTitlePageTemplate);
        // Separate Box settings are turned into a Box offsite service config
        if (offsiteServiceType == null && type == ExportProfileType.EVIDENCE_EXPORT && StringUtil.isNotEmpty(boxConfigJson) && StringUtil.isNotEmpty(boxFolderId)) {
        	// Reassigning the parameters means the setters below store BOX and the generated JSON,
        	// and any offsiteServiceConfig the caller passed is discarded. If the caller passes an
        	// explicit service type, this branch is skipped and the box* arguments are ignored.
        	offsiteServiceType = OffsiteServiceType.BOX;
        	ExportProfileBoxConfig config = new ExportProfileBoxConfig();
        	config.boxFolderId = boxFolderId;
            config.boxConfigJson = boxConfigJson;
            config.boxEmail = boxEmail;
            config.boxProxyHost = boxProxyHost;
            config.boxProxyPort = boxProxyPort;
            // Built with the same createSimpleGson call that fromOffsiteServiceConfig uses, so
            // asBoxConfig can read this JSON back.
            offsiteServiceConfig = MetadataGsonBuilder.createSimpleGson().toJson(config);
        }
        setOffsiteServiceType(offsiteServiceType);
        setOffsiteServiceConfig(offsiteServiceConfig);
        setOverwriteExistingFiles(overwriteExistingFiles);
        // A null level means metadata for both parent and children.
        setMetadataLevel(metadataLevel != null ? metadataLevel : MetadataGenerationLevel.PARENT_AND_CHILDREN);
        setOutputDirectory(outputDirectory == null ? "" : outputDirectory);
        // Null templates keep the current value, which on a new entity is the empty template
        // created at construction.
        if (exportMetadataTemplate != null) {
            setExportMetadataTemplate(exportMetadataTemplate);
        }
        if (originalFootageTemplate != null) {
            setOriginalFootageTemplate(originalFootageTemplate);
        }
        if (convertedFootageTemplate != null) {
            setConvertedFootageTemplate(convertedFootageTemplate);
        }
        setReadyRuleExpression(StringUtil.trimToNull(readyRuleExpression));
        setSelectClips(selectClips);
        setEncrypt(encrypt);
        setAccessControlList(accessControlList);
        setAwaitConfirmation(awaitConfirmation);
        setHighPriorityCheckRequired(highPriorityCheckRequired);
        setMultiClipToZip(multiClipToZip);
        setIncludeMetadataInMultiClipToZip(includeMetadataInMultiClipToZip);
        // A null template keeps the previous value instead of clearing it.
        if (multiClipToZipTemplate != null) {
            setMultiClipToZipTemplate(multiClipToZipTemplate);
        }
        setAutoRetryFailedJobs(autoRetryFailedJobs);
        // Example: calling with autoRetryFailedJobs false and retry values 0 and 0 stores 5 and
        // 30. The passed counts are kept only when auto retry is on.
        if (!autoRetryFailedJobs) {
        	maxFailedRetries = DEFAULT_MAX_FAILED_RETRIES;
            retryDelaySeconds = RETRY_DELAY_SECONDS;
        }
        setMaxFailedRetries(maxFailedRetries);
        setRetryDelaySeconds(retryDelaySeconds);
        setIncidentClipExportTracking(incidentClipExportTracking);
    }

    @Transient
    private static OptionalExportBool processBool(OptionalExportBool value, boolean applicable) {
        if (applicable) {
            if (value == null || value == OptionalExportBool.NOT_APPLICABLE)
                return OptionalExportBool.NO;
            return value;
        } else {
            return OptionalExportBool.NOT_APPLICABLE;
        }
    }

    @Transient
    public boolean hasAccessControlListMembers() {
        // Treats null and empty the same, so callers need no separate null check.
        return this.accessControlList != null && !this.accessControlList.isEmpty();
    }

    /**
     * Turns ACL off and drops the list together, so hasAccessControlListMembers returns false
     * afterwards.
     */
    @Transient
    public void clearAccessControlList() {
        aclEnabled = false;
        accessControlList = null;
    }
    
    /**
     * The caller chooses the target class; it is not matched against offsiteServiceType. Callers
     * should check the type before calling and expect null.
     */
    @Transient
    public ExportProfileBoxConfig asBoxConfig() {
    	return fromOffsiteServiceConfig(ExportProfileBoxConfig.class);
    }

    @Transient
    public ExportProfileCryptshareConfig asCryptshareConfig() {
        return fromOffsiteServiceConfig(ExportProfileCryptshareConfig.class);
    }

	@Transient
    public ExportProfileAurorConfig asAurorConfig() {
        return fromOffsiteServiceConfig(ExportProfileAurorConfig.class);
    }

    @Transient
    public ExportProfileEvidenceComConfig asEvidenceComConfig() {
        return fromOffsiteServiceConfig(ExportProfileEvidenceComConfig.class);
    }

    @Transient
    public ExportProfileJustizboxConfig asJustizboxConfig() {
        return fromOffsiteServiceConfig(ExportProfileJustizboxConfig.class);
    }

    @Transient
    private <T> T fromOffsiteServiceConfig(Class<T> classOfT) {
    	if (offsiteServiceType == null || !StringUtil.isNotEmpty(offsiteServiceConfig))
    		return null;
    	try {
    		return switch(offsiteServiceType) {
				case BOX, CRYPTSHARE, JUSTIZBOX, EVIDENCE_COM, AUROR -> MetadataGsonBuilder.createSimpleGson().fromJson(offsiteServiceConfig, classOfT);
				default ->  null;
    		};
    	} catch (Throwable t) {
    		return null;
    	}
    }

    @Transient
    public boolean isOffsiteExport() {
        // Checks only the type, so a profile with a service type but an empty config still counts
        // as offsite, even though its asXxxConfig methods return null.
        return offsiteServiceType != null && offsiteServiceType != OffsiteServiceType.NONE;
    }

}
