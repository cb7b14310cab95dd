/*
 * Serves the REST endpoints for filespace configuration: listing filespaces with usage,
 * validation, evacuation state and allowed actions; creating, updating and deleting them;
 * evacuation retry and report; storage warning thresholds; and crypto-key status, reset and
 * download. Create and update follow one path. They check the request, take a FileSpaceUpdateLock
 * in try-with-resources, and edit the filespace collection obtained from that lock. saveSettings
 * then submits the change and turns the first validation error into an exception. The class-level
 * annotation requires STORAGE_CONFIG_VIEW for every endpoint, and mutating endpoints add
 * STORAGE_CONFIG_EDIT or FILESPACE_EXPORT_KEY.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.filestore.FileSpaceAllowedActions;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Configuration;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SettingsController.FileSpaceUpdateLock;
import com.albenex.pss.manager.model.SettingsValidator.SettingsUpdateReport;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileContainer.FileContainerType;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceEncryptionKey;
import com.albenex.pss.manager.model.filesystem.Filesystem.FileSpaceCategory;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.manager.model.validation.UpdateValidationError;
import com.albenex.pss.manager.webserver.api.dto.CryptoKeyStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.EncryptedFilespacesInfoAdto;
import com.albenex.pss.manager.webserver.api.dto.EvacuationReportAdto;
import com.albenex.pss.manager.webserver.api.dto.FileSpaceAdto;
import com.albenex.pss.manager.webserver.api.dto.FileSpaceAdto.EvacuationState;
import com.albenex.pss.manager.webserver.api.dto.FileSpaceAdto.FileSpaceState;
import com.albenex.pss.manager.webserver.api.dto.StorageConfigurationAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@PssPermissionRequired(PssPermission.STORAGE_CONFIG_VIEW)
public class FileSpacesResource extends PssSubResource {

	private static final Log LOG = Log.makeLog();
	/**
	 * Matches any single character outside the allowed set of letters, digits and the listed
	 * punctuation, so find() rejects a path on its first such character, for example the space in
	 * "videos/cam 1".
	 */
	private static final Pattern INVALID_PATH_PATTERN = Pattern.compile("[^a-zA-Z0-9-._/]");

	public FileSpacesResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public List<FileSpaceAdto> getList() {
		List<FileSpace> fileSpaces = getLogic().getSettings().getFileSpaces();
		List<FileSpaceAdto> fileSpaceList = new ArrayList<>();
		for (FileSpace fs : fileSpaces) {
			if (fs.isDeleted() || fs.getCategory().isHidden()) {
				continue;
			}
			Long usedBytes = getLogic().getUsedOrReservedBytes(fs);
			FileSpaceValidationResult validationResult = getLogic().fileStorageLogic().getLastValidationResult(fs.getId());
			EvacuationState evacState = null;
			if (fs.isEvacuate()) {
				evacState = getLogic().evacuationLogic().getState(fs.getId());
			}
			boolean isEmpty = getLogic().fileStorageLogic().isFileSpaceEmpty(fs);
			boolean isLastInCategory = getLogic().fileStorageLogic().isFileSpaceLastInCategory(fs);
			FileSpaceAllowedActions allowedActions = new FileSpaceAllowedActions(evacState, isEmpty, fs, isLastInCategory);
			// The same object-storage breach flag is attached to every listed filespace.
			boolean licenceBreach = getLogic().licenceLogic().getObjectStorageSpaceBreach();
			fileSpaceList.add(new FileSpaceAdto(fs, validationResult, usedBytes, isEmpty, evacState, licenceBreach, allowedActions.asString(), getClientBundle()));
		}
		return fileSpaceList;
	}

	@Path("check")
	@POST
	public void checkAllFilespaces() {
		getLogic().fileStorageLogic().checkAllFileSpaces(false);
	}

	@POST
	@PssPermissionRequired(PssPermission.STORAGE_CONFIG_EDIT)
	public void createFileSpace(FileSpaceAdto adto) {
		// Size, state and offline checks run before any lock is taken; the minimum is 1,000,000
		// bytes, so 999,999 is rejected.
		if (adto.maxBytes < 1000000L) {
			throw new PssWebApplicationException("errorFilespaceTooSmall");
		}
		if (adto.state == null) {
			throw badRequest("No state");
		}
		// A new filespace may not start OFFLINE, though updateFileSpace accepts that state for an
		// existing one.
		if (adto.state == FileSpaceAdto.FileSpaceState.OFFLINE) {
			throw new PssWebApplicationException("errorCannotCreateOfflineFileSpace");
		}
		// A missing preference counts as not preferred, which gives priority 2; preferred gives
		// priority 1.
		if (adto.isPreferred == null) {
			adto.isPreferred = false;
		}
		// The category's string form becomes the name. A null previous container means any
		// container type that needs the object-storage licence is checked against it.
		FileSpace fs = new FileSpace(
				adto.path,
				adto.category,
				adto.category.toString(),
				adto.maxBytes,
				adto.isPreferred ? 1 : 2,
				resolveFileContainer(adto.containerId, null));
		// Both validations need the resolved container and run before the settings lock is taken.
		validateFileCategoryAndFileContainer(fs);
		validateObjectStorePath(fs, adto.path);
		// The lock is closed on every exit, including the exceptions thrown below, and edits go to
		// the collection obtained from it.
		try (FileSpaceUpdateLock lockedSettings = getLogic().getSettings().lockForFileSpaceUpdate()) {
			List<FileSpace> fsList = lockedSettings.getNewFileSpaceCollection().getFileSpaces();
			// Only one active REPORT_AUTO_COPY filespace may exist; inactive ones do not block a
			// new one.
			if (adto.category == FileSpaceCategory.REPORT_AUTO_COPY) {
				if (fsList.stream().anyMatch(filespace -> filespace.getCategory() == FileSpaceCategory.REPORT_AUTO_COPY && filespace.isActive())) {
					throw new PssWebApplicationException("errorExistingReportAutoCopyFileSpace");
				}
			}
			updateFileSpaceState(adto.state, fs);
			if (adto.encryptionType != null) {
				switch (adto.encryptionType) {
				case AES:
					// The requested key length must be supported before any key is generated;
					// otherwise the response is 400 with a plain message.
					if (!FileSpaceEncryptionKey.isSupportedKeyLength(adto.encryptionKeyLen)) {
						throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("key length not supported").build());
					}
					try {
						// When keys are stored encrypted, the random key is created wrapped by the
						// certificate encryptor; otherwise a plain random key is stored. Key
						// failures surface as an Error, not a client error response.
						if(getLogic().fileStorageLogic().usesEncryptedKeys()) {
							fs.setEncryptionKey(FileSpaceEncryptionKey.newRandomWithEncryption(adto.encryptionKeyLen,
									getLogic().certificateLogic().getEncryptor()));
						}else {
							fs.setEncryptionKey(FileSpaceEncryptionKey.newRandom(adto.encryptionKeyLen));
						}
					} catch (EncryptionKeyException | EncryptionFailureException e) {
						throw new Error(e);
					}
					break;
				default:
					throw new Error("Unknown encryption type " + adto.encryptionType);
				}
			}
			// The filespace is appended only after every check; saveSettings then validates the
			// whole update.
			fsList.add(fs);
			saveSettings(lockedSettings, "errorCreatingFileSpace", fs);
		}
	}

	private void validateFileCategoryAndFileContainer(FileSpace fileSpace) {
		// The FileSpace itself decides whether its category and container fit together; a mismatch
		// gives 400.
		if (!fileSpace.isValidFileCategoryAndFileContainer()) {
			throw badRequest("Invalid file container");
		}
		
	}

	/**
	 * Rejects the filespace path if it contains invalid characters and the filespace is on an object or blob store container
	 */
	private void validateObjectStorePath(FileSpace fs, String path) {
		// Only S3, Azure blob and GCP containers restrict path characters; a null container or any
		// other type accepts any path.
		if (fs.getFileContainer() != null && (
				fs.getFileContainer().getType() == FileContainerType.OBJECT_STORE_S3
				|| fs.getFileContainer().getType() == FileContainerType.BLOB_STORE_AZURE
				|| fs.getFileContainer().getType() == FileContainerType.OBJECT_STORE_GCP)
				&& INVALID_PATH_PATTERN.matcher(path).find()) {
			throw new PssWebApplicationException("errorInvalidCharacterInFileSpacePath");
		}
	}

	@PUT
	@Path("{fsId:\\d+}")
	@PssPermissionRequired(PssPermission.STORAGE_CONFIG_EDIT)
	public void updateFileSpace(
			@PathParam("fsId") long fsId,
			FileSpaceAdto adto) {
		// Same checks as create, except OFFLINE is allowed and category and encryption key are
		// left unchanged.
		if (adto.isPreferred == null) {
			adto.isPreferred = false;
		}
		if (adto.state == null) {
			throw badRequest("No state");
		}
		if (adto.maxBytes < 1000000L) {
			throw new PssWebApplicationException("errorFilespaceTooSmall");
		}

		try (FileSpaceUpdateLock lockedSettings = getLogic().getSettings().lockForFileSpaceUpdate()) {
			List<FileSpace> fsList = lockedSettings.getNewFileSpaceCollection().getFileSpaces();
			FileSpace updatedFs = null;
			for (FileSpace fs : fsList) {
				if (fs.getId().equals(fsId)) {
					// The path is validated only when it changes, so an unchanged path is kept
					// without re-checking its characters.
					if (!StringUtil.areEqual(fs.getPath(), adto.path)) {
						validateObjectStorePath(fs, adto.path);
					}
					fs.setPath(adto.path);
					// A null name keeps the current name; every other field is overwritten from
					// the request.
					if (adto.name != null) {
						fs.setName(adto.name);
					}
					fs.setMaxBytes(adto.maxBytes);
					// Passing the current container as the previous one lets an unchanged
					// container skip the licence check, while switching to a licensed type still
					// needs the licence.
					fs.setFileContainer(resolveFileContainer(adto.containerId, fs.getFileContainer()));
					fs.setPriority(adto.isPreferred ? 1 : 2);
					updateFileSpaceState(adto.state, fs);
					updatedFs = fs;
					break;
				}
			}
			assert updatedFs != null;
			validateFileCategoryAndFileContainer(updatedFs);
			saveSettings(lockedSettings, "errorUpdatingFileSpace", updatedFs);
		}
	}

	@POST
	@Path("{fsId:\\d+}/evacuation-retry")
	public void retryEvacuation(
			@PathParam("fsId") long fsId) {
		// Both evacuation endpoints need only the class-level view permission and delegate
		// straight to evacuation logic.
		getLogic().evacuationLogic().retryEvacuationForFileSpace(fsId);
	}

	@GET
	@Path("{fsId:\\d+}/evacuation-report")
	public EvacuationReportAdto getEvacuationReport(
			@PathParam("fsId") long fsId) {
		return getLogic().evacuationLogic().getEvacuationReportForFileSpace(fsId);
	}

	/**
	 * Sets the active/read-only/evacuate flags of a filespace from the given state
	 */
	private void updateFileSpaceState(FileSpaceState state, FileSpace fs) {
		switch (state) {
		case ONLINE:
			fs.setActive(true);
			fs.setReadOnly(false);
			fs.setEvacuate(false);
			break;
		case OBSOLETE:
			fs.setActive(true);
			fs.setReadOnly(true);
			fs.setEvacuate(false);
			break;
		case OFFLINE:
			fs.setActive(false);
			fs.setEvacuate(false);
			break;
		case EVACUATE:
			fs.setActive(true);
			fs.setReadOnly(true);
			fs.setEvacuate(true);
			break;
		}
	}

	private FileContainer resolveFileContainer(long containerId, FileContainer previousContainer) {
		// Reads the container in a read-only context closed on return. The response is 404 for an
		// unknown id and 400 for a container with a deletion timestamp. It is 401 when the type
		// needs the object-storage licence, differs from the previous container, and the feature
		// is absent.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			FileContainer fileContainer = ctxt.db.fileContainers.get(containerId);
			if (fileContainer == null) {
				throw new WebApplicationException(Status.NOT_FOUND);
			}
			if (fileContainer.getDeletionTimeStamp() != null) {
				throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Can't set filespace container to a deleted file container").build());
			}
			if (fileContainer.getType().requiresObjectStoreLicence() && !fileContainer.equals(previousContainer) && !PssOptionalFeature.hasObjectStorage()) {
				throw new PssWebApplicationException(Status.UNAUTHORIZED, "errorNoLicence", PssOptionalFeature.OBJECT_STORAGE);
			}
			return fileContainer;
		}
	}

	@DELETE
	@Path("{fsId:\\d+}")
	@PssPermissionRequired(PssPermission.STORAGE_CONFIG_EDIT)
	public void removeFileSpace(
			@PathParam("fsId") long fsId) {
		// Recomputes allowed actions as getList does, but fetches evacuation state without first
		// checking the evacuate flag. Deletion is delegated with the caller's audit session.
		FileSpace fileSpace = getLogic().fileStorageLogic().getFileSpaceFromId(fsId);
		if (fileSpace == null) {
			throw new WebApplicationException(Status.NOT_FOUND);
		}
		EvacuationState evacState = getLogic().evacuationLogic().getState(fsId);
		boolean isEmpty = getLogic().fileStorageLogic().isFileSpaceEmpty(fileSpace);
		boolean isLastInCategory = getLogic().fileStorageLogic().isFileSpaceLastInCategory(fileSpace);
		FileSpaceAllowedActions allowedActions = new FileSpaceAllowedActions(evacState, isEmpty, fileSpace, isLastInCategory);
		if (!allowedActions.canDelete()) {
			throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("cannot delete this filespace").build());
		}
		getLogic().evacuationLogic().deleteFileSpace(fileSpace.getId(), getAuditSession());
	}

	@GET
	@Path("{fsId:\\d+}/encryption-key")
	@PssPermissionRequired(PssPermission.FILESPACE_EXPORT_KEY)
	public Response downloadEncryptionKey(
			@PathParam("fsId") long fsId) {
		// Linear scan of the settings filespaces; an unknown id or a filespace without a key both
		// give 404.
		for (FileSpace fs : getLogic().getSettings().getFileSpaces()) {
			if (fs.getId() == fsId) {
				if (fs.getEncryptionKey() == null) {
					throw new WebApplicationException(Status.NOT_FOUND);
				}
				try {
					String fsName = getNameForFileSpace(fs);
					// For example, path "/data/footage/" with id 7 gives
					// "filespace-footage-7.fskey".
					String fileName = "filespace-" + fsName + "-" + fs.getId() + ".fskey";
					// The body is the key serialized as JSON, audited as FILESPACE_KEY_EXPORT with
					// the filespace name.
					return createFileDownloadResponseWithAuditTemplateAndParams(
							MetadataGsonBuilder.createSimpleGson().toJson(getKeyForDownloadResponse(fs)),
							fileName,
							AuditTemplateType.FILESPACE_KEY_EXPORT, fsName);
				} catch (KeyInvalidException | EncryptionKeyException | DecryptionFailureException e) {
					// Key failures are logged with the filespace name, and the caller receives
					// only a 500.
					LOG.error(e, "Failed to export encryption key for filespace %s", fs.getName());
					throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
				}
			}
		}
		throw new WebApplicationException(Status.NOT_FOUND);
	}

	private FileSpaceEncryptionKey getKeyForDownloadResponse(FileSpace fs)
			throws KeyInvalidException, EncryptionKeyException, DecryptionFailureException {
		// With encrypted key storage the export holds a decrypted copy; otherwise the stored key
		// is returned as is.
		if(getLogic().fileStorageLogic().usesEncryptedKeys()) {
			return fs.getEncryptionKey().getUnencryptedCopy(getLogic().certificateLogic().getEncryptor());
		}
		return fs.getEncryptionKey();
	}

	private String getNameForFileSpace(FileSpace fs) {
		// An empty path falls back to the container's bucket name, or "" when that is empty.
		if (StringUtil.isEmpty(fs.getPath())) {
			return StringUtil.defaultIfEmpty(fs.getFileContainer().getBucketName(), "");
		}
		// Splits on forward or back slashes and returns the last non-empty segment. For example,
		// "/a/b/" gives "b", while "/" yields no segments and falls through to "".
		String[] bits = fs.getPath().split("[/\\\\]");
		for (int i = bits.length - 1; i >= 0; i--) {
			if (!StringUtils.isEmpty(bits[i])) {
				return bits[i];
			}
		}
		return "";
	}

	@Path("file-containers")
	public FileContainersResource getContainers() {
		// Sub-resource locator: container endpoints are served under this path with the same
		// resource context.
		return new FileContainersResource(getResourceContext());
	}

	@GET
	@Path("storage-configuration")
	public StorageConfigurationAdto getFileSpaceWarningConfiguration() {
		// The view endpoint reports read-only when the caller lacks edit permission.
		boolean readOnly = !hasPermission(PssPermission.STORAGE_CONFIG_EDIT);
		return SettingsResource.withLocked(this, s -> new StorageConfigurationAdto(s, readOnly));
	}

	@POST
	@Path("storage-configuration")
	@PssPermissionRequired(PssPermission.STORAGE_CONFIG_EDIT)
	public StorageConfigurationAdto saveFileSpaceWarningConfiguration(StorageConfigurationAdto adto) {
		// Writes the three thresholds and their enable flags in one settings update, then returns
		// a fresh read rather than echoing the request.
		SettingsResource.updateSettings(this, adto, settings -> {
			settings.setFileSpaceFootageThreshold(adto.footageThresholdWarning);
			settings.setFileSpaceExportThreshold(adto.exportThresholdWarning);
			settings.setFileSpaceBackupThreshold(adto.backupThresholdWarning);
			settings.setFileSpaceFootageThresholdEnabled(adto.footageThresholdWarningEnabled);
			settings.setFileSpaceExportThresholdEnabled(adto.exportThresholdWarningEnabled);
			settings.setFileSpaceBackupThresholdEnabled(adto.backupThresholdWarningEnabled);
		});
		return getFileSpaceWarningConfiguration();
	}

	@GET
	@Path("crypto-key/status")
	public CryptoKeyStatusAdto getCryptoKeyStatus() {
		// readOnly is always set, but the remaining fields are filled only when the key status is
		// non-null.
		CryptoKeyStatusAdto result = getLogic().certificateLogic().getCoreEncryptor().getKeyStatus();
		result.readOnly = !hasPermission(PssPermission.STORAGE_CONFIG_EDIT);
		if (result.status != null) {
			result.usingCompanionApp = true;
			// replicatedFromCvm is determined only when connecting to a server. It is true when
			// the current configuration has a non-empty key configuration hash and false when
			// there is no configuration.
			if (getLogic().getSettings().getVdsConnectToServer()) {
				try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
					Configuration cc = ctxt.db.configuration.getCurrentConfiguration();
					result.replicatedFromCvm = cc == null ? false : !StringUtil.isEmpty(cc.getKeyConfigurationHash());
				}
			}
			result.usingVault = PssOptionalFeature.hasCCEvidenceRecordings();
			result.emailPasswordSet = getLogic().getSettings().getEmailProperties() != null && getLogic().getSettings().getEmailProperties().isSmtpAuthEnabled();
			result.hasActiveDeviceCA = getLogic().certificateLogic().footageSigningCertLogic().getLiveCertificate() != null;
			result.usingOAuthClientSecret = getLogic().oAuth2Logic().isAnyClientSecretUsed();
			result.isCrsServiceConfigured = getLogic().crsLogic().isCrsServiceConfigured();
		}
		return result;
	}

	@POST
	@Path("crypto-key/reset")
	@PssPermissionRequired(PssPermission.STORAGE_CONFIG_EDIT)
	public void resetCryptoKey(@Suspended final AsyncResponse ar) {
		// The request stays suspended until the reset callback resumes it: null gives an empty
		// success response and failure gives 500.
		getLogic().certificateLogic()
				.resetLocalCryptoKey(getAuditSession(),
						success -> ar.resume(success ? null : new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR)));
	}

	@POST
	@Path("crypto-key/recheck")
	@PssPermissionRequired(PssPermission.STORAGE_CONFIG_EDIT)
	public void recheckCryptoKey() {
		getLogic().certificateLogic().recheckLocalCryptoKey();
	}

	@GET
	@Path("crypto-key/download")
	@PssPermissionRequired(PssPermission.STORAGE_CONFIG_EDIT)
	public Response downloadCryptoKey() {
		// This raw-key download and the KMS info endpoint below are mutually exclusive: each
		// answers 403 in the other's mode.
		if(getLogic().keyManagementServiceLogic().isKmsActive()) {
			return Response.status(Status.FORBIDDEN).entity("Unable to retrieve crypto-key in KMS mode").build();
		}
		try {
			byte[] keyData = getLogic().certificateLogic().getEncryptor().getKeyData();
			return createFileDownloadResponse(keyData, "crypto.bin", AuditTemplateType.CRYPTO_KEY_EXPORT);
		} catch (ScrambleKeyMissingException e) {
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}

	@GET
	@Path("crypto-key/download-info-for-kms")
	@PssPermissionRequired(PssPermission.STORAGE_CONFIG_EDIT)
	@Produces(MediaType.APPLICATION_JSON)
	public Response downloadKmsCryptoKeyInfo() {
		if(!getLogic().keyManagementServiceLogic().isKmsActive()) {
			return Response.status(Status.FORBIDDEN).entity("Can only retrieve crypto-key information in KMS mode").build();
		}
		// Returns information about the encrypted filespaces as JSON instead of raw key bytes.
		EncryptedFilespacesInfoAdto adto=EncryptedFilespacesInfoAdto.forSpaces(getLogic().fileStorageLogic().getEncryptedFilespaces());
		return Response.status(Status.OK).entity(adto).build();
	}

	private void saveSettings(FileSpaceUpdateLock lockedSettings, String errorKey, FileSpace changedFileSpace) {
		// Runs while the caller still holds the lock. On failure the first validation error's text
		// becomes the parameter of errorKey, or "error" when the report lists none.
		SettingsUpdateReport updateReport = getLogic().updateFileSpace(lockedSettings, changedFileSpace, getAuditSession());
		if (!updateReport.isOk()) {
			final UpdateValidationError err = updateReport.getFirstError();
			final String errMsg = err == null ? "error" : err.error;
			throw new PssWebApplicationException(errorKey, errMsg);
		}
	}

}
