/*
 * Receives export data and progress for a session's site. POSTs upload a size- and hash-checked
 * chunk, report the bytes already stored, register the manifest of files, or report a job update,
 * failure, retry or completion. A GET asks whether the site has a metadata fetch running, and a
 * PUT streams the remaining tail of one file. Every relative path is vetted by leavesExportFolder
 * before use. Every export action goes through getExportController, which maps the site and a
 * vault/site signature pair to a controller held by the export manager. The static builders at the
 * end create the requests that the POST update branch parses.
 */
package com.albenex.pss.manager.webserver.vds;

import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsExportController;
import com.albenex.pss.manager.logic.vds.VdsResponseException;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.logic.vds.VdsSiteExportManager;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsRequest;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsSiteTaskState;
import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.RugParamSet;
import com.albenex.pss.rug.util.Patterns;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.apache.commons.fileupload2.core.DiskFileItem;

public class VdsExportHandler extends VdsRequestHandler {

	/**
	 * Outcome codes a response can carry. OK marks a stored chunk, and ERR marks a signature pair
	 * with no controller.
	 */
	public static enum VdsResponseCode {
		OK, SERVER_UNAVAILABLE, AUTH_FAILED, SITE_UNAVAILABLE, OUT_OF_SPACE, ERR
	}

	private static final Log LOG = Log.makeLog();

	/**
	 * Parameter names shared by the update branch of handleFormPost and the static request
	 * builders, so both sides must use the same strings.
	 */
	private static final java.lang.String SITE_EXPORT_SIGNATURE = "SIGNATURE";
	private static final java.lang.String VAULT_EXPORT_SIGNATURE = "TASK_SIGNATURE";
	public static final java.lang.String STATE = "STATE";
	private static final java.lang.String PROFILE = "PROFILE";
	public static final java.lang.String FAILURE = "FAILURE";
	private static final java.lang.String MESSAGE = "MESSAGE";
	private static final java.lang.String PERCENT_COMPLETE = "PERCENT_COMPLETE";
	private static final java.lang.String EXPORT_JOB_UPDATED = "EXPORT_JOB_UPDATED";
	private static final java.lang.String EXPORT_JOB_FAILED = "EXPORT_JOB_FAILED";
	private static final java.lang.String EXPORT_JOB_RETRIED = "EXPORT_JOB_RETRIED";
	private static final java.lang.String EXPORT_JOB_COMPLETED = "EXPORT_JOB_COMPLETED";
	public static final java.lang.String CONTENT_RANGE_HEADER = "Content-Range";
	public static final java.lang.String CONTENT_DIGEST_HEADER = "X-PSS-Content-Digest";

	private static final String UPLOAD_BYTES = "uploadBytes";
	private static final String UPLOAD_FILES = "exportFiles";
	private static final String GET_BYTES_UPLOADED = "getBytesUploaded";
	private static final String UPLOAD_MANIFEST = "uploadManifest";
	private static final String UPDATE = "update";
	private static final String GET_JOB_RUNNING = "getJobRunning";

	public static final String URL_BASE = "/vds/exports/";
	public static final String URL_UPLOAD_BYTES = URL_BASE+UPLOAD_BYTES+"/";
	public static final String URL_UPLOAD_FILES = URL_BASE+UPLOAD_FILES+"/";
	public static final String URL_GET_BYTES_UPLOADED = URL_BASE+GET_BYTES_UPLOADED+"/";
	public static final String URL_UPLOAD_MANIFEST = URL_BASE+UPLOAD_MANIFEST+"/";
	public static final String URL_UPDATE = URL_BASE+UPDATE+"/";
	public static final String URL_GET_JOB_RUNNING = URL_BASE+GET_JOB_RUNNING+"/";

	/**
	 * Group 1 is the vault signature, group 2 the site signature and group 3 the file path.
	 * Because the first group is greedy, the split falls at the last hyphen of the segment:
	 * exports/exportFiles/ab-cd-ef/x/y.dat gives ab-cd, ef and x/y.dat.
	 */
	private static String URL_UPLOAD_FILE_REGEX =
		"^exports/"+UPLOAD_FILES+"/([^/]*)-([^/]*)/(.*)$";
	private static Pattern URL_UPLOAD_FILE_PATTERN =
		Pattern.compile(URL_UPLOAD_FILE_REGEX);

	/**
	 * Includes the upload-file regex, so PUT paths for single files are routed here as well as the
	 * fixed POST and GET paths.
	 */
	public static final Pattern PATTERNS[] = Patterns.patterns(
			"^exports/"+UPLOAD_BYTES+"/$",
			"^exports/"+GET_BYTES_UPLOADED+"/$",
			"^exports/"+UPLOAD_MANIFEST+"/$",
			"^exports/"+UPDATE+"/$",
			"^exports/"+GET_JOB_RUNNING+"/$",
			URL_UPLOAD_FILE_REGEX
		);

	public static final String DATA_PARAM = "data";
	public static final long HASHER = 1234567;

	/**
	 * Looked up once at construction. Every branch reaches export state only through it, via
	 * getExportController.
	 */
	private VdsSiteExportManager exportManager;

	public VdsExportHandler(Logic logic){
		super(logic);
		this.exportManager = logic.vdsLogic().getSiteExportManager();
	}

	@Override
	protected VdsResponse handleFormPost(RugHandleContext context, VdsClientSession clientSession) throws Throwable {
		// Branches are picked by substring match on the path info and tested in this order. A path
		// matching none of them falls through to the null return at the end.
		String path = context.getRequest().getPathInfo();

		try {
			if(path.contains(UPLOAD_BYTES)){
				VdsExportBytesRequest request = unpackPayload(context, VdsExportBytesRequest.class);
				if(request!=null){
					// The path is vetted before any data is read, so a chunk aimed outside the
					// export folder is refused without touching the upload.
					if(leavesExportFolder(request.relativePath)){
						return VdsResponse.badRequest("Invalid relative path");
					}

					DiskFileItem dataFileItem = (DiskFileItem)context.getRequest().getAttribute(DATA_PARAM);
					if(dataFileItem==null){
						LOG.error("Data is null for attribute %s", DATA_PARAM);
						return VdsResponse.badRequest("No data");
					}

					// There are two integrity gates, in order: the stored size must equal the
					// declared size, then the byte sum modulo the sender's hasher must equal its
					// hashcode. Only after both pass is the content loaded with get() and written
					// at the declared offset.
					if(dataFileItem.getSize()!=request.size){
						LOG.error("Data is wrong length - request says %s, actual=%s",
								  request.size, dataFileItem.getSize());
						return VdsResponse.badRequest("Data length is wrong");
					}

					long hash = calculateHash(dataFileItem.getInputStream(), request.hasher);
					if(request.hashcode!=hash){
						LOG.error("Data hashes don't match - request says %s, actual=%s",
								  request.hashcode, hash);
						return VdsResponse.badRequest("Data hash check failed");
					}

					byte[] data = dataFileItem.get();
					LOG.info("Successfully received %s bytes of data", data.length);

					// The external identifier is passed as the vault signature and the signature
					// field as the site signature, which is the same pairing the update branch
					// uses.
					getExportController(clientSession, request.externalIdentifier, request.signature)
					  .uploadExportBytes(request.relativePath, request.offset, data);

					return VdsResponse.success(VdsResponseCode.OK);
				} else {
					return VdsResponse.badRequest("Couldn't unpack payload");
				}
			}

			if(path.contains(GET_BYTES_UPLOADED)){
				VdsExportBytesRequest request = unpackPayload(context, VdsExportBytesRequest.class);
				if(request==null){
					return VdsResponse.badRequest("Couldn't unpack payload");
				}
				if(leavesExportFolder(request.relativePath)){
					return VdsResponse.badRequest("Invalid relative path");
				}
				// Returns how many bytes of this file the controller already holds.
				long bytesUploaded = getExportController(clientSession, request.externalIdentifier, request.signature)
					.getExportBytesUploaded(request.relativePath);
				return VdsResponse.success(bytesUploaded);
			}

			if(path.contains(UPLOAD_MANIFEST)){
				VdsExportUploadManifest request = unpackPayload(context, VdsExportUploadManifest.class);
				if(request==null) {
					return VdsResponse.badRequest("Couldn't unpack payload");
				}
				// Every listed path must stay inside the export folder, and one bad entry rejects
				// the whole manifest. A null list skips the check and is passed on as-is.
				if(request.relativePaths!=null){
					for(String relativePath : request.relativePaths){
						if(leavesExportFolder(relativePath)){
							return VdsResponse.badRequest("Invalid relative path");
						}
					}
				}
				long bytesUploaded[] = getExportController(clientSession, request.externalIdentifier, request.signature)
					.setExportUploadManifest(request.relativePaths, request.totalFileSize);
				return VdsResponse.success(bytesUploaded);
			}

			if(path.contains(UPDATE)){
				VdsRequest request = unpackPayload(context, VdsRequest.class);
				if(request==null) return VdsResponse.badRequest("Couldn't unpack payload");
				// The site signature is required. The vault signature may be absent, in which case
				// it is passed to the controller lookup as null.
				String siteExportSignature = request.getParam(SITE_EXPORT_SIGNATURE, (String)null);
				if(siteExportSignature==null) return VdsResponse.missingParam(SITE_EXPORT_SIGNATURE);
				String name = request.getName();
				if(name==null) return VdsResponse.missingParam("name");
				String vaultExportSignature = request.getParam(VAULT_EXPORT_SIGNATURE, (String)null);

				if(name.equals(EXPORT_JOB_UPDATED)){
					VdsSiteTaskState state = request.getTaskState();
					if(state==null) return VdsResponse.missingParam(STATE);
					// The percentage defaults to 0 and is narrowed from long to int.
					int percentComplete = request.getLongParam(PERCENT_COMPLETE, 0L).intValue();
					getExportController(clientSession, vaultExportSignature, siteExportSignature)
						.exportJobUpdated(state, percentComplete, siteExportSignature);
					return VdsResponse.success();
				}

				if(name.equals(EXPORT_JOB_FAILED)){
					ExportFailReason fail = request.getObjectParam(FAILURE, ExportFailReason.class);
					String errorMessage = request.getParam(MESSAGE, null);
					getExportController(clientSession, vaultExportSignature, siteExportSignature)
						.exportFailed(fail, errorMessage);
					return VdsResponse.success();
				}

				if(name.equals(EXPORT_JOB_RETRIED)){
					getExportController(clientSession, vaultExportSignature, siteExportSignature)
						.exportRetried();
					return VdsResponse.success();
				}

				if(name.equals(EXPORT_JOB_COMPLETED)){
					getExportController(clientSession, vaultExportSignature, siteExportSignature)
						.exportUploadComplete();
					return VdsResponse.success();
				}

				return VdsResponse.badRequest("Unrecognised update name: "+name);
			}

		} catch(VdsResponseException e){
			return e.getResponse();
		}

		return null;
	}

	@Override
	protected VdsResponse handleGet(RugHandleContext context, VdsClientSession clientSession) throws Throwable {
		String path = context.getRequest().getPathInfo();

		// Answers with whether the session's site has a metadata fetch in progress.
		if(path.contains(GET_JOB_RUNNING)){
			VdsSiteController site = clientSession.getSite();
			return VdsResponse.jobRunning(site.hasMetadataFetch());
		}

		return null;
	}

	/**
	 * Resolves the controller for this site and signature pair. A missing controller and one that
	 * is not valid both become a VdsResponseException carrying a failure response, so each caller
	 * stops at this point when either happens.
	 */
	private VdsExportController getExportController(VdsClientSession clientSession,
			String vaultExportSignature, String siteExportSignature) throws VdsResponseException {
		VdsExportController controller = exportManager.getController(clientSession.getSite(),
				vaultExportSignature, siteExportSignature);
		if(controller==null){
			throw new VdsResponseException(
					 VdsResponse.fail(VdsResponseCode.ERR, String.format(
						"No VdsSiteExport for this signature %s/%s, site %s",
						vaultExportSignature, siteExportSignature, clientSession.getSite().getName())));
		}
		if(!controller.isValid()){
			throw new VdsResponseException(
					VdsResponse.fail("Don't know how to handle "+
							controller.getExportProfileType()+" export"));
		}
		return controller;
	}

	@Override
	protected VdsResponse handlePut(RugHandleContext context, VdsClientSession clientSession) throws Throwable {
		RugParamSet params = null;
		// A PUT carries the rest of one file in the request body, from range.start to the last
		// byte. The signatures and path come from the URL, not from a payload.
		if((params=context.parsePathParams(URL_UPLOAD_FILE_PATTERN))!=null){
			String vaultExportSig = params.get(1, "");
			if(StringUtil.isEmpty(vaultExportSig)){
				return VdsResponse.badRequest("Vault signature not found in URL");
			}
			String siteExportSig = params.get(2, "");
			if(StringUtil.isEmpty(siteExportSig)){
				return VdsResponse.badRequest("Site signature not found in URL");
			}
			String fileRelativePath = params.get(3, "");
			if(StringUtil.isEmpty(fileRelativePath)){
				return VdsResponse.badRequest("File path not found in URL");
			}
			// URL paths use '/', so on platforms with another separator the path is converted
			// before the folder check, which then judges it in native form.
			if(File.separatorChar!='/'){
				fileRelativePath = fileRelativePath.replace('/', File.separatorChar);
			}
			if(leavesExportFolder(fileRelativePath)){
				return VdsResponse.badRequest("Invalid file path in URL");
			}

			String contentRangeStr = context.getRequest().getHeader(CONTENT_RANGE_HEADER);
			if(contentRangeStr==null){
				return VdsResponse.badRequest("Content range header missing");
			}

			HttpUtil.ContentRange range = HttpUtil.decodeContentRange(contentRangeStr);
			if(range==null){
				return VdsResponse.badRequest("Invalid content range '"+contentRangeStr+"'");
			}

			// Only tail uploads are accepted, so the range must reach the file's last byte. A
			// range 100 to 199 of size 200 passes, while 100 to 149 of size 200 is refused.
			if(range.end!=range.size-1){
				return VdsResponse.badRequest("Invalid content range (end != size-1) '"+contentRangeStr+"'");
			}

			String contentDigestStr = context.getRequest().getHeader(CONTENT_DIGEST_HEADER);
			Digest contentDigest = null;
			// The digest header is optional. When present, it must be a CRC32 over the bytes
			// before this range, from 0 through range.start-1. For range.start 100 it must cover 0
			// to 99, and for an upload starting at 0 its end must be -1.
			if(contentDigestStr!=null){
				HttpUtil.ContentDigest digest = null;
				digest = HttpUtil.decodeContentDigest(contentDigestStr);
				if(digest==null || digest.digest==null){
					return VdsResponse.badRequest("Invalid content digest '"+contentDigestStr+"'");
				}
				if(digest.start!=0){
					return VdsResponse.badRequest("Invalid content digest start '"+digest.start+"'; expected 0");
				}
				if(digest.end!=range.start-1){
					return VdsResponse.badRequest("Invalid content digest end '"+digest.end+"'; expected "+(range.start-1));
				}
				if(digest.digest.type!=Digest.DigestType.CRC32){
					return VdsResponse.badRequest("Invalid content digest type '"+digest.digest.type+"'; expected crc32");
				}
				contentDigest = digest.digest;
			}

			// The controller gets the path, start, total size, the optional prior-content digest
			// and the raw body stream. The digest it returns is sent back in the response.
			Digest fileDigest = getExportController(clientSession, vaultExportSig, siteExportSig)
				.uploadExportFile(
						fileRelativePath,
						range.start,
						range.size,
						contentDigest,
						context.getRequest().getInputStream());

			return VdsResponse.success(new VdsExportFilePutResponse(fileDigest));
		}

		return null;
	}

	/**
	 * Normalises first so that dot segments are resolved: a/../../b becomes ../b and is refused.
	 * Absolute paths, any path with a root, and any string the platform cannot parse are refused
	 * too. A null path counts as staying inside.
	 */
	private static boolean leavesExportFolder(String relativePath){
		if(relativePath==null) return false;
		try {
			Path path = Paths.get(relativePath).normalize();
			return path.isAbsolute() || path.getRoot()!=null || path.startsWith("..");
		} catch(InvalidPathException e){
			return true;
		}
	}

	// HASHER TODO: better hashing of data
	public static long calculateHash(byte[] data, long hasher){
		// Wraps the array in a stream so both overloads share one sum. An IOException here is
		// logged and rethrown as an Error.
		try {
			return calculateHash(new ByteArrayInputStream(data), hasher);
		} catch(IOException iox){
			LOG.error(iox, "ByteArrayInputStream caused IOX - how?");
			throw new Error("Error calculating hash from byte array", iox);
		}
	}
	/**
	 * Sums every byte as an unsigned value 0-255 and reduces the total modulo hasher: bytes 1, 2
	 * and 255 with hasher 1234567 give 258. A hasher of 0 throws ArithmeticException. The stream
	 * is read to its end and handed to IoUtil.close whether or not reading fails.
	 */
	public static long calculateHash(InputStream is, long hasher) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(is);
		try {
			long total = 0;
			int b;
			while((b=bis.read())!=-1){
				total+=b;
			}
			return total % hasher;
		} finally {
			IoUtil.close(bis);
		}
	}

	/**
	 * Payload for both the chunk upload and the bytes-uploaded query. The query uses only the two
	 * signatures and the path.
	 */
	public static class VdsExportBytesRequest {
		public String signature;
		public String externalIdentifier;
		public String relativePath;
		/**
		 * offset is where the chunk lands in the file. size, hashcode and hasher are checked
		 * against the received data before it is written.
		 */
		public long offset;
		public int size;
		public long hashcode;
		public long hasher;
		public ExportProfileType profile;

		public VdsExportBytesRequest(){}

		public VdsExportBytesRequest(
				ExportProfileType profile,
				String signature, String externalIdentifier,
				String relativePath, long offset, int size,
				long hashcode, long hasher){
			this.signature = signature;
			this.externalIdentifier = externalIdentifier;
			this.relativePath = relativePath;
			this.offset = offset;
			this.size = size;
			this.hashcode = hashcode;
			this.hasher = hasher;
			this.profile = profile;
		}

		@Override
		public String toString(){
			return String.format("VdsExportBytesRequest[%s/%s/%s/%s]",
					signature, relativePath, offset, size);
		}
	}

	public static class VdsExportUploadManifest {
		public String signature;
		public String externalIdentifier;
		public String[] relativePaths;
		public long totalFileSize;

		public VdsExportUploadManifest(){}

		public VdsExportUploadManifest(
				String signature, String externalIdentifier,
				String[] relativePaths, long totalFileSize){
			this.signature = signature;
			this.externalIdentifier = externalIdentifier;
			this.relativePaths = relativePaths;
			this.totalFileSize = totalFileSize;
		}

		@Override
		public String toString(){
			return String.format("VdsExportUploadManifest[%s/%s/%d/%d]",
					signature, externalIdentifier,
					relativePaths.length, totalFileSize);
		}
	}

	/**
	 * Body of a successful PUT, carrying the digest the controller reports for the file.
	 */
	public static class VdsExportFilePutResponse {
		public Digest digest;

		protected VdsExportFilePutResponse(){}

		public VdsExportFilePutResponse(Digest digest){
			this.digest = digest;
		}
	}

	/**
	 * Builds the EXPORT_JOB_UPDATED request that the update branch of handleFormPost parses. The
	 * job's external identifier goes in as the vault signature and its own signature as the site
	 * signature.
	 */
	public static VdsRequest exportUpdateRequest(ExportJob job, VdsSiteTaskState state, int percentComplete){
		VdsRequest request = new VdsRequest(EXPORT_JOB_UPDATED);
		request.setParam(SITE_EXPORT_SIGNATURE, job.getSignature())
			.setObjectParam(STATE, state)
			.setParam(PERCENT_COMPLETE, percentComplete)
			.setObjectParam(PROFILE, job.getProfileType())
			.setParam(VAULT_EXPORT_SIGNATURE, job.getExternalIdentifier()) ;
		return request;
	}

	public static VdsRequest exportFailedRequest(ExportJob job, ExportFailReason fail, String message){
		VdsRequest request = new VdsRequest(EXPORT_JOB_FAILED);
		// PROFILE is written here and in every other builder except exportRetriedRequest, but the
		// update branch of handleFormPost does not read it.
		request.setParam(MESSAGE, message)
			.setObjectParam(FAILURE, fail)
			.setObjectParam(PROFILE, job.getProfileType())
			.setParam(VAULT_EXPORT_SIGNATURE, job.getExternalIdentifier())
			.setParam(SITE_EXPORT_SIGNATURE, job.getSignature());
		return request;
	}

	public static VdsRequest exportCompleteRequest(ExportJob job){
		VdsRequest request = new VdsRequest(EXPORT_JOB_COMPLETED);
		request.setObjectParam(PROFILE, job.getProfileType())
		       .setParam(VAULT_EXPORT_SIGNATURE, job.getExternalIdentifier())
		       .setParam(SITE_EXPORT_SIGNATURE, job.getSignature());
		return request;
	}

	public static VdsRequest exportRetriedRequest(ExportJob job){
		VdsRequest request = new VdsRequest(EXPORT_JOB_RETRIED);
		request.setParam(VAULT_EXPORT_SIGNATURE, job.getExternalIdentifier())
		       .setParam(SITE_EXPORT_SIGNATURE, job.getSignature());
		return request;
	}

}
