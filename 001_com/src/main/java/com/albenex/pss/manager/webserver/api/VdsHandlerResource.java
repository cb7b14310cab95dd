/*
 * Serves the REST endpoints that a site's VDS client calls: image download under per-site rate
 * control, a clock sync echo, upgrade status reports, estate state uploads and certificate
 * signing. Most endpoints look up the caller's VdsClientSession through the VdsVisit on the HTTP
 * request, and they reply with success or badRequest when no valid session exists. Image errors
 * are raised through throwVdsResponseError, which puts a VdsResponse inside a 400 reply. A
 * download token taken from the rate controller must either be handed to the returned stream or be
 * closed in the finally block.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.json.ClockSync;
import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.device.DeviceImageAccessLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreReadable;
import com.albenex.pss.manager.logic.filestore.FileStoreReadableWithCloseAction;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsLogic;
import com.albenex.pss.manager.logic.vds.VdsSiteDownloadToken;
import com.albenex.pss.manager.logic.vds.VdsSiteDownloadsExhausted;
import com.albenex.pss.manager.logic.vds.csr.VdsCsrSigner;
import com.albenex.pss.manager.logic.vds.csr.VdsCsrSignerException;
import com.albenex.pss.manager.logic.vds.csr.VdsCsrSignerFactory;
import com.albenex.pss.manager.metadata.EstateStateMetadata;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.AlbenexDeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.ImageType;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.VdsVisit;
import com.albenex.pss.platform.PlatformChangeStatusType;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import org.apache.cxf.jaxrs.ext.multipart.Multipart;
import org.springframework.stereotype.Controller;

@Controller
@Path("vds")
@PssPermissionRequired(type=ApiAuthType.VDS)
public class VdsHandlerResource extends PssRootResource {
	private final static Log LOG = Log.makeLog();

	/**
	 * Streams an image file, its header or one sub-image, starting at the given offset. The result
	 * is either the filtered header object or a FileStoreReadable. A client resuming after 1000
	 * bytes passes offset=1000 and gets a slice that starts there; an offset of 0 or below returns
	 * the whole file.
	 */
	@Path("image/fetch")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@GET
	public Object getEcImage(
			@QueryParam("imgType") DeviceImage.DeviceImageType imgType, 
			@QueryParam("imgId") String imgId,
			@QueryParam("header") boolean header,
			@QueryParam("anyHeader") boolean anyHeader,
			@QueryParam("subimgType") ImageType subimgType,
			@QueryParam("subimgTag") String subimgTag,
			@QueryParam("offset") long offset,
			@QueryParam("rateControl") boolean allowRateControl
	) throws IOException {
		VdsLogic vdsLogic = getLogic().vdsLogic();
		DeviceImageAccessLogic imgLogic = getLogic().deviceLogic().imageAccess();
		// Stays non-null until the returned stream takes ownership. While it is non-null, the
		// finally block closes it, so any exit before the hand-off releases the download slot.
		VdsSiteDownloadToken downloadToken = null;
       
        try {
        	try {
	        	VdsClientSession session = getClientSession();
	        	// An absent rateControl parameter binds as false, which forces a token to be
	        	// granted. A missing session passes a null site name.
	        	boolean forceAllowDownload = !allowRateControl;
	        	downloadToken = vdsLogic.rateControl().getSiteDownloadToken(forceAllowDownload, session == null ? null : session.getSite().getName());
        	} catch (VdsSiteDownloadsExhausted e) {
        		// A site with no download slots left gets a rate-control response carrying the
        		// retry interval from the exception.
        		throwVdsResponseError(VdsResponse.rateControl(e.getRetryIntervalMs()));
        	}
        	
        	DeviceImageFile dif = null;
			// Every catch branch throws, so dif is non-null once this block completes.
			try {
				dif = imgLogic.getDeviceImageFile(imgId);
			} catch (ImageFetchException e) {
				// Reply with rate control so the client retries later.
				throwVdsResponseError(VdsResponse.rateControl(30000L));
			} catch (Throwable t) {
				// Any other failure, including Errors, is reported as a generic access error.
				throwVdsResponseError(VdsResponse.error("Cannot access image"));
			}

			// A null imgType skips the type check.
			if (imgType != null && imgType != dif.getFileType())
				throwVdsResponseError(VdsResponse.error("Write file type; image " + imgId +" has " + "file type " + dif.getFileType() + " but requested type was " + imgType));
			
			FileStoreReadable file;
			// Setting any of header, subimgType or subimgTag selects the part-fetch path, which
			// only AlbenexDeviceImageFile supports. header takes precedence over the sub-image
			// parameters.
			if (header || subimgType != null || subimgTag != null) {
				if (! (dif instanceof AlbenexDeviceImageFile))
					throwVdsResponseError(VdsResponse.error("Fetching of header or subimage is only supported for an EC image"));
				AlbenexDeviceImageFile edif = (AlbenexDeviceImageFile) dif;
				if (header) {
					// The filtered header is returned directly, so the token is still held in
					// downloadToken and the finally block closes it on return.
					if (!anyHeader)
						return edif.getFilteredHeader();
					// With anyHeader, the stored header file is streamed raw instead of the
					// filtered header.
					file = imgLogic.read(edif.getFile("header"));
					if (file == null)
						throwVdsResponseError(VdsResponse.error("Image " + imgId + " did not contain header"));
				} else {
					// One of subimgType and subimgTag may be null here, because setting either one
					// is enough to reach this branch.
					file = imgLogic.read(edif.getData(subimgType, subimgTag));
					if (file == null)
						throwVdsResponseError(VdsResponse.error("Image " + imgId + " did not contain " + subimgType + "/" + subimgTag));
				}
			} else
				file = imgLogic.read(dif.getFile());
			
			// Only a positive offset slices the file.
			if (offset > 0)
				file = file.slice(offset, null);
			
			// Wrapping the stream moves ownership of the token, which is closed when the response
			// stream closes. Clearing the local stops the finally block from releasing the token
			// early.
			if (downloadToken != null) {
				file = new FileStoreReadableWithCloseAction(file, downloadToken);
				downloadToken = null; // Will be closed by file close.
			}
            return file;
		} catch (DeviceImageAccessLogic.ImageNotFoundException | DeviceImageAccessLogic.CannotReadImageException e) {
			throwVdsResponseError(VdsResponse.error("Failed to read image data"));
			return null;
		} finally {
			if (downloadToken != null)
				downloadToken.close();
		}
	}
	
	/**
	 * Returns the posted ClockSync unchanged inside a success response.
	 */
	@Path("clocksync")
	@POST
	public VdsResponse syncTime(ClockSync clockSync) {
		return VdsResponse.success(clockSync);
	}
	
	@Path("change-request-status")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@POST
	public VdsResponse reportChangeRequestStatus(@Multipart("context") String submissionContext, @Multipart("type") String statusTypeStr, @Multipart("desc") String statusDesc) {
		// A null or empty type string becomes null and leads to a plain success reply. A non-empty
		// string that names no constant makes valueOf throw IllegalArgumentException.
		PlatformChangeStatusType statusType = StringUtil.isEmpty(statusTypeStr) ? null : PlatformChangeStatusType.valueOf(statusTypeStr);
		
		LOG.trace("change-request-status %s %s %s %s", submissionContext, statusTypeStr, statusType, statusDesc);
		VdsClientSession session = getClientSession();
		// Reports without a session or type, or for a context that is not the session's upgrade
		// submission, are acknowledged with success and otherwise ignored.
		if (session == null || statusType == null || ! session.isUpgradeSubmissionContext(submissionContext))
			return VdsResponse.success();
		
		// failed and applied set a context-specific status string with true, and upgrade_progress
		// stores the free-text description with false. Every other status type changes nothing.
		switch (statusType) {
		case failed:
			session.setUpgradeStatus(session.getChangeRequestStatusString(submissionContext, "failed"), true);
			break;
		case upgrade_progress:
			session.setUpgradeStatus(statusDesc, false);
			break;
		case applied:
			session.setUpgradeStatus(session.getChangeRequestStatusString(submissionContext, "complete"), true);
			break;
		default:
			break;
		}
		
		return VdsResponse.success();
	}
	
	/**
	 * Imports a site's estate state. Devices, dock controllers and basestations each go to their
	 * own logic only when that list is present, in that order. A null body throws noData, and a
	 * missing session returns badRequest before anything is imported.
	 */
	@Path("estate/siteData")
	@Consumes("application/x-json-with-refs")
	@POST
	public VdsResponse postSiteEstateState(EstateStateMetadata data) {
		if (data == null)
			throw noData();
		VdsClientSession session = getClientSession();
		if (session == null)
			return VdsResponse.badRequest("No client session");
		LOG.trace("Received estate data %s %s, %s devices %s dcs %s basestations",
				data.full, data.version,
				data.devices == null ? "null" : data.devices.size(),
				data.dcs == null ? "null" : data.dcs.size(),
				data.basestations == null ? "null" : data.basestations.size());
		
		// One cache per request, shared by all three imports.
		MetadataImportCache importCache = new MetadataImportCache();
		if (data.devices != null)
			getLogic().deviceLogic().handleSiteDeviceStateMetadata(data.devices, session, importCache);
		if (data.dcs != null)
			getLogic().dockControllerLogic().handleSiteDockControllerStateMetadata(data.dcs, session, importCache);
		if (data.basestations != null)
			getLogic().vdsLogic().getSiteManager().handleBasestationStateMetadata(data.basestations, session, importCache);
		return VdsResponse.success();
	}

	/**
	 * Signs a site CSR for adto.purpose. Purposes that need a predefined key spec consume the one
	 * stored in the session, so a second CSR for the same purpose is rejected as unexpected until
	 * another spec is stored. Signing and key errors become a fail response carrying the exception
	 * message.
	 */
	@Path("createCertificate")
	@POST
	public VdsResponse createCertificate(VdsSiteCsrAdto adto) {
		if (adto == null || adto.csr == null)
			return VdsResponse.badRequest("No csr data");

		VdsClientSession session = getClientSession();
		if (session == null)
			return VdsResponse.badRequest("No client session");

		GenerateKeySpecAdto keySpec = null;
		if (adto.purpose.requiresPredefinedKeySpec()) {
			keySpec = session.removeKeySpec(adto.purpose);
			if (keySpec == null)
				return VdsResponse.badRequest("Unexpected " + adto.purpose.getDescription() + " CSR request");
		}

		CertificateLogic certificateLogic = getLogic().certificateLogic();
		// keySpec stays null for purposes that need no predefined spec.
		VdsCsrSignerFactory vdsSignerFactory = new VdsCsrSignerFactory(session.getSite().getName(), certificateLogic, keySpec);
		VdsCsrSigner vdsSigner = vdsSignerFactory.create(adto.purpose);
		try {
			StoredCertificateChain certificateChain = vdsSigner.sign(adto.csr);
			return VdsResponse.success(certificateLogic.mkCertAdto(certificateChain));
		} catch (VdsCsrSignerException | KeyInvalidException | DecryptionFailureException | EncryptionKeyException e) {
			return VdsResponse.fail("Failed to create " + adto.purpose.getDescription() + " for site: " + e.getMessage());
		}
	}

	/**
	 * Returns null when the request carries no VdsVisit. Otherwise it asks the site manager for a
	 * valid session for the visit's site id, with false as the second argument.
	 */
	private VdsClientSession getClientSession() {
		VdsVisit visit = VdsVisit.get(getHttpRequest());
		if (visit == null)
			return null;
		return getLogic().vdsLogic().getSiteManager().getValidClientSession(visit.getSiteId(), false);
	}
	
	/**
	 * Always throws. The reply has a 400 status, the VdsResponse as a JSON body, and an
	 * X-VdsResponse-Body header that marks the body as a VdsResponse.
	 */
	private static void throwVdsResponseError(VdsResponse response) {
		throw new WebApplicationException(Response
				.status(Response.Status.BAD_REQUEST)
				.entity(response)
				.type("application/json")
				.header("X-VdsResponse-Body", "true")
				.build());
	}
}
