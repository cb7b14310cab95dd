/*
 * Adapts the CCVault helper contract to evidence recordings. Configuration values such as ids,
 * endpoints, agency id and the encrypted client secret come from the V2 config in the settings.
 * Backoff reporting, shutdown checks and controller registration are passed to the shared
 * CCVaultLogic. One EvidenceServiceManager is created lazily and stored on that logic object.
 */
package com.albenex.pss.manager.logic.evidence;

import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.ccvault.CCVaultHelper;
import com.albenex.pss.manager.logic.ccvault.CCVaultLogic;
import com.albenex.pss.manager.logic.ccvault.CCVaultServiceManager;
import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;
import com.albenex.pss.manager.logic.ccvault2.FileMappedUpload;
import com.albenex.pss.manager.logic.ccvault2.request.FileData;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.evidence.ChecksumValueAdto;
import com.albenex.pss.manager.model.evidence.FileChecksumAdto;
import com.albenex.pss.manager.model.evidence.MultiFileCompleteAdto;
import com.albenex.pss.manager.model.evidence.UploadLinksResponseAdto;
import com.albenex.pss.manager.model.evidence.UploadResponseWrapperAdto;
import com.albenex.pss.manager.util.ResultHandler;

import java.util.UUID;

public class CCEvidenceRecordingsHelper implements CCVaultHelper {
	private final Logic logic;
	private final CCVaultLogic ccVaultLogic;

	public CCEvidenceRecordingsHelper(Logic logic, CCVaultLogic ccVaultLogic) {
		this.logic = logic;
		this.ccVaultLogic = ccVaultLogic;
	}

	@Override
	public long backoff(long sleep, String label) {
		// Takes the delay from the interface's default backoff, reports it with its label to
		// CCVaultLogic, and returns that same delay.
		sleep = CCVaultHelper.super.backoff(sleep, label);
		ccVaultLogic.backoff(label, sleep);
		return sleep;
	}

	@Override
	public String getDeviceId() {
		// Device id and client id read the same clientId field, so they always match.
		return logic.getSettings().getCcVaultV2Config().clientId;
	}

	@Override
	public boolean shutdownCheck(CCVaultController controller, ResultHandler<?> handler) {
		return ccVaultLogic.shutdownCheck(controller, handler);
	}

	@Override
	public CCVaultController initVaultController(int id) {
		return ccVaultLogic.initVaultController(id);
	}

	@Override
	public void registerController(CCVaultController cc) {
		ccVaultLogic.registerController(cc);
	}

	@Override
	public void unregisterController(CCVaultController cc) {
		ccVaultLogic.unregisterController(cc);
	}

	@Override
	public CCVaultServiceManager getVaultServiceManager() {
		// The manager is kept on the shared CCVaultLogic field rather than here. The first call
		// builds it around this helper, and later calls return that instance.
		if (ccVaultLogic.vaultServiceManager == null) {
			ccVaultLogic.vaultServiceManager = new EvidenceServiceManager(this);
		}
		return ccVaultLogic.vaultServiceManager;
	}

	@Override
	public String getIdManagementUrl() {
		return logic.getSettings().getCcVaultV2Config().authEndpoint;
	}

	@Override
	public String getVaultHost() {
		return logic.getSettings().getCcVaultV2Config().vaultHost;
	}

	@Override
	public String getClientId() {
		return logic.getSettings().getCcVaultV2Config().clientId;
	}

	@Override
	public String getClientSecret()
			throws ScrambleKeyMissingException, KeyInvalidException, DecryptionFailureException, EncryptionKeyException {
		// The client secret is stored encrypted and is decrypted on every call. Key or decryption
		// problems surface as the declared exceptions.
		return logic.certificateLogic().getEncryptor().decrypt(logic.getSettings().getCcVaultV2Config().clientSecret);
	}

	@Override
	public FileMappedUpload mapUploadRequest(String json, String deviceId) {
		FileMappedUpload upload;
		// The JSON is first read as UploadLinksResponseAdto together with the device id. If
		// anything is thrown, it is re-read as UploadResponseWrapperAdto without the device id. A
		// failure in that second attempt propagates to the caller.
		try {
			upload = new FileMappedUpload(
					MetadataGsonBuilder.createPrettyWebApiGson(false).fromJson(json, UploadLinksResponseAdto.class),
					deviceId
			);
		} catch (Throwable e) {
			upload =  new FileMappedUpload(
					MetadataGsonBuilder.createPrettyWebApiGson(false).fromJson(json, UploadResponseWrapperAdto.class)
			);
		}

		return upload;
	}

	@Override
	public String getAgencyId() {
		return logic.getSettings().getCcVaultV2Config().agencyId;
	}

	@Override
	public void refresh() {
		// Tags are refreshed only when the V2 config exists and is enabled. This is the same test
		// that isEnabled uses.
		if (logic.getSettings().getCcVaultV2Config() != null && logic.getSettings().getCcVaultV2Config().enabled) {
			ccVaultLogic.refreshTags(false);
		}
	}

	@Override
	public CustomField.CustomFieldPurpose getCustomFieldPurposeForTags() {
		return CustomField.CustomFieldPurpose.MEDIA;
	}

	@Override
	public CustomFieldFamily getCustomFieldFamilyForTags() {
		return CustomFieldFamily.MEDIA;
	}

	@Override
	public String sanitizeName(String name) {
		// Every character other than a letter, digit, underscore, dot, hyphen, tilde or percent
		// becomes one underscore, so the length is kept. For example, "cam 1/a.mp4" becomes
		// "cam_1_a.mp4".
		return name.replaceAll("[^A-Z0-9a-z_.\\-~%]", "_");
	}

	@Override
	public UploadCompletionChecksum checksumFromFileData(FileData file) {
		MultiFileCompleteAdto fileComplete = new MultiFileCompleteAdto();

		FileChecksumAdto fileChecksum = new FileChecksumAdto();
		// Each call draws a new random id. Both path and name take the file name, and only the
		// SHA-256 value is carried.
		fileChecksum.id = UUID.randomUUID().toString();
		fileChecksum.path = file.name;
		fileChecksum.name = file.name;

		fileChecksum.checksum = new ChecksumValueAdto();
		fileChecksum.checksum.sha256 = file.hash.value;
		fileComplete.add(fileChecksum);

		return fileComplete;
	}

	@Override
	public boolean retryOnServerExceptions(int responseCode) {
		// Retries on every code except 400 and 500. For example, 503 returns true and 500 returns
		// false.
		return responseCode != 400 && responseCode != 500;
	}

	@Override
	public boolean debugCCRequests() {
		return logic.getInitSettings().getDebugCCRequests();
	}

	@Override
	public boolean isEnabled() {
		return logic.getSettings().getCcVaultV2Config() != null && logic.getSettings().getCcVaultV2Config().enabled;
	}

	@Override
	public String getClientScope() {
		// The two scopes are separated by a space. EvidenceServiceManager passes them to the token
		// service.
		return "cc_vault.read_file cc_vault.write_file";
	}
}
