/*
 * JPA static metamodel for ExportProfile, extending the metamodel of its persistent parent for
 * inherited attributes. The persistence provider fills the static volatile attribute fields when
 * the persistence unit starts, and they stay null before that. Criteria queries use them to name
 * entity attributes with checked value types. The string constants at the end give the same names
 * for string-based query APIs, with one constant for each attribute field except class_. Renaming
 * a field of ExportProfile means renaming its attribute here, its constant and the constant's
 * value together, or queries break at run time.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Links this class to ExportProfile; it is abstract and is only used through its static members.
 */
@StaticMetamodel(ExportProfile.class)
public abstract class ExportProfile_ extends SerializableHibernateEntity_ {

	public static volatile SingularAttribute<ExportProfile, Boolean> aclEnabled;
	public static volatile SingularAttribute<ExportProfile, Boolean> overwriteExistingFiles;
	/**
	 * Attributes declared with ExportProfile.OptionalExportBool take values of that type in
	 * comparisons, not Boolean; the same holds for originalFootage, filePerClip, watermark,
	 * overlay, confidentialMetadata, titlePages and ntscDvd.
	 */
	public static volatile SingularAttribute<ExportProfile, ExportProfile.OptionalExportBool> convertedFootage;
	/**
	 * Typed by ExportProfileType, so a query can compare it with constants such as FOOTAGE_UPLOAD.
	 */
	public static volatile SingularAttribute<ExportProfile, ExportProfileType> type;
	/**
	 * Typed by the nested ExportProfile.MetadataGenerationLevel.
	 */
	public static volatile SingularAttribute<ExportProfile, ExportProfile.MetadataGenerationLevel> metadataLevel;
	public static volatile SingularAttribute<ExportProfile, Boolean> selectClips;
	/**
	 * Points to the title page template, typed as ExportTitlePageTemplate.
	 */
	public static volatile SingularAttribute<ExportProfile, ExportTitlePageTemplate> exportTitlePageTemplate;
	public static volatile SingularAttribute<ExportProfile, String> readyRuleExpression;
	public static volatile SingularAttribute<ExportProfile, Boolean> encrypt;
	public static volatile SingularAttribute<ExportProfile, ExportProfile.OptionalExportBool> originalFootage;
	public static volatile SingularAttribute<ExportProfile, ExportProfile.OptionalExportBool> filePerClip;
	public static volatile SingularAttribute<ExportProfile, Boolean> includeCommitFile;
	public static volatile SingularAttribute<ExportProfile, String> outputDirectory;
	/**
	 * The metamodel for the whole entity rather than one attribute; it has no string constant.
	 */
	public static volatile EntityType<ExportProfile> class_;
	/**
	 * This, exportMetadataTemplate and originalFootageTemplate each hold a whole
	 * ExportProfileTemplate value.
	 */
	public static volatile SingularAttribute<ExportProfile, ExportProfileTemplate> convertedFootageTemplate;
	public static volatile SingularAttribute<ExportProfile, ExportProfileTemplate> exportMetadataTemplate;
	public static volatile SingularAttribute<ExportProfile, Boolean> visible;
	public static volatile SingularAttribute<ExportProfile, ExportProfile.OptionalExportBool> watermark;
	public static volatile SingularAttribute<ExportProfile, ExportProfile.OptionalExportBool> overlay;
	public static volatile SingularAttribute<ExportProfile, Boolean> awaitConfirmation;
	/**
	 * The only collection attribute here, a set of PssUserOrGroup; a criteria query reaches its
	 * elements through a join, not a plain path.
	 */
	public static volatile SetAttribute<ExportProfile, PssUserOrGroup> accessControlList;
	public static volatile SingularAttribute<ExportProfile, ExportProfile.OptionalExportBool> confidentialMetadata;
	public static volatile SingularAttribute<ExportProfile, Boolean> defaultProfile;
	public static volatile SingularAttribute<ExportProfile, String> name;
	public static volatile SingularAttribute<ExportProfile, ExportProfileTemplate> originalFootageTemplate;
	public static volatile SingularAttribute<ExportProfile, ExportProfile.OptionalExportBool> titlePages;
	public static volatile SingularAttribute<ExportProfile, ExportProfile.OptionalExportBool> ntscDvd;
	public static volatile SingularAttribute<ExportProfile, Boolean> multiClipToZip;
	public static volatile SingularAttribute<ExportProfile, String> multiClipToZipTemplate;
	public static volatile SingularAttribute<ExportProfile, String> offsiteServiceConfig;
	/**
	 * Typed by OffsiteServiceType, next to the plain string offsiteServiceConfig.
	 */
	public static volatile SingularAttribute<ExportProfile, OffsiteServiceType> offsiteServiceType;
	public static volatile SingularAttribute<ExportProfile, Boolean> includeMetadataInMultiClipToZip;
	public static volatile SingularAttribute<ExportProfile, Boolean> autoRetryFailedJobs;
	/**
	 * maxFailedRetries and retryDelaySeconds are Integer attributes, so numeric comparisons on
	 * them are typed as Integer.
	 */
	public static volatile SingularAttribute<ExportProfile, Integer> maxFailedRetries;
	public static volatile SingularAttribute<ExportProfile, Integer> retryDelaySeconds;
	public static volatile SingularAttribute<ExportProfile, Boolean> incidentClipExportTracking;
	/**
	 * Each value is the attribute field's name spelled exactly the same, for example "aclEnabled"
	 * for aclEnabled.
	 */
	public static final String ACL_ENABLED = "aclEnabled";
	public static final String OVERWRITE_EXISTING_FILES = "overwriteExistingFiles";
	public static final String CONVERTED_FOOTAGE = "convertedFootage";
	public static final String TYPE = "type";
	public static final String METADATA_LEVEL = "metadataLevel";
	public static final String SELECT_CLIPS = "selectClips";
	public static final String EXPORT_TITLE_PAGE_TEMPLATE = "exportTitlePageTemplate";
	public static final String READY_RULE_EXPRESSION = "readyRuleExpression";
	public static final String ENCRYPT = "encrypt";
	public static final String ORIGINAL_FOOTAGE = "originalFootage";
	public static final String FILE_PER_CLIP = "filePerClip";
	public static final String INCLUDE_COMMIT_FILE = "includeCommitFile";
	public static final String OUTPUT_DIRECTORY = "outputDirectory";
	public static final String CONVERTED_FOOTAGE_TEMPLATE = "convertedFootageTemplate";
	public static final String EXPORT_METADATA_TEMPLATE = "exportMetadataTemplate";
	public static final String VISIBLE = "visible";
	public static final String WATERMARK = "watermark";
	public static final String OVERLAY = "overlay";
	public static final String AWAIT_CONFIRMATION = "awaitConfirmation";
	/**
	 * Names the set attribute, so a join by name uses this constant.
	 */
	public static final String ACCESS_CONTROL_LIST = "accessControlList";
	public static final String CONFIDENTIAL_METADATA = "confidentialMetadata";
	public static final String DEFAULT_PROFILE = "defaultProfile";
	public static final String NAME = "name";
	public static final String ORIGINAL_FOOTAGE_TEMPLATE = "originalFootageTemplate";
	public static final String TITLE_PAGES = "titlePages";
	public static final String NTSC_DVD = "ntscDvd";
	public static final String MULTI_CLIP_TO_ZIP = "multiClipToZip";
	public static final String MULTI_CLIP_TO_ZIP_TEMPLATE = "multiClipToZipTemplate";
	public static final String OFFSITE_SERVICE_CONFIG = "offsiteServiceConfig";
	public static final String OFFSITE_SERVICE_TYPE = "offsiteServiceType";
	public static final String INCLUDE_METADATA_IN_MULTI_CLIP_TO_ZIP = "includeMetadataInMultiClipToZip";
	public static final String AUTO_RETRY_FAILED_JOBS = "autoRetryFailedJobs";
	public static final String MAX_FAILED_RETRIES = "maxFailedRetries";
	public static final String RETRY_DELAY_SECONDS = "retryDelaySeconds";
	/**
	 * The last of the constants, one for each attribute field above.
	 */
	public static final String INCIDENT_CLIP_EXPORT_TRACKING = "incidentClipExportTracking";

}
