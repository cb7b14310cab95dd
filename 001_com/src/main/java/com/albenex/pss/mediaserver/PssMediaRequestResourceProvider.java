/*
 * Resolves a media request path to a resource in a media session and hands the result to a
 * receiver callback. The result is passed on directly, or after an asynchronous load from the
 * resource store when the session does not yet hold what was asked for. Sessions live in a private
 * session store. A scheduled task reaps that store every five seconds, and the resource store
 * notifies it when sessions are destroyed; init sets up both. Each request is parsed, its session
 * cookie and secret are checked, and download protection is applied to stream forms.
 * completeRequest then builds the annotation iterator and the watermark-aware annotation provider
 * given to the receiver. Failures go to the same receiver as an error message with null values.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.export.AnnotationConfigIterator;
import com.albenex.pss.manager.logic.filestore.FileStoreFileRefResolver;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.webserver.api.MediaSessionId;
import com.albenex.pss.manager.webserver.api.MediaSource;
import com.albenex.pss.mediaserver.annotation.MediaRequestAnnotationProvider;
import com.albenex.pss.mediaserver.annotation.PssAnnotationProvider;
import com.albenex.pss.mediaserver.watermark.WatermarkContext;
import com.albenex.pss.mediaserver.watermark.WatermarkRedactionBuilder;
import com.albenex.pss.mediaserver.watermark.WatermarkRedactionBuilderFactory;
import com.albenex.pss.mediaserver.watermark.WatermarkSuppressionAuditor;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PssMediaRequestResourceProvider implements MediaRequestResourceProvider {

	private static final Log LOG = Log.makeLog();
	/**
	 * Used both as the initial delay and as the gap between reaping runs, in milliseconds.
	 */
	private static final int REAP_INTERVAL_MS = 5000;
	
	/**
	 * Owned by this provider: it is created here, registered as a listener on the resource store
	 * in init, and removed from it in shutdown.
	 */
	private final PssMediaSessionStore sessionStore = new PssMediaSessionStore();
	private final ReadableMediaResourceStore resourceStore;
	private final FileStoreFileRefResolver fileResolver;
	private final WatermarkSuppressionAuditor watermarkSuppressionAuditor;
	private final InitSettings initSettings;

	public PssMediaRequestResourceProvider(ReadableMediaResourceStore resourceStore, FileStoreFileRefResolver fileResolver, WatermarkSuppressionAuditor watermarkSuppressionAuditor, InitSettings initSettings) {
		// A null store is replaced by an EmptyMediaResourceStore, so the later calls to getAsync
		// and to the listener methods need no null checks.
		this.resourceStore = resourceStore == null ? new EmptyMediaResourceStore() : resourceStore;
		this.fileResolver = fileResolver;
		this.watermarkSuppressionAuditor = watermarkSuppressionAuditor;
		this.initSettings = initSettings;
	}

	@Override
	public void init(ScheduledExecutorService executor) {
		// scheduleWithFixedDelay counts the five seconds from the end of one reap to the start of
		// the next, so reaping runs do not overlap.
		executor.scheduleWithFixedDelay(() -> sessionStore.reapSessions(System.currentTimeMillis()), REAP_INTERVAL_MS, REAP_INTERVAL_MS, TimeUnit.MILLISECONDS);
		resourceStore.addSessionListener(sessionStore);
	}

	@Override
	public void shutdown() {
		// Only the listener is detached; the reaping task scheduled in init stays with the
		// executor.
		resourceStore.removeSessionListener(sessionStore);
	}

	@Override
	public MediaRequestQueryParams createQueryParams() {
		return new PssMediaRequestQueryParams();
	}

	@Override
	public boolean requireCookies() {
		return true;
	}

	@Override
	public void findResource(List<String> pathElements, HttpServletRequest request, MediaRequestQueryParams params, MediaResourceForm form, MediaRequestResourceReceiver resourceReceiver) {
		// The cast assumes the params came from createQueryParams on this provider.
		PssMediaRequestQueryParams qp = (PssMediaRequestQueryParams) params;
		// optional worker designator, then two session id elements and the resource name
		int i = 0;
		// A leading element whose first character is 'w' is skipped. For example,
		// ["w2","17","abc","clip.mp4"] gives i = 1 and 4 - 1 = 3 remaining elements, which is
		// accepted; any other remainder is rejected.
		if (!pathElements.isEmpty() && isWorkerDesignator(pathElements.get(0))) i++;
		if (pathElements.size() - i != 3) {
			returnError(String.format("Expected three path elements, got %s", StringUtil.cList(pathElements)), resourceReceiver);
			return;
		}
		// Preflight requests skip the cookie and secret checks but still go through session lookup
		// and resource loading.
		boolean corsPreflight = request.getMethod().equals("OPTIONS");
		// The two elements after any designator form the session id, which also carries the secret
		// read from the request; null is reported as an unknown session.
		MediaSessionId sessionId = MediaSource.getMediaSessionId(request, pathElements.get(i), pathElements.get(i + 1));
		if (sessionId == null) {
			returnError("Media session unknown", resourceReceiver);
			return;
		}
		// CORS preflight processing doesn't include cookies, so don't require a cookie in this case
		if (!corsPreflight && sessionId.secret == null) {
			returnError("Media session cookie missing", resourceReceiver);
			return;
		}
		String resourceName = pathElements.get(i + 2);
		// The session is found or created before auth is checked. A freshly created session has no
		// secret until add stores one from the store's MediaInfoDto, so checkAuth fails for it
		// until then.
		PssMediaSession session = sessionStore.findOrCreateSession(sessionId.number, initSettings);
		PssMediaResource resource = session.findResource(resourceName);
		try {
			AnnotationConfig annotation = null;
			// An annotation id takes precedence over an inline annotation string. The id is looked
			// up in the session; the string is parsed and may throw, which the outer catch
			// reports.
			if (qp.annotationId != null) annotation = session.findAnnotation(qp.annotationId);
			else if (qp.annotation != null) annotation = AnnotationConfig.parse(qp.annotation);
			// Moves the session expiry forward before any async wait, so a slow store load starts
			// with a full expiry window.
			session.touch();
			// The store is consulted when the resource is not yet in the session, or when an
			// annotation id was given that the session does not know. Otherwise the request
			// completes synchronously below.
			if (resource == null || (qp.annotationId != null && annotation == null)) {
				AnnotationConfig originalAnnotation = annotation; // copy for lambda
				// The callback may run later and on another thread. A null mediaInfo means the
				// store had nothing, and the request ends as 'resource not found'.
				resourceStore.getAsync(sessionId.number, resourceName, qp.annotationId, mediaInfo -> {
					PssMediaResource loadedResource = null;
					String err = "resource not found";
					if (mediaInfo != null) { try {
						// add merges the secret, origin, annotations and resource into the
						// session, and can throw for a malformed resource; that ends as 'failed to
						// parse media resource'.
						session.add(mediaInfo, fileResolver);
						// check auth once the store has supplied the session secret
						if (!corsPreflight && !session.checkAuth(sessionId)) {
							returnError("Media session auth incorrect", resourceReceiver);
							return;
						}
						// look up the resource added from the store
						loadedResource = session.findResource(resourceName);
						AnnotationConfig loadedAnnotation;
						// The annotation is looked up again because add may just have stored it;
						// an annotation parsed from the query string is reused as it is.
						if (qp.annotationId != null) loadedAnnotation = session.findAnnotation(qp.annotationId);
						else loadedAnnotation = originalAnnotation;
						if (loadedResource != null) {
							if (!validateMediaDownloadProtection(request, loadedResource.videoDownloaderProtection, form, resourceReceiver))
								return;
							completeRequest(qp, form, session, loadedResource, loadedAnnotation, resourceReceiver);
							return;
						}
					} catch (Exception ex) {
						LOG.error(ex, "Failed to parse media resource");
						err = "failed to parse media resource";
					}}
					// Reached when mediaInfo is null, when a step threw, or when add did not keep
					// the resource, for example because its video source could not be built.
					if (loadedResource == null) {
						LOG.info("Reject request for missing resource %s/%s", sessionId.number, resourceName);
					}
					returnError(err, resourceReceiver);
				});
				return;
			}
			// CORS preflight processing doesn't include cookies, so don't check the auth value
			if (!corsPreflight && !session.checkAuth(sessionId)) {
				returnError("Media session auth incorrect", resourceReceiver);
				return;
			}
			if (!validateMediaDownloadProtection(request, resource.videoDownloaderProtection, form, resourceReceiver))
				return;
			completeRequest(qp, form, session, resource, annotation, resourceReceiver);
		} catch (Exception e) {
			// Handles failures on the synchronous path, such as AnnotationConfig.parse throwing;
			// exceptions inside the async callback are caught within the callback itself.
			LOG.error(e, "Failed to parse media resource");
			returnError("failed to parse media resource", resourceReceiver);
		}
	}

	@Override
	public Executor getMediaExecutor() {
		// Delegates to the file resolver, so media work runs on the executor it supplies.
		return fileResolver.getMediaExecutor();
	}

	private boolean isWorkerDesignator(String pathElement) {
		// Null and empty elements are never designators; any element starting with 'w' is one,
		// whatever follows.
		return pathElement != null && !pathElement.isEmpty() && pathElement.charAt(0) == 'w';
	}

	private void returnError(String error, MediaRequestResourceReceiver resourceReceiver) {
		// Every result slot is null except the error message in the fifth position.
		resourceReceiver.accept(null, null, null, null, error, null);
	}

	/**
	 * Builds the annotation iterator and the watermark setup for a resolved resource. It then
	 * passes the session, resource, annotation provider and a burn-in generator factory to the
	 * receiver, or rejects an annotation that conflicts with the resource's own.
	 */
	private void completeRequest(PssMediaRequestQueryParams qp, MediaResourceForm form, PssMediaSession session, PssMediaResource resource, AnnotationConfig annotation, MediaRequestResourceReceiver resourceReceiver) {
		// use the annotation from the session or the query
		AnnotationConfigIterator annotationIterator = null;
		if (annotation != null) {
			if (resource.annotation != null) {
				// combine with the resource's own annotation, otherwise reject
				annotation = AnnotationConfig.tryCombineForMediaRequest(resource.annotation, annotation);
				if (annotation == null) {
					returnError(String.format("Reject request attempting to change annotation on annotated resource %s", resource), resourceReceiver);
					return;
				}
			}
			// if adjustToBounds is set for this request, also offset by the clip start
			double offset = qp.adjustToBounds ? qp.clipStart - qp.padStart : -qp.padStart;
			// Example with clipStart 10 and padStart 2: adjustToBounds gives an offset of 10 - 2 =
			// 8, otherwise the offset is -2.
			annotationIterator = new AnnotationConfigIterator(annotation, offset);
		} else if (resource.annotation != null && !resource.annotation.isEmpty()) {
			// no requested annotation: fall back to the resource's own annotation
			annotationIterator = new AnnotationConfigIterator(resource.annotation, qp.clipStart - qp.padStart);
		}

		// A zoom crop needs an iterator to hold it, so an empty one with a null config and zero
		// offset is made when no annotation applies.
		if (qp.zoomCrop != null) {
			// if no annotationIterator then just use a dummy one
			if (annotationIterator == null) annotationIterator = new AnnotationConfigIterator(null, 0);
			annotationIterator.applyAdditionalCrop(qp.zoomCrop);
		}

		// A watermark counts as configured only when at least one watermark entry is present.
		boolean watermarkConfigured = resource.watermark != null
				&& resource.watermark.watermarks != null
				&& !resource.watermark.watermarks.isEmpty();

		// Suppression needs all four conditions: a configured watermark, that watermark marked
		// optional, a query asking for suppression, and a form that allows it.
		boolean watermarkSuppressed = watermarkConfigured
				&& resource.watermark.optional
				&& qp.suppressWatermark
				&& form.allowWatermarkSuppression();

		boolean watermarkEnabled = watermarkConfigured && !watermarkSuppressed;

		// Audit watermark suppression only once per resource
		if (watermarkSuppressed && !resource.suppressedWatermark) {
			// The flag lives on the session's shared resource, so later suppressed requests for
			// the same resource skip the audit call.
			resource.suppressedWatermark = true;
			watermarkSuppressionAuditor.auditWatermarkSuppression(resource.watermark.watermarkContext);
		}

		// set up annotation and burn-in text generation
		WatermarkContext watermarkContext = resource.watermark != null
				? resource.watermark.watermarkContext
				: WatermarkContext.createDefault();
		// The context falls back to WatermarkContext.createDefault() when the resource has no
		// watermark info, so a builder is created even without watermarks.
		WatermarkRedactionBuilder watermarkRedactionBuilder = new WatermarkRedactionBuilderFactory().create(watermarkContext);
		// Receives the full watermark list even when watermarkEnabled is false. The iterator
		// passed in may be null when there is neither an annotation nor a crop.
		MediaRequestAnnotationProvider annotations = new PssAnnotationProvider(annotationIterator,
				resource.watermark == null ? List.of() : resource.watermark.watermarks,
				watermarkEnabled,
				watermarkRedactionBuilder
				);

		// Each call of the supplied function builds a new generator from the metadata passed to it
		// and the resource's synthetic burn-in format; the error slot is null.
		resourceReceiver.accept(session, resource, annotations, extMeta -> new BurninTextGenerator(extMeta, resource.syntheticBurninFormat, null, null, new BurninDecoderFactory(), new BurninMetadataBuilder()), null, null);
	}

	/**
	 * Applies the resource's downloader protection mode to stream forms using the Fetch Metadata
	 * request headers. A rejection is reported to the receiver here, and false is returned so the
	 * caller stops.
	 */
	boolean validateMediaDownloadProtection(HttpServletRequest request, VideoDownloaderProtection videoDownloaderProtection, MediaResourceForm form, MediaRequestResourceReceiver resourceReceiver) {
		// only media stream forms are checked
		switch (form) {
			// WEB_FMP4, WEB_MP4 and PLAY_AUDIO fall through to the header check; every other form
			// passes without looking at the headers.
			case WEB_FMP4:
			case WEB_MP4:
			case PLAY_AUDIO:
				break;
			default:
				return true;
		}

		var secFetchMode = request.getHeader("Sec-Fetch-Mode");
		var secFetchDest = request.getHeader("Sec-Fetch-Dest");
		// Presence is judged by Sec-Fetch-Mode alone, so a request with only Sec-Fetch-Dest counts
		// as having no headers.
		var hasSecFetchHeaders = StringUtil.isNotEmpty(secFetchMode);
		var secFetchModeValid = StringUtil.areEqualIgnoringCase(secFetchMode, "cors") || StringUtil.areEqualIgnoringCase(secFetchMode, "same-origin");
		var secFetchDestValid = StringUtil.areEqualIgnoringCase(secFetchDest, "video") || StringUtil.areEqualIgnoringCase(secFetchDest, "audio");

		// STRICT needs the headers to be present with valid values. DEFAULT also accepts requests
		// with no headers, but rejects a present, wrong pair such as mode 'navigate' with dest
		// 'document'. LAX accepts everything.
		boolean verified = switch (videoDownloaderProtection) {
			case STRICT -> hasSecFetchHeaders && secFetchModeValid && secFetchDestValid;
			case DEFAULT -> !hasSecFetchHeaders || (secFetchModeValid && secFetchDestValid);
			case LAX -> true;
		};

		if (!verified)
			returnError(String.format("Media request failed video downloader protection mode '%s' (Sec-Fetch-Mode='%s' / Sec-Fetch-Dest='%s')", videoDownloaderProtection, secFetchMode, secFetchDest), resourceReceiver);

		return verified;
	}
}
