/*
 * Sends import files to the OPSWAT scanning service over HTTP and records an antivirus outcome on
 * each file. scan gathers the non-directory resources under a root and picks each one's mode from
 * a filename-pattern override or the media/non-media setting. It keeps those that pass the size
 * rules and queues each on scanExecutor. doScanFile uploads the file asynchronously, reads a data
 * ID from the reply and hands it to pollExecutor, which fetches the report every second until
 * progress reaches 100. Every file counts down a per-job latch once, so scan blocks until all
 * files finish or fail. Settings and the decrypted key are reloaded under mutex, and each request
 * outcome updates the shared connection state.
 */
package com.albenex.pss.importer.opswat;

import com.albenex.pss.importer.ImportManager;
import com.albenex.pss.importer.model.AssetResource;
import com.albenex.pss.importer.model.ImportMediaFile;
import com.albenex.pss.importer.opswat.api.RetrieveScanResultAdto;
import com.albenex.pss.importer.opswat.api.ScanFileResponseAdto;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AntivirusPolicySettings;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.util.CountDownLatchWithShutdown;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;

public class OpswatScanner implements PssServerListener.ConfigChangeListener, PssServerListener.CryptoKeyStateChangeListener {
	private static final Log LOG = Log.makeLog();

	/**
	 * Mutable holder; the scanner keeps a single instance that updateConnectionState edits in
	 * place, so callers holding it see later changes.
	 */
	public static class OpswatConnectionStateInfo {
		public enum OpswatConnectionState {
			UNKNOWN,
			KNOWN_BAD,
			KNOWN_GOOD
		}

		public OpswatConnectionState state = OpswatConnectionState.UNKNOWN;
		public Instant time = DateUtil.getInstant();
	}

	public static final String OPSWAT_WARN_FILE_NOT_SCANNED = "File not scanned";
	public static final String OPSWAT_ERROR_SCAN_FILE = "OPSWAT: Scan failed";
	public static final String OPSWAT_ERROR_POLL_SCAN_RESULT = "OPSWAT: Polling scan result failed";

	private static final boolean LOG_RATE_LIMITS = false;

	/**
	 * Relative paths appended to the base URL: uploads POST to "file", reports are read from
	 * "file/<dataId>", and validate GETs "apikey".
	 */
	private static final String SCAN_FILE_PATH = "file",
			API_KEY_PATH = "apikey",
			API_KEY_HEADER = "apikey";
	/**
	 * Delay between report polls while a scan is still in progress.
	 */
	private static final long POLL_SCAN_REPORT_WAIT_TIME_MS = 1000;

	private final Logic logic;
	/**
	 * Two pools sized from the simultaneous-scans init setting: uploads and 429 retries run on
	 * scanExecutor, report polling runs separately on pollExecutor.
	 */
	private final ScheduledExecutorService scanExecutor, pollExecutor;
	/**
	 * Created lazily by initHttpClient on the first validate or scan.
	 */
	private HttpClient client;
	private final Gson gson = MetadataGsonBuilder.createSimpleGson();
	private boolean enabled;
	private String apiBaseUrl, apiKey;
	private long scanMaxSize;
	private AntivirusScanMode scanModeMedia, scanModeNonMedia;
	/**
	 * One latch per import job, keyed by job signature, so shutdown can release threads blocked in
	 * scan.
	 */
	private final HashMap<String, CountDownLatchWithShutdown> jobCountdowns = new HashMap<>();
	private final HashSet<CountDownLatchWithShutdown> validationCountdowns = new HashSet<>();
	/**
	 * Guards apiBaseUrl and apiKey between makeOpswatRequest and the reload in
	 * configurationChanged.
	 */
	private final Object mutex = new Object();
	private final OpswatConnectionStateInfo connectionState = new OpswatConnectionStateInfo();

	/**
	 * setup runs before listener registration and executor creation. Both thread factories make
	 * daemon threads, so pending scans do not keep the JVM alive.
	 */
	public OpswatScanner(Logic logic) {
		this.logic = logic;
		SettingsController settings = logic.getSettings();
		setup(settings.getAntivirusPolicySettings());
		logic.addServerListener(this);
		scanExecutor = Executors.newScheduledThreadPool(
				logic.getInitSettings().getAntivirusOpswatSimultaneousScans(),
				runnable -> {
					Thread thread = new Thread(runnable, "opswat-scanner");
					thread.setDaemon(true);
					return thread;
				}
		);
		pollExecutor = Executors.newScheduledThreadPool(
				logic.getInitSettings().getAntivirusOpswatSimultaneousScans(),
				runnable -> {
					Thread thread = new Thread(runnable, "opswat-poller");
					thread.setDaemon(true);
					return thread;
				}
		);
	}

	/**
	 * A missing or undecryptable stored key leaves apiKey empty, and requests are then sent with
	 * an empty header. The connection state is reset to UNKNOWN because the endpoint or key may
	 * have changed.
	 */
	private void setup(AntivirusPolicySettings antivirusSettings) {
		if (!StringUtil.isEmpty(antivirusSettings.opswatApiKey)) {
			try {
				apiKey = logic.certificateLogic().getEncryptor().decrypt(antivirusSettings.opswatApiKey);
			} catch (ScrambleKeyMissingException | KeyInvalidException | DecryptionFailureException | EncryptionKeyException e) {
				LOG.error(e, "Could not decrypt OPSWAT API key");
				apiKey = "";
			}
		} else {
			apiKey = "";
		}

		this.enabled = antivirusSettings.opswatEnabled;
		this.apiBaseUrl = antivirusSettings.opswatApiUrl;
		this.scanMaxSize = antivirusSettings.opswatScanMaxSize;
		this.scanModeMedia = antivirusSettings.opswatScanModeMedia;
		this.scanModeNonMedia = antivirusSettings.opswatScanModeNonMedia;
		updateConnectionState(OpswatConnectionStateInfo.OpswatConnectionState.UNKNOWN);
	}

	/**
	 * Latches are shut down first so threads waiting in scan or validate wake up, then both pools
	 * are interrupted and the listener removed.
	 */
	public void shutdown() {
		jobCountdowns.values().forEach(CountDownLatchWithShutdown::shutdown);
		validationCountdowns.forEach(CountDownLatchWithShutdown::shutdown);
		scanExecutor.shutdownNow();
		pollExecutor.shutdownNow();
		logic.removeServerListener(this);
	}

	private void initHttpClient() throws IOException {
		if (client == null) {
			client = HttpUtil.getHttpClient();
		}
	}

	/**
	 * Sends an asynchronous GET to "apikey" and waits up to 10 seconds. Reasons are
	 * CREATING_REQUEST if building the client or request throws, UNAUTHORISED on 401, BAD_ENDPOINT
	 * on any other failure or a timeout, and UNKNOWN on interrupt. The returned result carries the
	 * shared connection state object.
	 */
	public OpswatConfigValidateResult validate() {
		OpswatConfigValidateResult validateResult = new OpswatConfigValidateResult();

		Request request;
		try {
			initHttpClient();
			request = makeOpswatRequest(API_KEY_PATH, HttpMethod.GET);
		} catch (Exception e) {
			updateConnectionState(OpswatConnectionStateInfo.OpswatConnectionState.KNOWN_BAD);
			validateResult.reason = OpswatConfigValidateResult.OpswatConfigFailReason.CREATING_REQUEST;
			validateResult.connectionState = connectionState;
			return validateResult;
		}

		// Registered so shutdown can release this wait.
		CountDownLatchWithShutdown latch = new CountDownLatchWithShutdown(1);
		validationCountdowns.add(latch);
		request.send(requestResult -> {
			// Success needs both a completed exchange and status 200. Any other outcome, including
			// a transport failure, goes to the else branch.
			if (requestResult.isSucceeded() && requestResult.getResponse().getStatus() == 200) {
				updateConnectionState(OpswatConnectionStateInfo.OpswatConnectionState.KNOWN_GOOD);
			} else {
				updateConnectionState(OpswatConnectionStateInfo.OpswatConnectionState.KNOWN_BAD);

				Response response = requestResult.getResponse();
				if (response.getStatus() == 401) {
					validateResult.reason = OpswatConfigValidateResult.OpswatConfigFailReason.UNAUTHORISED;
				} else {
					LOG.error("Validation failed: %s (%s)", response.getStatus(), apiBaseUrl);
					Throwable error = requestResult.getResponseFailure();
					if (error != null) {
						LOG.error(error, "Request error");
					}
					validateResult.reason = OpswatConfigValidateResult.OpswatConfigFailReason.BAD_ENDPOINT;
				}
			}
			latch.countDown();
		});

		try {
			if (latch.await(10, TimeUnit.SECONDS)) {
				validationCountdowns.remove(latch);
			} else {
				LOG.error("Timed out trying to validate endpoint (%s)", apiBaseUrl);
				validationCountdowns.remove(latch);
				validateResult.reason = OpswatConfigValidateResult.OpswatConfigFailReason.BAD_ENDPOINT;
				updateConnectionState(OpswatConnectionStateInfo.OpswatConnectionState.KNOWN_BAD);
			}
		} catch (InterruptedException e) {
			LOG.error(e, "Interrupted while awaiting config validation result (%s)", apiBaseUrl);
			validationCountdowns.remove(latch);
			validateResult.reason = OpswatConfigValidateResult.OpswatConfigFailReason.UNKNOWN;
			updateConnectionState(OpswatConnectionStateInfo.OpswatConnectionState.KNOWN_BAD);
			// Restores the interrupt flag so callers further up can still see it.
			Thread.currentThread().interrupt();
		}

		validateResult.connectionState = connectionState;
		return validateResult;
	}

	private Request makeOpswatRequest(String path, HttpMethod method) {
		synchronized (mutex) {
			String baseUrl = this.apiBaseUrl.endsWith("/") ? apiBaseUrl : apiBaseUrl + "/";
			return client.newRequest(baseUrl + path).method(method).headers(h -> h.add(API_KEY_HEADER, apiKey));
		}
	}

	/**
	 * A null root means the whole import. The latch count equals the number of files queued, so
	 * with zero files await returns at once. Each queued file must count down exactly once,
	 * through completion or markResourceFailed, or this call blocks until shutdown. A second run
	 * with the same signature replaces the map entry.
	 */
	public void scan(AssetResource rootResource, ImportManager importManager) throws Throwable {
		String signature = importManager.getImportJob(true).getSignature();
		if (rootResource == null) {
			rootResource = importManager.getRootResource();
		}
		ArrayList<AssetResource> resourcesToScan = new ArrayList<>();
		getResourcesToScan(rootResource, importManager, resourcesToScan);
		CountDownLatchWithShutdown countdownLatch = new CountDownLatchWithShutdown(resourcesToScan.size());
		jobCountdowns.put(signature, countdownLatch);
		for (AssetResource resource : resourcesToScan) {
			scanExecutor.execute(() -> doScanFile(resource, importManager, countdownLatch));
		}
		countdownLatch.await();
	}

	/**
	 * Depth-first: a container's children are collected before the container itself. A container
	 * that is not a directory is also checked for scanning.
	 */
	private void getResourcesToScan(AssetResource resource, ImportManager importManager, ArrayList<AssetResource> resources) {
		if (resource.isContainer()) {
			for (AssetResource asset : resource.getChildren()) {
				getResourcesToScan(asset, importManager, resources);
			}
		}
		if (!resource.isDir()) {
			AntivirusScanMode scanModeOverride = null;
			// The first pattern whose full match succeeds wins, in the map's iteration order. With
			// no match, the file type's media flag selects scanModeMedia or scanModeNonMedia.
			Map<Pattern, AntivirusScanMode> scanModeOverrides = importManager.getFilePatternToAntivirusScanModeMap();
			if (scanModeOverrides != null) {
				for (Pattern pattern : scanModeOverrides.keySet()) {
					if (pattern.matcher(resource.getFilename()).matches()) {
						scanModeOverride = scanModeOverrides.get(pattern);
						break;
					}
				}
			}

			if (checkIfScanRequired(resource, importManager, scanModeOverride != null ? scanModeOverride : resource.getFileType().isMedia() ? scanModeMedia : scanModeNonMedia)) {
				resources.add(resource);
			}
		}
	}

	/**
	 * Returns true only when the file should be uploaded. When disabled it returns false and
	 * leaves the result untouched. Files that are skipped get NOT_SCANNED or FAILED here and are
	 * never queued, so they are not counted in the latch.
	 */
	private boolean checkIfScanRequired(AssetResource resource, ImportManager importManager, AntivirusScanMode mode) {
		if (!enabled) {
			return false;
		}
		boolean largeFile;
		try {
			// Strictly greater: with scanMaxSize 100, a 100-byte file is small and a 101-byte file
			// is large.
			largeFile = Files.size(resource.getPath()) > scanMaxSize;
		} catch (IOException e) {
			LOG.error(e, "Failed to get size of resource %s", resource.getFilename());
			// Null latch because this file has not been counted in any latch yet.
			markResourceFailed(resource, "Error getting file size", null, importManager);
			return false;
		}
		// Modes not listed here fall through and scan regardless of size.
		switch (mode) {
			case SCAN_SMALL_PASS_LARGE:
				if (largeFile) {
					resource.setAntivirusResult(ImportMediaFile.AntivirusResult.NOT_SCANNED);
					resource.setAntivirusMessage(OPSWAT_WARN_FILE_NOT_SCANNED);
					return false;
				}
				break;
			case SCAN_SMALL_FAIL_LARGE:
				if (largeFile) {
					markResourceFailed(resource, "File too large", null, importManager);
					return false;
				}
				break;
			case SCAN_NONE:
				resource.setAntivirusResult(ImportMediaFile.AntivirusResult.NOT_SCANNED);
				resource.setAntivirusMessage(OPSWAT_WARN_FILE_NOT_SCANNED);
				return false;
		}
		return true;
	}

	/**
	 * Each path must end in exactly one countdown: success hands the latch to polling, 429 hands
	 * it to a retry, and every other path marks the file failed.
	 */
	private void doScanFile(AssetResource resource, ImportManager importManager, CountDownLatch latch) {
		try {
			initHttpClient();
			Request scanRequest = makeOpswatRequest(SCAN_FILE_PATH, HttpMethod.POST).file(resource.getPath());
			// Records a failure while reading content, so the non-200 branch below does not mark
			// and count the file a second time.
			MutableBoolean failed = new MutableBoolean(false);
			// The body is gathered chunk by chunk here, because Jetty's send with a completion
			// listener does not buffer response content.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			scanRequest.onResponseContent((response, content) -> {
				try {
					byte[] buffer = new byte[content.remaining()];
					content.get(buffer);
					stream.write(buffer);
				} catch (Throwable ex) {
					LOG.error(ex, "Scan request failed receiving content");
					failed.setTrue();
					markResourceFailed(resource, OPSWAT_ERROR_SCAN_FILE, latch, importManager);
				}
			});
			scanRequest.send(result -> {
				Response response = result.getResponse();
				int status = response.getStatus();
				// The latch is not counted here; pollScanComplete counts it once the report is
				// final.
				if (status == 200) {
					updateConnectionState(OpswatConnectionStateInfo.OpswatConnectionState.KNOWN_GOOD);
					String contentString = new String(stream.toByteArray(), StandardCharsets.UTF_8);
					try {
						ScanFileResponseAdto responseAdto = gson.fromJson(contentString, ScanFileResponseAdto.class);
						String dataId = responseAdto != null ? responseAdto.dataId : null;
						if (dataId != null) {
							pollExecutor.execute(() -> pollScanComplete(resource, importManager, dataId, latch));
						} else {
							LOG.error("Scanning file error: no data ID in HTTP response, can't scan the file (%s)", contentString);
							markResourceFailed(resource, OPSWAT_ERROR_SCAN_FILE, latch, importManager);
						}
					} catch (JsonSyntaxException e) {
						LOG.error("Failed to parse json: %s", contentString);
						markResourceFailed(resource, OPSWAT_ERROR_SCAN_FILE, latch, importManager);
					}
				} else if (status == 429) {
					HttpFields headers = result.getResponse().getHeaders();
					if (!StringUtil.areEqual(headers.get("X-RateLimit-Remaining"), "0")) {
						LOG.warn("Too many requests sent to OPSWAT, retrying in 30 seconds");
						scanExecutor.schedule(() -> doScanFile(resource, importManager, latch), 30, TimeUnit.SECONDS);
					} else {
						LOG.error("Failed to scan file, the maximum number of file scans has been completed");
						markResourceFailed(resource, OPSWAT_ERROR_SCAN_FILE, latch, importManager);
					}
					updateConnectionState(OpswatConnectionStateInfo.OpswatConnectionState.KNOWN_BAD);
				} else {
					LOG.error("Scanning file failed with response: %s", status);
					if (failed.isFalse()) {
						markResourceFailed(resource, OPSWAT_ERROR_SCAN_FILE, latch, importManager);
					}
					Throwable failure = result.getResponseFailure();
					if (failure != null) {
						LOG.error(failure, "Scan request failed");
					}
					updateConnectionState(OpswatConnectionStateInfo.OpswatConnectionState.KNOWN_BAD);
				}

				// Runs on every branch once the response completes.
				try {
					stream.close();
				} catch (IOException e) {
					LOG.error(e, "Failed to close scan file response stream");
				}
			});
		} catch (Throwable t) {
			LOG.error(t, "Failed to scan file %s", resource.getFilename());
			markResourceFailed(resource, OPSWAT_ERROR_SCAN_FILE, latch, importManager);
		}
	}

	/**
	 * Writes the four rate-limit headers from a response to the info log on separate lines.
	 */
	private void logRateLimitHeaders(Response response) {
		HttpFields headers = response.getHeaders();
		LOG.info("\nX-RateLimit-Limit: %s\nX-RateLimit-Remaining: %s\nX-RateLimit-Reset-In: %s\nX-RateLimit-Used: %s",
				headers.get("X-RateLimit-Limit"),
				headers.get("X-RateLimit-Remaining"),
				headers.get("X-RateLimit-Reset-In"),
				headers.get("X-RateLimit-Used")
		);
	}

	/**
	 * Blocking GET of "file/<dataId>". A 200 with exactly 100.0 progress finalises the file. Lower
	 * progress reschedules this method one second later with the same latch, and any error marks
	 * the file failed.
	 */
	private void pollScanComplete(AssetResource resource, ImportManager importManager, String dataId, CountDownLatch latch) {
		try {
			Request scanReportRequest = makeOpswatRequest(SCAN_FILE_PATH + "/" + dataId, HttpMethod.GET);
			ContentResponse response = scanReportRequest.send();
			if (response.getStatus() == 200) {
				updateConnectionState(OpswatConnectionStateInfo.OpswatConnectionState.KNOWN_GOOD);
				try {
					RetrieveScanResultAdto responseAdto = gson.fromJson(response.getContentAsString(), RetrieveScanResultAdto.class);
					if (responseAdto == null || responseAdto.scanResults == null) {
						LOG.error("Polling scan result error: no scan results in response (%s)", response.getContentAsString());
						markResourceFailed(resource, OPSWAT_ERROR_POLL_SCAN_RESULT, latch, importManager);
					} else if (responseAdto.scanResults.progressPercentage == 100.0) {
						String resultMessage = responseAdto.scanResults.scanAllResultA;
						// An audit entry is made for every completed scan, clean or infected, and
						// attached to the resource.
						AuditEntry event = AuditLog.importEvent(AuditEntry.EventType.ANTIVIRUS_SCAN,
								importManager.getAuditSession(), "OPSWAT scan for file " + resource.getFilename() + " completed: " + resultMessage,
								null, importManager.getImportJob(true)
						);
						resource.setAntivirusAuditEntry(event);
						// A non-zero scanAllResultI fails the file with the service's text result
						// as its message. Null latch because the countDown just below is the
						// single count for this file.
						if (responseAdto.scanResults.scanAllResultI != 0) {
							markResourceFailed(resource, resultMessage, null, importManager);
						} else {
							resource.setAntivirusResult(ImportMediaFile.AntivirusResult.SCANNED);
						}
						latch.countDown();
					} else {
						pollExecutor.schedule(() -> pollScanComplete(resource, importManager, dataId, latch),
								POLL_SCAN_REPORT_WAIT_TIME_MS, TimeUnit.MILLISECONDS);
					}
				} catch (JsonSyntaxException e) {
					LOG.error(e, "Polling scan result error: could not parse JSON response (%s)", response.getContentAsString());
					markResourceFailed(resource, OPSWAT_ERROR_POLL_SCAN_RESULT, latch, importManager);
				}
			} else {
				LOG.error("Polling scan result error: request was not successful, got status %s, can't scan this file (%s)",
						response.getStatus(), response.getContentAsString());
				markResourceFailed(resource, OPSWAT_ERROR_POLL_SCAN_RESULT, latch, importManager);
			}
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			LOG.error(e, "Polling scan result error: could not send request");
			markResourceFailed(resource, OPSWAT_ERROR_POLL_SCAN_RESULT, latch, importManager);
			updateConnectionState(OpswatConnectionStateInfo.OpswatConnectionState.KNOWN_BAD);
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Returns the live shared object, not a snapshot.
	 */
	public OpswatConnectionStateInfo getConnectionState() {
		return connectionState;
	}

	/**
	 * The time is refreshed on every call, even when the state is unchanged, so it reflects the
	 * last check rather than the last change.
	 */
	private void updateConnectionState(OpswatConnectionStateInfo.OpswatConnectionState newState) {
		if (newState != connectionState.state) {
			connectionState.state = newState;
		}
		connectionState.time = DateUtil.getInstant();
	}

	/**
	 * Sets FAILED and the message and writes an ANTIVIRUS_SCAN_FAILED audit entry for the job. It
	 * counts down only when given a latch; callers pass null when the file is uncounted or when
	 * they count down themselves.
	 */
	private void markResourceFailed(AssetResource resource, String error, CountDownLatch latch, ImportManager importManager) {
		resource.setAntivirusResult(ImportMediaFile.AntivirusResult.FAILED);
		resource.setAntivirusMessage(error);
		logic.auditLogic().logAudit(
				AuditEntryBuilder.create(importManager.getAuditSession()).withAffectedImportJob(importManager.getImportJob(true)),
				AuditTemplateType.ANTIVIRUS_SCAN_FAILED, resource.getFilename(), error
		);
		if (latch != null) {
			latch.countDown();
		}
	}

	/**
	 * Reloads only when the OPSWAT policy changed, holding mutex so request building never sees a
	 * half-updated URL and key.
	 */
	@Override
	public void configurationChanged(ConfigChangeInfo changes) {
		if (changes.opswatPolicySettingsChanged) {
			synchronized (mutex) {
				setup(logic.getSettings().getAntivirusPolicySettings());
			}
		}
	}

	/**
	 * Clears the in-memory key and the stored encrypted key, then saves the settings under the
	 * system audit session. Requests then carry an empty key until a new one is configured.
	 */
	@Override
	public void cryptoKeyRecovered() {
		apiKey = "";
		AntivirusPolicySettings antivirusPolicySettings = logic.getSettings().getAntivirusPolicySettings();
		antivirusPolicySettings.opswatApiKey = "";
		apiKey = "";
		logic.settingsLogic().updateSettings(settings -> settings.updateAntivirusPolicy(antivirusPolicySettings), AuditSession.SYSTEM);
	}

	/**
	 * Nothing to prepare before the reset, so onDone runs immediately on the calling thread.
	 */
	@Override
	public void cryptoKeyResetting(Runnable onDone) {
		onDone.run();
	}
}
