/*
 * Sends a base station's requests to a remote server and turns each reply into a VdsResponse. The
 * requests cover login and logout, export uploads and status updates, event reports, image fetches
 * and JSON posts. Each public method builds a WebAddress plus multipart params, a JSON body or a
 * raw stream. All of them pass through sendRequest, which attaches the shared cookie list and the
 * transport version, and adds the rate limiter when asked; logon installs the limiter's profile.
 * Replies arrive through FutureVdsResponse, which wraps the request's CompletableFuture and
 * unpacks bodies with the shared Transport. Once close() is called, new requests return OFFLINE at
 * once.
 */
package com.albenex.pss.manager.webclient;

import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.json.ClockSync;
import com.albenex.pss.manager.logic.vds.VdsClientEventResponse;
import com.albenex.pss.manager.metadata.AuditSessionMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.EstateStateMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.deviceImages.ImageType;
import com.albenex.pss.manager.model.vds.VdsRateLimitProfile;
import com.albenex.pss.manager.model.vds.VdsRequest;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsSiteTaskState;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrAdto;
import com.albenex.pss.manager.webserver.vds.VdsClientReportHandler;
import com.albenex.pss.manager.webserver.vds.VdsExportHandler;
import com.albenex.pss.manager.webserver.vds.VdsLoginHandler;
import com.albenex.pss.manager.webserver.vds.VdsSyncHandler;
import com.albenex.pss.platform.PlatformChangeStatus;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Progress;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpContentProviderRequest;
import com.albenex.pss.util.http.HttpMultipartPost;
import com.albenex.pss.util.http.HttpRequest;
import com.albenex.pss.util.http.HttpSimpleRequest;
import com.albenex.pss.util.http.HttpUtil;
import com.albenex.pss.util.http.VdsHttpClient;
import com.albenex.pss.util.json.Transport;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Holds two pieces of mutable state, the open flag and the cookie list, that are shared by every
 * request it sends; FutureVdsResponse reads both back when a reply arrives.
 */
public class VdsWebClient {
	private static final Log LOG = Log.makeLog();
	private static final Transport TRANSPORT = new Transport();

	/**
	 * Only the scheme, host and port of this URI are used; each request's path and query come from
	 * its WebAddress.
	 */
	private final URI cvmUri;
	/**
	 * Fixed to Transport.VERSION at construction and used for every pack, unpack and request, so
	 * both directions use the same version.
	 */
	private final int transportVersion;
	private final VdsHttpClient httpClient;
	/**
	 * Passed to request.send on every request as the response size limit.
	 */
	private final int maxResponseLength;
	/**
	 * Starts with no profile until logon installs one, and only requests sent with
	 * applyRateLimiting true are attached to it.
	 */
	private final VdsWebClientRateLimiter rateLimiter = new VdsWebClientRateLimiter();

	/**
	 * Cleared by close() and never set again; it is checked before sending and again when a reply
	 * is processed.
	 */
	private boolean open = true;
	/**
	 * Null until a reply carries cookies; logout resets it to null so the next reply's cookies are
	 * taken.
	 */
	private List<String> cookies;

	public VdsWebClient(URI cvmUri, VdsHttpClient httpClient, int maxResponseLength) {
		this.cvmUri = cvmUri;
		this.transportVersion = Transport.VERSION;
		this.httpClient = httpClient;
		this.maxResponseLength = maxResponseLength;
	}

	/**
	 * In-flight requests are not aborted; replies that would otherwise be parsed come back as
	 * offline once open is false.
	 */
	public void close() {
		this.open = false;
	}

	/**
	 * Blocks until the login reply arrives. On an OK reply it reads the "rateLimit" object param
	 * and installs it. If parsing fails, the error is logged, the previous profile is kept and the
	 * login reply is still returned.
	 */
	public VdsResponse logon(int basestationRandomId, String basestationUuid, String siteId, String password, String publicAddress,
							 ConfigurationVersionMetadata currentConfiguration, boolean cvm) {
		VdsLoginHandler.VdsLoginRequest request = new VdsLoginHandler.VdsLoginRequest(basestationRandomId, basestationUuid, siteId, password, publicAddress, currentConfiguration, cvm);
		WebParam[] params = {WebParam.object("PAYLOAD", request)};
		VdsResponse response = multiPartPost(new WebAddress(VdsLoginHandler.urlLogin()), params, false).get(); // this is the login request itself - don't have a rate limiter set yet
		if (response.isOk()) {
			try {
				VdsRateLimitProfile rateLimitProfile = response.getObjectParam("rateLimit", VdsRateLimitProfile.class);
				this.rateLimiter.setProfile(rateLimitProfile);
			}
			catch (Transport.TransportException e) {
				LOG.error("Failed to parse rate limit profile in login response: %s", e.getMessage());
			}
		}
		return response;
	}
	
	/**
	 * Blocks for the reply, then drops the cookies whatever the outcome, so updateCookies adopts
	 * whatever the next reply carries.
	 */
	public VdsResponse logout() {
		VdsResponse response = get(new WebAddress(VdsLoginHandler.urlLogout()), null).get();
		this.cookies = null;
		return response;
	}
	
	/**
	 * The upload path is made from the job's external identifier and signature plus the relative
	 * file path. The body carries bytes offset to length-1 of a file of total size length. For
	 * example, offset 100 and length 500 give a content length of 400 and a Content-Range of bytes
	 * 100-499 out of 500.
	 */
	public FutureVdsResponse uploadExportFile(ExportJob job, String relativePath, long offset, long length, Digest digestSoFar, InputStream data,
			Progress dataReadProgress) {
		WebAddress address = new WebAddress("/vds/exports/exportFiles/" + job.getExternalIdentifier() + "-" + job.getSignature() + "/" + convertToUrlPath(relativePath));
		long contentLength = length - offset;
		// When nothing is left to send (offset equal to length) no body stream is attached.
		HttpSimpleRequest request = new HttpSimpleRequest(httpClient, address.toUrlString(), HttpMethod.PUT, contentLength > 0 ? data : null);
		request.addHeader("Content-Range", HttpUtil.encodeContentRange(offset, length - 1, length));
		request.addHeader("Content-Type", "application/octet-stream");
		request.addHeader("Content-Transfer-Encoding", "binary");
		request.addHeader("Content-Length", "" + contentLength);
		request.setContentIsLarge();
		request.setDataReadProgress(dataReadProgress);
		// The digest header describes bytes 0 to offset-1 that have already been sent, so the
		// receiver can continue the digest from there.
		if (digestSoFar != null) {
			request.addHeader("X-PSS-Content-Digest", HttpUtil.encodeContentDigest(new HttpUtil.ContentDigest(0, offset - 1, digestSoFar)));
		}

		return sendRequest(request, this.transportVersion, true);
	}

	/**
	 * Request paths always use '/', so on a platform whose separator is '\' a path such as "a\b"
	 * becomes "a/b".
	 */
	private String convertToUrlPath(String relativePath) {
		if ('/' == File.separatorChar) {
			return relativePath;
		}
		else {
			return relativePath.replace(File.separatorChar, '/');
		}
	}

	/**
	 * Sends the list of relative paths and their total size as one packed PAYLOAD object, with
	 * rate limiting.
	 */
	public FutureVdsResponse sendUploadManifest(ExportJob job, String[] relativePaths, long totalFileSize) {
		WebParam[] params = {WebParam.object("PAYLOAD", new VdsExportHandler.VdsExportUploadManifest(job.getSignature(), job.getExternalIdentifier(), relativePaths, totalFileSize))};
		return multiPartPost(new WebAddress("/vds/exports/uploadManifest/"), params, true);
	}

	/**
	 * All four export notifications below build their body with VdsExportHandler and share one
	 * endpoint through sendExportUpdate.
	 */
	public FutureVdsResponse exportJobUpdated(ExportJob job, VdsSiteTaskState state, int percent) {
		VdsRequest request = VdsExportHandler.exportUpdateRequest(job, state, percent);
		return sendExportUpdate(request);
	}

	public FutureVdsResponse exportJobFailed(ExportJob job, ExportFailReason failure, String message) {
		VdsRequest request = VdsExportHandler.exportFailedRequest(job, failure, message);
		return sendExportUpdate(request);
	}

	public FutureVdsResponse exportJobRetried(ExportJob job) {
		VdsRequest request = VdsExportHandler.exportRetriedRequest(job);
		return sendExportUpdate(request);
	}

	public FutureVdsResponse exportJobCompleted(ExportJob job) {
		VdsRequest request = VdsExportHandler.exportCompleteRequest(job);
		return sendExportUpdate(request);
	}

	private FutureVdsResponse sendExportUpdate(VdsRequest request) {
		WebParam[] params = {WebParam.object("PAYLOAD", request)};
		return multiPartPost(new WebAddress("/vds/exports/update/"), params, true);
	}

	/**
	 * Sends a PAYLOAD param whose object is null; it is still packed by Transport like any other
	 * OBJECT param.
	 */
	public FutureVdsResponse notifyMetadataChange() {
		WebParam[] params = {WebParam.object("PAYLOAD", null)};
		return multiPartPost(new WebAddress("/vds/siteNotify/metadataChanged/"), params, true);
	}

	/**
	 * waitAtMost is also passed as the request's expected response time, which covers the server
	 * holding this request for up to that long.
	 */
	public FutureVdsResponse getEventReport(int waitAtLeast, int waitAtMost) {
		WebParam[] params = { WebParam.object("PAYLOAD", VdsClientReportHandler.makeRequest(waitAtLeast, waitAtMost))};
		WebAddress address = new WebAddress(VdsClientReportHandler.url());
		return multiPartPost(address, params, true, waitAtMost);
	}

	/**
	 * The username, password hash and temporary flag go as text params and the audit session as a
	 * packed object; no rate limiting is applied.
	 */
	public FutureVdsResponse changeUserPassword(String username, String passwordHash,
									 boolean tempPassword, AuditSession auditSession) {
		WebParam[] params = {
				WebParam.string("USER", username),
				WebParam.string("PWH", passwordHash),
				WebParam.string("PWTEMP", Boolean.toString(tempPassword)),
				WebParam.object("AUDIT", new AuditSessionMetadata(auditSession)) };
		return multiPartPost(new WebAddress(VdsLoginHandler.urlChangePassword()), params, false);
	}

	/**
	 * In header mode the subimage type and tag are ignored and both header flags are sent.
	 * Otherwise each subimage field is added only when non-null. offset is added only when
	 * non-zero; for example, 4096 adds "offset=4096". The body is streamed into result rather than
	 * parsed.
	 */
	public FutureVdsResponse fetchImage(
		DeviceImage.DeviceImageType imgType, String imgId, boolean header,
		ImageType subimgType, String subimgTag, long offset,
		OutputStream result)
	{
		WebAddress addr = new WebAddress("/api/vds/image/fetch");
		if (imgType != null)
			addr.param("imgType", imgType.name());
		addr.param("imgId", imgId);
		addr.param("rateControl", "true");
		if (header) {
			addr.param("header", "true");
			addr.param("anyHeader", "true");
		} else {
			if (subimgType != null)
				addr.param("subimgType", subimgType.name());
			if (subimgTag != null)
				addr.param("subimgTag", subimgTag);
		}
		if (offset != 0)
			addr.param("offset", "" + offset);
		return get(addr, result);
	}

	/**
	 * Posts an empty ClockSync as plain JSON, without rate limiting.
	 */
	public FutureVdsResponse getSyncClock() {
		WebAddress webAddr = new WebAddress("/api/vds/clocksync");
		return jsonPost(webAddr, new ClockSync(), "application/json");
	}

	public FutureVdsResponse getJobRunning() {
		return get(new WebAddress("/vds/exports/getJobRunning/"), null);
	}

	/**
	 * The "application/x-json-with-refs" content type makes jsonPost serialize with the
	 * reference-aware Gson.
	 */
	public FutureVdsResponse sendEstateState(EstateStateMetadata esMetadata) {
		WebAddress addr = new WebAddress("/api/vds/estate/siteData");
		return jsonPost(addr, esMetadata, "application/x-json-with-refs");
	}

	public FutureVdsResponse sendCsr(VdsSiteCsrAdto csr) {
		WebAddress addr = new WebAddress("/api/vds/createCertificate");
		return jsonPost(addr, csr, "application/json");
	}
	
	/**
	 * A null status description is sent as an empty string, so the "desc" param is always present.
	 */
	public FutureVdsResponse reportPlatformChangeStatus(String submissionContext, PlatformChangeStatus status) {
		WebParam[] params = {
				WebParam.string("context", submissionContext),
				WebParam.string("type", status.type.toString()),
				WebParam.string("desc", status.desc == null ? "" : status.desc)};
		WebAddress address = new WebAddress("/api/vds/change-request-status");
		return multiPartPost(address, params, false);
	}

	/**
	 * Streams the content provider as the POST body, marked as large content and not rate limited.
	 */
	public FutureVdsResponse sendHttpProxyResponseData(Request.Content contentProvider) {
		WebAddress address = new WebAddress("/site/result");
		HttpContentProviderRequest request = new HttpContentProviderRequest(httpClient, address.toUrlString(), HttpMethod.POST, contentProvider);
		request.setContentIsLarge();
		return sendRequest(request, this.transportVersion, false);
	}


	public FutureVdsResponse respondToEvent(VdsClientEventResponse eventResponse) {
		WebAddress address = new WebAddress("/vds/events/response/");
		WebParam[] params = { WebParam.object("PAYLOAD", eventResponse) };
		return multiPartPost(address, params, true);
	}

	public FutureVdsResponse syncExportJobs(List<VdsSyncHandler.VdsExportSyncJobStatus> exportJobStatus) {
		WebAddress address = new WebAddress("/vds/exports/sync/");
		WebParam[] param = {
				WebParam.object("PAYLOAD", new VdsSyncHandler.VdsExportSyncRequest(exportJobStatus))
		};
		return multiPartPost(address, param, true);
	}

	public FutureVdsResponse getSiteSecret() {
		return get(new WebAddress(VdsLoginHandler.urlSiteSecret()), null);
	}

	/**
	 * A named multipart param: TEXT params carry stringValue, and OBJECT params carry object,
	 * which multiPartPost packs with Transport.
	 */
	private static class WebParam {
		public static enum WebParamType {TEXT, FILE, OBJECT}
		private final String name;
		private final WebParamType type;
		private final String stringValue;
		private final Object object;

		private WebParam(String name, WebParamType type, String stringValue, Object object) {
			this.name = name;
			this.type = type;
			this.stringValue = stringValue;
			this.object = object;
		}

		public static WebParam object(String name, Object object) {
			return new WebParam(name, WebParamType.OBJECT, null, object);
		}

		public static WebParam string(String name, String str) {
			return new WebParam(name, WebParamType.TEXT, str, null);
		}
	}

	/**
	 * A held non-empty cookie list is kept; replies only supply cookies when none are held, for
	 * example after logout or before the first reply.
	 */
	private void updateCookies(List<String> responseCookies) {
		if (cookies == null || cookies.isEmpty()) {
			cookies = responseCookies;
		}
	}

	/**
	 * With a content storer, the body is written through a channel into the stream and marked
	 * large. Without one, the body is kept and later parsed as a VdsResponse.
	 */
	private FutureVdsResponse get(WebAddress address, OutputStream contentStorer) {
		HttpSimpleRequest request = new HttpSimpleRequest(httpClient, address.toUrlString(), HttpMethod.GET, null);
		if (contentStorer != null) {
			request.setContentStorer(Channels.newChannel(contentStorer));
			request.setContentIsLarge();
		}
		return sendRequest(request, transportVersion, true);
	}

	/**
	 * Chooses the Gson by content type and serializes the whole payload into memory before
	 * sending. A null payload sends a POST with no body. Because the writer targets memory, an
	 * IOException is not expected and is rethrown as an Error.
	 */
	private FutureVdsResponse jsonPost(WebAddress address, Object payload, String contentType) {
		Gson gson;
		if ("application/x-json-with-refs".equals(contentType)) {
			gson = MetadataGsonBuilder.createRefGson();
		} else {
			gson = MetadataGsonBuilder.createWebApiGson(false);
		}

		InputStream payloadStream;

		if (payload != null) {
			try (
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				JsonWriter writer = new JsonWriter(new OutputStreamWriter(baos, StandardCharsets.UTF_8))
			) {
				// Uses the payload's runtime class, so fields declared on subclasses are
				// serialized too.
				gson.toJson(payload, payload.getClass(), writer);
				writer.flush();
				payloadStream = new ByteArrayInputStream(baos.toByteArray());
			} catch (IOException e) {
				throw new Error(e);
			}
		} else {
			payloadStream = null;
		}

		HttpSimpleRequest request = new HttpSimpleRequest(this.httpClient, address.toUrlString(), HttpMethod.POST, payloadStream);
		request.addHeader("Content-type", contentType);
		return sendRequest(request, transportVersion, false);
	}

	private FutureVdsResponse multiPartPost(WebAddress address, WebParam[] params, boolean applyRateLimiting) {
		return multiPartPost(address, params, applyRateLimiting, 0);
	}

	/**
	 * Returns OFFLINE without building anything when the client is closed. Null params are skipped
	 * with a warning. A packing failure or an unsupported type returns a pack error immediately
	 * and nothing is sent. Any other build failure becomes connectFailed.
	 */
	private FutureVdsResponse multiPartPost(WebAddress address, WebParam[] params, boolean applyRateLimiting, int expectedResponseTimeMs) {
		// Do not TX if closed
		if (!open) {
			return FutureVdsResponse.OFFLINE;
		}
		HttpMultipartPost request;
		try {
			request = new HttpMultipartPost(httpClient, address.toUrlString());
			request.setExpectedRequestTimeMs(expectedResponseTimeMs);
			for (WebParam param : params) {
				if (param == null) {
					LOG.warn("Param is null - shouldn't be.");
				} else {
					switch (param.type) {
					case TEXT:
						request.setParam(param.name, param.stringValue);
						break;
					case OBJECT:
						// Objects that implement PackForTransport prepare themselves before
						// Transport packs them.
						if (param.object instanceof Transport.PackForTransport) {
							((Transport.PackForTransport) param.object).packBeforeSending(TRANSPORT, transportVersion);
						}
						try {
							request.setParam(param.name, TRANSPORT.pack(param.object, transportVersion));
						} catch (Throwable t) {
							LOG.error(t, "Error packing param %s - '%s'", param.name, param);
							return new FutureVdsResponse(VdsResponse.packError("Error packing param " + param.name));
						}
						break;
					default:
						LOG.error("Unsupported param type: %s", param.type);
						return new FutureVdsResponse(VdsResponse.packError("Unsupported param type '" + param.type + "' for " + param.name));
					}
				}
			}
		}
		catch (Throwable t) {
			LOG.error(t, "Error building request: %s", address);
			return new FutureVdsResponse(VdsResponse.connectFailed("Error building request: " + t.getMessage()));
		}
		return sendRequest(request, transportVersion, applyRateLimiting);
	}

	/**
	 * Returns as soon as send has started, and the result arrives through the request's
	 * CompletableFuture. A failure to start becomes an already-completed response, so callers
	 * always get a FutureVdsResponse. A ConnectException gets its own message that includes the
	 * target URI.
	 */
	private FutureVdsResponse sendRequest(HttpRequest request, int transportVersion, boolean applyRateLimiting) {
		if (!this.open)
			return FutureVdsResponse.OFFLINE;

		try {
			request.setCookies(this.cookies);
			request.setTransportVersion(transportVersion);
			if (applyRateLimiting) {
				request.setRateLimiter(rateLimiter);
			}
			request.send(this.maxResponseLength);
			return new FutureVdsResponse(this, request);
		} catch (ConnectException cx) {
			LOG.error("Cannot connect to %s: %s", request.getUri(), cx.getMessage());
			return new FutureVdsResponse(VdsResponse.connectFailed("Cannot connect to: " + request.getUri() + ", err=" + cx.getMessage()));
		} catch (Throwable t) {
			LOG.error(t, "Error sending request: %s", request.getUri());
			return new FutureVdsResponse(VdsResponse.connectFailed("Error sending request: " + t.getMessage()));
		}
	}

	/**
	 * Wraps an in-flight request, or an already-known VdsResponse, behind a future that always
	 * produces a VdsResponse.
	 */
	public static class FutureVdsResponse {
		/**
		 * Pre-completed shared instances with no client or request, so cancel() on them does
		 * nothing.
		 */
		public static final FutureVdsResponse OFFLINE = new FutureVdsResponse(VdsResponse.offline());
		public static final FutureVdsResponse SUCCESS = new FutureVdsResponse(VdsResponse.success());

		private final CompletableFuture<VdsResponse> completableFuture;
		private VdsWebClient client;
		private HttpRequest request;

		public FutureVdsResponse(VdsWebClient client, HttpRequest request) {
			this.client = client;
			this.request = request;
			// handle maps both success and failure into a VdsResponse and catches anything the
			// mapping throws, so this future completes normally with a response.
			this.completableFuture = request.getCompletableFuture().handle((contentResponse, err) -> {
				try {
					if (contentResponse != null) {
						return extractResponse(contentResponse);
					} else if (err != null) {
						return getErrorResponse(err);
					} else {
						return VdsResponse.error("Request response missing");
					}
				} catch (Throwable t) {
					LOG.error(t, "Error processing completable future");
					return VdsResponse.error("Unknown error processing result");
				}
			});
		}

		/**
		 * Already completed, with no client or request attached; used for errors found before
		 * sending.
		 */
		public FutureVdsResponse(VdsResponse response) {
			this.completableFuture = CompletableFuture.completedFuture(response);
		}

		public boolean isDone() {
			return completableFuture.isDone();
		}

		/**
		 * Aborts the underlying HTTP request, which then completes the future with the error
		 * response produced by getErrorResponse.
		 */
		public void cancel() {
			if (this.request != null) {
				this.request.abort(new Error("user cancelled"));
			}
		}

		/**
		 * Turns an interrupt into a response: offline if the client has been closed, otherwise
		 * connectFailed with the interrupt's message.
		 */
		public VdsResponse get() {
			try {
				return getInterruptable();
			} catch (InterruptedException e) {
				if (!this.client.open) {
					LOG.error("Got error - client is offline.");
					return VdsResponse.offline();
				}
				LOG.error(e, "Error sending request: %s", this.request.getUri());
				return VdsResponse.connectFailed("Error sending request: " + e.getMessage());
			}
		}

		/**
		 * On interrupt, the underlying request is aborted before the exception is rethrown, so the
		 * abandoned request does not keep running.
		 */
		public VdsResponse getInterruptable() throws InterruptedException {
			try {
				return this.completableFuture.get();
			} catch (ExecutionException ee) {
				return VdsResponse.error("VdsResponse unexpectedly returned execution exception: " + ee.getMessage());
			} catch (InterruptedException e) {
				this.request.abort(e); // cancel request
				throw e;
			}
		}

		/**
		 * The consumer runs once the response is available, at once if it is already complete.
		 */
		public void onComplete(Consumer<VdsResponse> onComplete) {
			this.completableFuture.thenAccept(onComplete);
		}

		/**
		 * A ConnectException is logged without a stack trace; any other cause is logged in full
		 * with the request URI.
		 */
		private VdsResponse getErrorResponse(Throwable cause) {
			if (cause instanceof ConnectException) {
				LOG.error("Error connect : %s", cause.getMessage());
				return VdsResponse.connectFailed().setStatusMessage("Connect error on request : " + cause.getMessage());
			}

			LOG.error(cause, "Error executing request: %s", this.request.getUri());
			return VdsResponse.connectFailed().setStatusMessage("Execution error on request : " + cause.getMessage());
		}

		/**
		 * A reply is treated as a VdsResponse when its status is 200 or it carries the
		 * X-VdsResponse-Body header, so an error status with that header is still parsed. Cookies
		 * are taken first, then a closed client yields offline. On 200 with a content storer, the
		 * result depends only on whether storing failed. Any other status becomes connectFailed
		 * with the reason; for example, 404 without the header gives "Connect attempt returned:
		 * Not Found".
		 */
		private VdsResponse extractResponse(ContentResponse contentResponse) {
			int status = contentResponse.getStatus();
			if (status == 200 || contentResponse.getHeaders().contains("X-VdsResponse-Body")) {
				this.client.updateCookies(this.request.getResponseCookies());
				if (!this.client.open) {
					LOG.info("Client is offline");
					return VdsResponse.offline();
				} else if (status == 200 && this.request.hasContentStorer()) {
					if (this.request.getContentStorerError() == null) {
						return VdsResponse.success();
					} else {
						LOG.error(this.request.getContentStorerError(), "Error storing HTTP response");
						return VdsResponse.unpackError(this.request.getContentStorerError().getMessage());
					}
				} else {
					try {
						return this.client.parseHtmlContent(contentResponse.getContentAsString());
					} catch (Throwable t) {
						LOG.error(t, "Error extracting response contents");
						return VdsResponse.unpackError("Error extracting response contents.");
					}
				}
			} else {
				LOG.info("Response %s for %s", status, this.request.getUri());
				String msg = "Connect attempt returned: " + contentResponse.getReason();
				// For redirects the Location header values are appended so the target shows up in
				// the status message.
				if (status == 301 || status == 302) {
					msg += ", Location: " + StringUtil.cList(this.request.getResponseHeaders().get("Location"));
				}
				return VdsResponse.connectFailed().setStatusMessage(msg);
			}
		}
	}

	/**
	 * A null unpack result becomes an unpack error. Otherwise unpackAfterReceiving lets the
	 * response finish unpacking its contents with the same transport version.
	 */
	private VdsResponse parseHtmlContent(String content) {
		try {
			VdsResponse serverResponse = TRANSPORT.unpack(content, VdsResponse.class, transportVersion);
			if (serverResponse == null) {
				return VdsResponse.unpackError("Empty server response.");
			}
			else {
				serverResponse.unpackAfterReceiving(TRANSPORT, this.transportVersion);
				return serverResponse;
			}
		}
		catch (Transport.TransportException tx) {
			LOG.error(tx, "Error unpacking Server Response.");
			return VdsResponse.unpackError("Error unpacking server response.");
		}
	}

	/** Represents a web address (scheme + server + port + path + query params).
	 * This is so that we can log failed request URL properly. */
	private class WebAddress {
		private final String path;
		/**
		 * Created on the first param() call; null means the URI has no query.
		 */
		private List<String[]> params;

		public WebAddress(String path) {
			this.path = path;
		}

		/** Adds single parameter to query. Does not do any encoding - must be already encoded. */
		public void param(String name, String value) {
			// Params keep their insertion order, and a repeated name is added again rather than
			// replaced.
			if (this.params == null) {
				this.params = new ArrayList<>();
			}
			this.params.add(new String[] { name, value });
		}

		/** Generates URI. */
		public URI toUri() {
			// Joins the params as name=value pairs separated by '&'; for example, imgId=7 followed
			// by rateControl=true gives "imgId=7&rateControl=true".
			String query = null;
			if (this.params != null) {
				StringBuilder sb = new StringBuilder();
				for (int p = 0; p < this.params.size(); p++) {
					String[] param = this.params.get(p);
					if (p != 0) {
						sb.append("&");
					}
					sb.append(param[0]).append("=").append(param[1]);
				}
				query = sb.toString();
			}

			try {
				// Only the scheme, host and port come from cvmUri; a port of -1 on cvmUri yields a
				// URI with no explicit port.
				return new URI(cvmUri.getScheme(), null, cvmUri.getHost(), cvmUri.getPort(), this.path, query, null);
			} catch (URISyntaxException x) {
				LOG.error(x, "Error building url for query %s, params %s", query, params);
				// A build failure is logged and returned as null, which toUrlString passes on.
				return null;
			}
		}

		/** Generates URL. */
		public String toUrlString() {
			URI uri = toUri();
			if (uri == null) {
				return null;
			}
			else {
				return uri.toString();
			}
		}

		/** Generates query URL for logging/debug, also if URL cannot be generated for whatever reason. */
		@Override
		public String toString() {
			// When the URL cannot be built, falls back to the raw path and params so the request
			// can still be identified in logs.
			String url = toUrlString();
			if (url == null) {
				url = String.format("WebAddress[path=%s,params=%s]", this.path, this.params);
			}
			return url;
		}
	}
}
