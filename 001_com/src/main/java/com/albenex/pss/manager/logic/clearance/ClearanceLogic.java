/*
 * Drives the Clearance workflow for a user: obtaining and caching OAuth access tokens, creating
 * evidence and resources in the document store, fetching encryption keys, and uploading resource
 * content to blob storage. Most operations have one overload that builds a ClearanceService from
 * the default configuration and one that takes a service, so a chain of steps can share one
 * service. Each remote operation first obtains a token through getAccessToken and continues in its
 * callback, passing failures straight to the caller's handler. createAndUploadResource chains
 * resource creation, an optional key fetch, the upload and completion, in that order.
 */
package com.albenex.pss.manager.logic.clearance;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.clearance.dto.CompleteEvidenceChecksumDto;
import com.albenex.pss.manager.logic.clearance.dto.CompleteResourceChecksumDto;
import com.albenex.pss.manager.logic.clearance.dto.CreateEvidenceDto;
import com.albenex.pss.manager.logic.clearance.dto.CreateResourceDto;
import com.albenex.pss.manager.logic.clearance.dto.EncryptionKeyDto;
import com.albenex.pss.manager.logic.clearance.dto.EvidenceDto;
import com.albenex.pss.manager.logic.clearance.dto.OAuthRequestTokenDto;
import com.albenex.pss.manager.logic.clearance.dto.OAuthResponseTokenDto;
import com.albenex.pss.manager.logic.clearance.dto.ProtectedResourceDto;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.ClearanceServiceAuth;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.microsoft.azure.storage.AccessCondition;
import com.microsoft.azure.storage.blob.BlobRequestOptions;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Hex;
import org.jose4j.lang.JoseException;

public class ClearanceLogic extends BaseLogic {

	private final Log LOG = Log.makeLog();

	/**
	 * Cached tokens keyed by username, or DEFAULT_USER for a null user; an entry is replaced
	 * whenever a new token is acquired for that key.
	 */
	private Map<String, OAuthAccessToken> accessTokens = new ConcurrentHashMap<>();

	public ClearanceLogic(Logic logic, PssServerListenerSet listeners) {
		super(logic, listeners);
	}

	public void shutdown() {
		LOG.info("Shutdown");
	}

	protected Map<String, OAuthAccessToken> getAccessTokens() {
		return accessTokens;
	}

	private static String DEFAULT_USER = "DEFAULT_USER";

	/**
	 * The user argument is not consulted; the result comes from the settings' default
	 * ClearanceServiceAuth, and an IllegalStateException is thrown when none is set.
	 */
	public ClearanceConfiguration getClearanceConfig(PssUserOrGroup user) {
		ClearanceServiceAuth auth = logic.getSettings().getDefaultClearanceServiceAuth();
		if (auth != null) {
			return auth.getClearanceConfiguration();
		}
		throw new IllegalStateException("Cannot determine default Clearance configuration");
	}

	public ClearanceService getClearanceService(PssUserOrGroup user) {
		// Builds a new ClearanceService on each call, so each one-argument overload works with its
		// own service.
		return new ClearanceService(getClearanceConfig(user));
	}

	public void getAccessToken(PssUserOrGroup user, ResultHandler<OAuthAccessToken> result) {
		getAccessToken(user, getClearanceService(user), result);
	}

	/**
	 * Answers from the cache when possible; otherwise builds a request token with the service's
	 * crypto helper, asks the security token service for an access token, caches it under the
	 * username and hands it to the handler.
	 */
	public void getAccessToken(PssUserOrGroup user, ClearanceService service, ResultHandler<OAuthAccessToken> result) {
		String username = user != null ? user.getUsername() : DEFAULT_USER;
		OAuthAccessToken accessToken = accessTokens.get(username);
		String clientId = service.getConfig().getClientId();
		// Example: a cached token for "abc@t1" is not reused once the configuration yields
		// "abc@t2", even while still valid; the newly acquired token then overwrites it.
		if (accessToken != null && clientId.equals(accessToken.getClientId()) && !accessToken.hasExpired()) {
			result.handle(AsyncResult.succeededResult(accessToken));
			return;
		}
		if (accessToken != null && accessToken.hasExpired()) {
			// The two-argument remove drops the entry only if it still maps to this expired token,
			// so a newer token stored by another call is kept.
			accessTokens.remove(username, accessToken);
		}

		try {
			// A JoseException while building the request token is reported through the handler
			// instead of being thrown.
			OAuthRequestTokenDto authToken = service.getCryptoHelper().buildOAuthRequestToken();
			LOG.info("Acquiring access token");
			service.secureTokenService().getAccessToken(authToken, clientId, res -> {
				if (res.failed()) {
					result.handle(AsyncResult.failedResult(res.cause()));
				} else {
					OAuthResponseTokenDto tokenResponse = ClearanceUtil.jsonToOAuthResponseTokenDto(res.result());
					// Recording the client id lets a later call with a different configuration
					// detect that this token does not fit it.
					OAuthAccessToken token = new OAuthAccessToken(tokenResponse, clientId);
					accessTokens.put(username, token);
					result.handle(AsyncResult.succeededResult(token));
				}
			});

		} catch (JoseException e) {
			result.handle(AsyncResult.failedResult(e));
		}
	}

	public void createEvidence(PssUserOrGroup user, CreateEvidenceDto evidenceDto,
			ResultHandler<EvidenceDto> result) {
		createEvidence(user, getClearanceService(user), evidenceDto, result);
	}

	/**
	 * Token first, then the document store call with the configured tenant id; a token failure is
	 * forwarded unchanged to the handler.
	 */
	public void createEvidence(PssUserOrGroup user, ClearanceService service, CreateEvidenceDto evidenceDto,
			ResultHandler<EvidenceDto> result) {
		getAccessToken(user, service, tokenResult -> {
			if (tokenResult.failed()) {
				result.handle(AsyncResult.failedResult(tokenResult.cause()));
				return;
			}
			LOG.info("Creating Evidence");
			service.documentStoreService().createEvidence(service.getConfig().getTenantId(), evidenceDto,
					tokenResult.result(), result);
		});
	}

	public void completeEvidenceCreation(PssUserOrGroup user, String evidenceId,
			CompleteEvidenceChecksumDto evidenceChecksumDto, ResultHandler<EvidenceDto> result) {
		completeEvidenceCreation(user, getClearanceService(user), evidenceId, evidenceChecksumDto, result);
	}

	public void completeEvidenceCreation(PssUserOrGroup user, ClearanceService service, String evidenceId,
			CompleteEvidenceChecksumDto evidenceChecksumDto, ResultHandler<EvidenceDto> result) {
		getAccessToken(user, service, tokenResult -> {
			if (tokenResult.failed()) {
				result.handle(AsyncResult.failedResult(tokenResult.cause()));
				return;
			}
			LOG.info("Completing Evidence");
			service.documentStoreService().completeEvidenceCreation(service.getConfig().getTenantId(), evidenceId,
					evidenceChecksumDto, tokenResult.result(), result);
		});
	}

	public void createResource(PssUserOrGroup user, String evidenceId, CreateResourceDto resourceDto,
			ResultHandler<ProtectedResourceDto> result) {
		createResource(user, getClearanceService(user), evidenceId, resourceDto, result);
	}

	public void createResource(PssUserOrGroup user, ClearanceService service, String evidenceId,
			CreateResourceDto resourceDto, ResultHandler<ProtectedResourceDto> result) {
		getAccessToken(user, service, tokenResult -> {
			if (tokenResult.failed()) {
				result.handle(AsyncResult.failedResult(tokenResult.cause()));
				return;
			}
			LOG.info("Creating Resource");
			service.documentStoreService().createResource(service.getConfig().getTenantId(), evidenceId, resourceDto,
					tokenResult.result(), result);
		});
	}

	public void completeResourceCreation(PssUserOrGroup user, String evidenceId, String resourceId, Digest digest,
			ResultHandler<ProtectedResourceDto> result) {
		completeResourceCreation(user, getClearanceService(user), evidenceId, resourceId, digest, result);
	}

	public void completeResourceCreation(PssUserOrGroup user, ClearanceService service, String evidenceId,
			String resourceId, Digest digest, ResultHandler<ProtectedResourceDto> result) {
		getAccessToken(user, service, tokenResult -> {
			if (tokenResult.failed()) {
				result.handle(AsyncResult.failedResult(tokenResult.cause()));
				return;
			}
			LOG.info("Completing Resource");
			service.documentStoreService().completeResourceCreation(service.getConfig().getTenantId(), evidenceId,
					resourceId, new CompleteResourceChecksumDto(digest), tokenResult.result(), result);
		});
	}

	public void uploadResource(PssUserOrGroup user, ClearanceResource videoResource, boolean complete, Digest digest, ResultHandler<ProtectedResourceDto> result) {
		uploadResource(user, getClearanceService(user), videoResource, complete, digest, result);
	}
	
	
	/**
	 * Uploads the resource stream to the blob URI of the created resource, passing the stream and
	 * the resource's encryption key (possibly null) through the crypto helper, which decides
	 * whether the output is encrypted; then it either completes the resource or returns it
	 * unchanged.
	 */
	public void uploadResource(PssUserOrGroup user, ClearanceService service, ClearanceResource resource, boolean complete, Digest digest, ResultHandler<ProtectedResourceDto> result) {
		try {
			BlobHelper blob = service.newBlob(resource.getResource().uri);
			BlobRequestOptions options = new BlobRequestOptions();
			// The same options, and so the same CustomRetryPolicy, govern both the content upload
			// and the metadata upload.
			options.setRetryPolicyFactory(new CustomRetryPolicy());
			EncryptedStreamAndData encryptionContext = service.getCryptoHelper()
					.buildEncryptedStreamAndData(resource.getStream(), resource.getEncryptionKey());
			LOG.info("Uploading Resource");
			// A length of -1 tells the Azure client the stream length is unknown, so it reads the
			// stream to its end.
			blob.upload(encryptionContext.getStream(), -1, AccessCondition.generateEmptyCondition(), options, null);
			// Encryption data is stored in the blob's "encryptiondata" metadata entry and sent in
			// a separate request after the content.
			if (encryptionContext.isEncrypted()) {
				LOG.info("Uploading Metadata");
				blob.putMetadata("encryptiondata", encryptionContext.getEncryptionData());
				blob.uploadMetadata(AccessCondition.generateEmptyCondition(), options, null);
			}
			// With complete set, the handler gets the result of completeResourceCreation, which
			// obtains a token again, normally from the cache, and sends the digest.
			if (complete) {
				completeResourceCreation(user, service, resource.getResource().evidenceId, resource.getResource().resourceId, digest, result);
			} else {
				result.handle(AsyncResult.succeededResult(resource.getResource()));
			}
			
		} catch (Exception e) {
			// Any exception from blob creation, encryption or upload is reported through the
			// handler, and completion is then not attempted.
			result.handle(AsyncResult.failedResult(e));
		}
	}
	
	public void getEncryptionKey(PssUserOrGroup user, ResultHandler<EncryptionKeyDto> result) {
		getEncryptionKey(user, getClearanceService(user), result);
	}
	
	public void getEncryptionKey(PssUserOrGroup user, ClearanceService service, ResultHandler<EncryptionKeyDto> result) {
		getAccessToken(user, service, tokenResult -> {
			if (tokenResult.failed()) {
				result.handle(AsyncResult.failedResult(tokenResult.cause()));
				return;
			}
			LOG.info("Acquiring key");
			service.keyStoreService().getKey(service.getConfig().getTenantId(), tokenResult.result(), result);
		});
	}
	
	public void createAndUploadResource(PssUserOrGroup user, String evidenceId, CreateResourceDto resourceDto,
			InputStream stream, Digest digest, CompleteEvidenceChecksumDto evidenceChecksumDto, ResultHandler<ProtectedResourceDto> result) {
		createAndUploadResource(user, getClearanceService(user), evidenceId, resourceDto, stream, digest, evidenceChecksumDto, result);
	}
	
	/**
	 * Creates the resource, wraps its description and the caller's stream in a ClearanceResource,
	 * fetches an encryption key unless encryption is disabled, and uploads with complete set, so
	 * the handler receives the completed resource or the first failure.
	 */
	public void createAndUploadResource(PssUserOrGroup user, ClearanceService service, String evidenceId, CreateResourceDto resourceDto,
			InputStream stream, Digest digest, CompleteEvidenceChecksumDto evidenceChecksumDto, ResultHandler<ProtectedResourceDto> result) {
		createResource(user, service, evidenceId, resourceDto, (createResourceResult) -> {
			if (createResourceResult.failed()) {
				result.handle(AsyncResult.failedResult(createResourceResult.cause()));
				return;
			}
			ClearanceResource resource = new ClearanceResource(stream, createResourceResult.result());
			// Only when both a digest and a checksum collector are given is the resource id
			// recorded with the digest as lowercase hex, for example bytes 0x0a 0xff become
			// "0aff"; the collector is only filled here and is sent elsewhere through
			// completeEvidenceCreation.
			if (digest != null && evidenceChecksumDto != null) {
				evidenceChecksumDto.addCompleteEvidenceResource(resource.getResource().resourceId, new String(Hex.encodeHex(digest.digest)));
			}
			if (!service.getConfig().isEncryptionDisabled()) {
				getEncryptionKey(user, service, (encryptionKeyResult) -> {
					if (encryptionKeyResult.failed()) {
						result.handle(AsyncResult.failedResult(encryptionKeyResult.cause()));
						return;
					}
					// The key is attached to the resource so uploadResource hands it to the crypto
					// helper.
					resource.setEncryptionKey(encryptionKeyResult.result());
					uploadResource(user, service, resource, true, digest, result);
				});
			} else {
				uploadResource(user, service, resource, true, digest, result);
			}
		});
	}

	public void createAndUploadVideoResource(PssUserOrGroup user, String evidenceId, VideoFile video, ResultHandler<ProtectedResourceDto> result) {
		createAndUploadVideoResource(user, getClearanceService(user), evidenceId, video, result);
	}
	
	/**
	 * Builds an MP4 resource description from the video's name and time stamps, locks and opens
	 * its file, and hands the stream to createAndUploadResource without a digest or evidence
	 * checksum.
	 */
	public void createAndUploadVideoResource(PssUserOrGroup user, ClearanceService service, String evidenceId, VideoFile video, ResultHandler<ProtectedResourceDto> result) {
		CreateResourceDto resourceDto = new CreateResourceDto();
		resourceDto.mimeType = "video/mp4";
		resourceDto.setName(video.getName());
		resourceDto.startTimeUtc = video.getStartTimeStamp();
		resourceDto.endTimeUtc = video.getEndTimeStamp();
		LockedFileStoreFile file = null;
		InputStream stream = null;
		try {
			file = logic.getLockedFileStoreFile(video, true);
			stream = file.read();
			// Effectively final copies are needed because the lambda captures them, while the
			// originals stay assignable for the catch block.
			LockedFileStoreFile finalFile = file;
			InputStream finalStream = stream;
			createAndUploadResource(user, service, evidenceId, resourceDto, stream, null, null, (uploadResult) -> {
				// The stream and file are closed in the callback, which runs only after the upload
				// step has finished or failed, so they stay open for the whole read.
				IoUtil.close(finalStream, finalFile);
				if (uploadResult.failed()) {
					result.handle(AsyncResult.failedResult(uploadResult.cause()));
					return;
				}
				result.handle(AsyncResult.succeededResult(uploadResult.result()));
				
			});
		} catch (Exception e) {
			// Reached when locking or opening throws, or when the upload chain throws
			// synchronously; the stream and file are closed here, either of them still null if it
			// was never acquired.
			IoUtil.close(stream, file);
			LOG.warn("Cannot lock video file for upload");
			result.handle(AsyncResult.failedResult(e));
		}
	}
}
