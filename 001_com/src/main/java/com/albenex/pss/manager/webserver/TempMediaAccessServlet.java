/*
 * Serves redaction video media through time-limited signed URLs whose last path segment is the
 * video id, with st, et and sig query parameters. parseSignedUrl extracts these parts, and doGet
 * answers 404 when parsing fails or the current time is outside the window. The first project
 * found for the video supplies the callback API key used to check the signature, and a failed
 * check gives 403. If no stream is registered yet, one is created through the redaction logic
 * before a TempFileAccessHttpRequest streams it with an eight-hour async timeout.
 */
package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.logic.calipsa.CalipsaUtil;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Instant;
import java.util.List;

import org.apache.http.client.utils.URIBuilder;
import org.eclipse.jetty.http.HttpStatus;

public class TempMediaAccessServlet extends PssHttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log LOG = Log.makeLog();

	public static final String SERVLET_PATH = "/rmedia/*";

	/**
	 * Parsed pieces of a signed URL; both times are ISO-8601 instants taken from the query string.
	 */
	public record SignedUrlParts(String videoId, Instant startTime, Instant expiryTime, String signature) {
	}

	public TempMediaAccessServlet() {
		super(WebServerConfig.AddressFunction.WEB);
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) {
		SignedUrlParts signedUrlParts = parseSignedUrl(req);
		Instant now = DateUtil.getInstant();
		// isBefore and isAfter are strict, so a request made exactly at st or exactly at et still
		// passes.
		if (signedUrlParts == null || signedUrlParts.startTime() == null || now.isBefore(signedUrlParts.startTime())
				|| signedUrlParts.expiryTime() == null || now.isAfter(signedUrlParts.expiryTime())) {
			LOG.info("Media stream id not found");
			resp.setStatus(HttpStatus.NOT_FOUND_404);
			return;
		}
		List<RedactionProject> projects = getLogic().calipsaRedactionLogic()
				.getProjectForVideoId(signedUrlParts.videoId(), false);
		if (projects.isEmpty()) {
			LOG.info("Project not found for video id %s", signedUrlParts.videoId());
			resp.setStatus(HttpStatus.NOT_FOUND_404);
			return;
		}
		// Only the first matching project is used; its own video id and callback key drive the
		// validation and the stream lookup below.
		RedactionProject project = projects.get(0);
		CalipsaUtil.ValidationResult result = validateSignedUrl(project.getVideoId(), project.getCallbackApiKey(),
				signedUrlParts.startTime(), signedUrlParts.expiryTime(), signedUrlParts.signature());
		if (!result.valid()) {
			LOG.info("Invalid signed url : %s", result.reason());
			resp.setStatus(HttpStatus.FORBIDDEN_403);
			return;
		}

		// If no stream is registered, one is created and then looked up again; a failure to create
		// it or a still-missing stream both give 404.
		MediaServerStream srcStream = getLogic().tempFileAccessLogic().getServedFile(project.getVideoId());
		if (srcStream == null) {
			try {
				LOG.info("No stream, but valid request. Creating temp file access for %s", project.getVideoId());
				getLogic().calipsaRedactionLogic().createTempFileAccess(project.getVideoId(), project);
			} catch (Throwable e) {
				LOG.info("Error creating stream : %s : %s", project.getVideoId(), e.getMessage());
				resp.setStatus(HttpStatus.NOT_FOUND_404);
				return;
			}
			srcStream = getLogic().tempFileAccessLogic().getServedFile(project.getVideoId());
			if (srcStream == null) {
				LOG.info("No source stream : %s", project.getVideoId());
				resp.setStatus(HttpStatus.NOT_FOUND_404);
				return;
			}
		}
		TempFileAccessHttpRequest accessRequest = createTempFileAccessHttpRequest(req, project, srcStream);
		accessRequest.initRequest();
	}

	TempFileAccessHttpRequest createTempFileAccessHttpRequest(HttpServletRequest req, RedactionProject project,
															  MediaServerStream srcStream) {
		// The timeout is 8 × 60 × 60000 ms = 28,800,000 ms, which is eight hours.
		return new TempFileAccessHttpRequest(project.getVideoId(), req.isAsyncStarted() ? req.getAsyncContext() : req.startAsync(), srcStream, 8 * 60 * 60000L);
	}

	CalipsaUtil.ValidationResult validateSignedUrl(String videoId, String videoApiKey, Instant startTime, Instant expiryTime, String signature) {
		return CalipsaUtil.validateSignedUrl(videoId, videoApiKey, startTime, expiryTime, signature);
	}

	SignedUrlParts parseSignedUrl(HttpServletRequest req) {
		URIBuilder uriBuilder = null;
		try {

			// Rebuilds the full URL including the query so URIBuilder can read both the path
			// segments and the parameters.
			uriBuilder = new URIBuilder(req.getRequestURL().toString() + (req.getQueryString() != null ? "?" + req.getQueryString() : ""));
			// Keeps the last path segment, so /rmedia/abc123 gives "abc123".
			String videoId = uriBuilder
					.getPathSegments()
					.stream()
					.reduce((first, second) -> second)
					.orElse(null);
			if (StringUtil.isEmpty(videoId)) {
				LOG.warn("Video id not found in path : %s", uriBuilder.toString());
				return null;
			}
			// Each parameter uses its first occurrence; a missing parameter or unparseable instant
			// throws, and the catch below turns that into null.
			Instant startTime = Instant.parse(uriBuilder
					.getQueryParams()
					.stream()
					.filter(p -> p.getName().equals("st"))
					.findFirst()
					.orElseThrow(() -> new IllegalArgumentException("Start time parameter (st) not found"))
					.getValue());
			Instant expiryTime = Instant.parse(uriBuilder
					.getQueryParams()
					.stream()
					.filter(p -> p.getName().equals("et"))
					.findFirst()
					.orElseThrow(() -> new IllegalArgumentException("Expiry time parameter (et) not found"))
					.getValue());
			String signature = uriBuilder
					.getQueryParams()
					.stream()
					.filter(p -> p.getName().equals("sig"))
					.findFirst()
					.orElseThrow(() -> new IllegalArgumentException("Signature parameter (sig) not found"))
					.getValue();
			return new SignedUrlParts(videoId, startTime, expiryTime, signature);
		} catch (Throwable e) {
			LOG.warn("Error parsing signed url : %s : %s : %s : %s", e.getMessage(), req.getRequestURL(), req.getQueryString(), uriBuilder != null ? uriBuilder.toString() : "n/a");
			return null;
		}
	}
}
