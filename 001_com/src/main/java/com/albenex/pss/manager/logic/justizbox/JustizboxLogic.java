/*
 * Drives asynchronous Justizbox transfers: it lazily builds one shared scheduled executor and
 * chunk-upload scheduler, caches HTTP clients and services per configuration key, and runs each
 * transfer step with scheduled retries. getSession triggers initialisation and binds a cached
 * JustizboxService to a new JustizboxSession. Callers then chain the steps through ResultHandler
 * callbacks: getToken, createTransfer, addFileToTransfer, uploadFile/uploadChunk, completeTransfer
 * and pollForCompletion. Each step takes a retry count and, on a retryable JustizboxException,
 * reschedules itself on clientExecutor after calcBackoffSeconds; otherwise the handler receives
 * the failure. clientExecutor is shared by the cached clients, by all retries and by polling, so
 * it must exist before sessions do real work.
 */
package com.albenex.pss.manager.logic.justizbox;

import com.albenex.pss.manager.export.ExportTaskHelper;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.ccvault.exception.RequestTimedOutException;
import com.albenex.pss.manager.logic.justizbox.chunker.JustizboxChunkUploadScheduler;
import com.albenex.pss.manager.logic.justizbox.dto.ChunkUploadDto;
import com.albenex.pss.manager.logic.justizbox.dto.FileInitResponseDto;
import com.albenex.pss.manager.logic.justizbox.dto.FileMetadataDto;
import com.albenex.pss.manager.logic.justizbox.dto.TokenResponseDto;
import com.albenex.pss.manager.logic.justizbox.dto.TransferInitResponseDto;
import com.albenex.pss.manager.logic.justizbox.dto.TransferStatusResponseDto;
import com.albenex.pss.manager.logic.justizbox.http.AuthenticationProvider;
import com.albenex.pss.manager.logic.justizbox.http.JustizboxException;
import com.albenex.pss.manager.logic.justizbox.http.JustizboxTokenHttpClient;
import com.albenex.pss.manager.logic.justizbox.http.JustizboxTransferHttpClient;
import com.albenex.pss.manager.logic.justizbox.http.SpegnoAuthenticationProvider;
import com.albenex.pss.manager.logic.justizbox.http.SspiAuthenticationProvider;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileJustizboxConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.MtlsHttpClientUtil;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.manager.webserver.api.dto.TestResponseAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import freemarker.template.Template;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The logic component for creating and managing Justizbox export task
 * components.
 */
public class JustizboxLogic extends BaseLogic {

	private static final Log LOG = Log.makeLog();

	/**
	 * Delay used for the first retry (retries 0 gives 5 s).
	 */
	static final long MIN_BACKOFF_SECS = 5;

	/**
	 * With the retry limits below, the longest delay actually reached is 32 s (a timed-out chunk
	 * retried at retries 9); the cap only matters for counts of 39 and up.
	 */
	static final long MAX_BACKOFF_SECS = 120;

	/**
	 * Timed-out chunk uploads retry while retries < 10, so a chain started at 0 makes up to 10
	 * retries (11 attempts).
	 */
	private static final int MAX_RETRIES_FOR_TIMED_OUT_REQUESTS = 10;

	/**
	 * Other retryable errors retry while retries <= 5, so a chain started at 0 makes up to 6
	 * retries (7 attempts), with delays 5, 8, 11, 14, 17 and 20 s (75 s in total).
	 */
	private static final int MAX_RETRIES_FOR_REQUESTS = 5;

	/**
	 * Shared by every token and transfer client created here and by every retry and poll scheduled
	 * in this class; it is null until initialise runs.
	 */
	private ScheduledExecutorService clientExecutor;

	/**
	 * Handed to each JustizboxFileUploader created in uploadFile, so all file uploads share its
	 * job and chunk concurrency limits.
	 */
	private JustizboxChunkUploadScheduler chunkUploader;

	/**
	 * Read and set under the lock of initialiseIfNecessary so that the first sessions trigger
	 * initialisation at most once.
	 */
	private boolean initialised = false;

	/*
	 * Token clients are cached per token configuration and shut down when evicted.
	 */
	private final Cache<String, JustizboxTokenHttpClient> tokenClientCache = Caffeine.newBuilder().expireAfterAccess(4, TimeUnit.HOURS).<String, JustizboxTokenHttpClient>removalListener((k, v, c) -> {
		try {
			// Caffeine's wasEvicted is true for expiry, size and collection removals, but not for
			// explicit invalidation or replacement, so only clients that go unused for four hours
			// are shut down by this listener.
			if (c.wasEvicted() && v != null) {
				v.shutdown();
			}
		} catch (Throwable t) {
			// Swallowed and logged so that a failing shutdown cannot propagate out of the cache's
			// removal handling.
			LOG.warn("Error shutting down token client: %s", t.getMessage());
		}
	}).build();

	/* Transfer clients are cached across sessions per upload configuration
	 * and shut down when evicted. */
	private final Cache<String, JustizboxTransferHttpClient> transferClientCache = Caffeine.newBuilder().expireAfterAccess(4, TimeUnit.HOURS).<String, JustizboxTransferHttpClient>removalListener((k, v, c) -> {
		try {
			if (c.wasEvicted() && v != null) {
				v.shutdown();
			}
		} catch (Throwable t) {
			// Same handling as for token clients: the failure is logged and not rethrown.
			LOG.warn("Error shutting down transfer client: %s", t.getMessage());
		}
	}).build();

	/* Services are cached per configuration profile. */
	private final Cache<String, JustizboxService> serviceCache = Caffeine.newBuilder().expireAfterAccess(4, TimeUnit.HOURS).build();

	/**
	 * Creates a new {@link JustizboxLogic} object.
	 *
	 * @param logic the logic component
	 * @param listeners the server listeners
	 */
	public JustizboxLogic(Logic logic, PssServerListenerSet listeners) {
		super(logic, listeners);
	}

	/**
	 * Any previous executor and chunk scheduler are stopped first, so calling this again does not
	 * leave old threads running. It then builds a 12-thread scheduled pool and a scheduler sized
	 * from the init settings' job and chunk limits.
	 */
	public void initialise() {
		if (clientExecutor != null) {
			clientExecutor.shutdownNow();
			clientExecutor = null;
		}

		if (chunkUploader != null) {
			chunkUploader.shutdown();
			chunkUploader = null;
		}

		var threadNamer = new ThreadUtil.FixedThreadNamer("justizbox_client", false);
		var futurePoolThreadFactory = new ThreadUtil.NamedThreadFactory(threadNamer, true, 0L);

		// Delegates to the overload below, which installs both objects and starts the scheduler.
		initialise(Executors.newScheduledThreadPool(12, futurePoolThreadFactory),
				new JustizboxChunkUploadScheduler(logic, logic.getInitSettings().getJustizboxMaxConcurrentUploadJobs(), logic.getInitSettings().getJustizboxMaxConcurrentUploadChunks()));
		initialised = true;
	}

	/**
	 * Installs a caller-supplied executor and scheduler and calls run on the scheduler before
	 * marking the logic initialised. Unlike initialise(), it does not stop objects installed
	 * earlier.
	 */
	void initialise(ScheduledExecutorService executor, JustizboxChunkUploadScheduler uploader) {
		this.clientExecutor = executor;
		this.chunkUploader = uploader;
		uploader.run();
		initialised = true;
	}

	/**
	 * True when at least one export profile has the JUSTIZBOX service type; the read-only context
	 * is closed by try-with-resources.
	 */
	public boolean isConfigured() {
		try (var ctxt = getReadOnlyContext()) {
			return !ctxt.db.exportProfiles.findForServiceType(OffsiteServiceType.JUSTIZBOX).isEmpty();
		}
	}

	/**
	 * shutdownNow interrupts running tasks and drops queued ones, so pending retries and polls
	 * never run and their handlers are never called.
	 */
	public void shutdown() {
		if (clientExecutor != null) {
			clientExecutor.shutdownNow();
			clientExecutor = null;
		}

		tokenClientCache.invalidateAll();
		transferClientCache.invalidateAll();
	}

	/**
	 * Get a session, initializing the logic first if needed
	 */
	public void getSession(boolean forTesting, ExportJob exportJob, ExportProfileJustizboxConfig config, ResultHandler<JustizboxSession> result) {
		try {
			initialiseIfNecessary(forTesting);

			var service = serviceForConfig(config);
			LOG.info("Creating justizbox session");
			result.handle(AsyncResult.succeededResult(new JustizboxSession(exportJob, service, config)));

		} catch (Throwable e) {
			result.handle(AsyncResult.failedResult(e));
		}
	}

	/**
	 * forTesting forces initialisation even when no Justizbox profile exists yet, so a
	 * configuration can be tested before it is saved.
	 */
	synchronized void initialiseIfNecessary(boolean forTesting) {
		if (!initialised && (forTesting || isConfigured())) {
			initialise();
		}
	}

	/**
	 * The caches have three levels: a service per full configuration key, a token client per token
	 * key, and a transfer client per upload key. For example, two profiles that differ only in
	 * token host get separate services and token clients but share one transfer client.
	 */
	public JustizboxService serviceForConfig(ExportProfileJustizboxConfig config) {

		return serviceCache.get(config.asConfigurationProfile(), key -> {

			JustizboxTokenHttpClient tokenHttpClient = tokenClientCache.get(config.asTokenConfigurationProfile(), key2 -> {
				return createTokenHttpClient(config);
			});

			JustizboxTransferHttpClient transferHttpClient = transferClientCache.get(config.asUploadConfigurationProfile(), key2 -> {
				return createTransferHttpClient(config);
			});

			// The debug flag is read only when a service is created, so a changed setting reaches
			// only services built after the cached one expires.
			return new JustizboxServiceImpl(tokenHttpClient, transferHttpClient, logic.getInitSettings().getJustizboxRequestDebugEnabled());

		});

	}

	/**
	 * The provider is chosen as follows. On Windows, the service-user flag selects
	 * SpegnoAuthenticationProvider and its absence selects SspiAuthenticationProvider. On other
	 * systems SpegnoAuthenticationProvider is always used. With the Kerberos proxy off, the client
	 * gets a null provider.
	 */
	private JustizboxTransferHttpClient createTransferHttpClient(ExportProfileJustizboxConfig config) {
		try {

			// Create Kerberos auth provider if Kerberos proxy is enabled
			AuthenticationProvider authProvider = null;
			if (config.uploadKerberosProxyEnabled) {
				if (OsUtil.isWindows()) {
					if (config.uploadKerberosUseServiceUser) {
						authProvider = new SpegnoAuthenticationProvider(config, logic.getInitSettings().getJustizboxKrb5DebugEnabled());
					} else {
						authProvider = new SspiAuthenticationProvider(config);
					}
				} else {
					authProvider = new SpegnoAuthenticationProvider(config, logic.getInitSettings().getJustizboxKrb5DebugEnabled());
				}

				// The provider is initialised before the client is built, so an init failure stops
				// client creation and nothing is cached for this key.
				authProvider.init();
			}

			return new JustizboxTransferHttpClient(config.uploadHost, clientExecutor, authProvider);
		} catch (IOException e) {
			// Wrapped because the Caffeine mapping function cannot throw checked exceptions; the
			// error reaches getSession's catch through the cache get.
			throw new RuntimeException(e);
		}
	}

	/**
	 * With mTLS on, the client certificate is always used. The truststore and its password are
	 * each passed only when the truststore is enabled and that value is non-null; otherwise null
	 * is passed in its place.
	 */
	private JustizboxTokenHttpClient createTokenHttpClient(ExportProfileJustizboxConfig config) {
		try {
			if (config.tokenMtlsEnabled) {
				String truststore = null;
				String truststorePassword = null;
				// Only use the provided truststore if it's enabled
				if (config.mtlsTrustStoreEnabled && config.mtlsTrustStore != null) {
					truststore = config.mtlsTrustStore;
				}
				if (config.mtlsTrustStoreEnabled && config.mtlsTrustStorePassword != null) {
					truststorePassword = config.mtlsTrustStorePassword;
				}
				return new JustizboxTokenHttpClient(MtlsHttpClientUtil.createMtlsClient(logic, config.tokenClientCertificate, config.tokenClientCertPassword, truststore, truststorePassword), config.tokenHost, clientExecutor, true);
			} else {
				return new JustizboxTokenHttpClient(config.tokenHost, clientExecutor);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * retries counts the attempts already made; external callers start at 0. An exception thrown
	 * synchronously by requestToken goes straight to the handler and is not retried.
	 */
	public void getToken(JustizboxSession session, int retries, ResultHandler<Void> result) {
		LOG.info("GetToken for session %s", session);
		try {
			session.getService().requestToken(res -> handleGetTokenResult(session, retries, res, result));
		} catch (Throwable e) {
			LOG.warn("GetToken FAILED for session %s : %s", session, e.getMessage());
			result.handle(AsyncResult.failedResult(e));
		}
	}

	/**
	 * The token is stored on the session before success is reported, so later steps started from
	 * the success callback can use it.
	 */
	void handleGetTokenResult(JustizboxSession session, int retries, AsyncResult<TokenResponseDto> requestTokenResult, ResultHandler<Void> result) {
		try {
			if (requestTokenResult.failed()) {
				handleTokenError(session, requestTokenResult.cause(), retries, result);
			} else {
				LOG.info("GetToken SUCCEEDED for session %s", session);
				session.setToken(requestTokenResult.result());
				result.handle(AsyncResult.succeededResult(null));
			}

		} catch (Throwable e) {
			LOG.warn("GetToken FAILED for session %s : %s", session, e.getMessage());
			result.handle(AsyncResult.failedResult(e));
		}
	}

	/**
	 * A retry is scheduled only for a JustizboxException whose shouldRetry is true while retries
	 * <= 5. Any other cause, including a timeout, fails at once. The same result handler is passed
	 * on, so the caller receives exactly one final outcome from the whole chain.
	 */
	void handleTokenError(JustizboxSession session, Throwable cause, int retries, ResultHandler<Void> result) {
		LOG.warn("GetToken FAILED for session %s : %s", session, cause.getMessage());

		// retry on exception if the exception indicates the request may be retried.
		if (retries <= MAX_RETRIES_FOR_REQUESTS && cause instanceof JustizboxException e && (e.shouldRetry())) {
			LOG.info("Will retry getToken in %s seconds, for session " + session, calcBackoffSeconds(retries));

			clientExecutor.schedule(() -> {
				LOG.info("Retrying (%s) getToken for session " + session + " after error: " + e.getMessage());
				getToken(session, retries + 1, result);
			}, calcBackoffSeconds(retries), TimeUnit.SECONDS);

		} else {
			result.handle(AsyncResult.failedResult(cause));
		}
	}

	/**
	 * Same shape as getToken, but errors go to handleUploadChunkError, which also retries
	 * timeouts.
	 */
	public void uploadChunk(JustizboxSession session, ChunkUploadDto request, int retries, ResultHandler<Void> result) {
		LOG.info("UploadChunk for upload %s : %s : %s : %s", session, request.getTransferId(), request.getFileId(), request.getChunkId());
		try {
			session.getService().uploadChunk(session, request, res -> {
				if (res.failed()) {
					handleUploadChunkError(session, request, res.cause(), retries, result);
				} else {
					LOG.info("UploadChunk SUCCEEDED for upload %s : %s : %s : %s", session, request.getTransferId(), request.getFileId(), request.getChunkId());
					result.handle(AsyncResult.succeededResult(null));
				}
			});
		} catch (Throwable e) {
			LOG.warn("UploadChunk FAILED for upload %s : %s : %s : %s : %s", session, request.getTransferId(), request.getFileId(), request.getChunkId(), e.getMessage());
			result.handle(AsyncResult.failedResult(e));
		}
	}

	/**
	 * Two separate checks run in turn: retryable Justizbox errors retry while retries <= 5, and
	 * RequestTimedOutException retries while retries < 10. A cause matching neither, or one whose
	 * limit is used up, is reported as a failure. For example, a timeout at retries 9 waits 32 s
	 * and retries, while one at retries 10 fails.
	 */
	void handleUploadChunkError(JustizboxSession session, ChunkUploadDto request, Throwable cause, int retries, ResultHandler<Void> result) {
		LOG.warn("UploadChunk FAILED for upload %s : %s : %s : %s : %s", session, request.getTransferId(), request.getFileId(), request.getChunkId(), cause.getMessage());
		if (cause instanceof JustizboxException e) {
			if (e.shouldRetry() && retries <= MAX_RETRIES_FOR_REQUESTS) {
				waitAndRetryUploadChunkAfterError(session, request, retries, result, e.getMessage());
				return;
			} else if (retries > MAX_RETRIES_FOR_REQUESTS) {
				LOG.error("Failed to upload chunk after %s retries: %s", MAX_RETRIES_FOR_REQUESTS, e.getMessage());
			}
		}

		if (cause instanceof RequestTimedOutException timeoutException) {
			LOG.info("UploadChunk TIMEOUT for upload %s : %s : %s : %s", session, request.getTransferId(), request.getFileId(), request.getChunkId());
			if (retries < MAX_RETRIES_FOR_TIMED_OUT_REQUESTS) {
				waitAndRetryUploadChunkAfterError(session, request, retries, result, timeoutException.getMessage());
				return;
			} else {
				LOG.error("Failed to upload chunk after %s retries: %s", MAX_RETRIES_FOR_TIMED_OUT_REQUESTS, timeoutException.getMessage());
			}
		}

		result.handle(AsyncResult.failedResult(cause));
	}

	/**
	 * Schedules a new uploadChunk call after the backoff for the current count, with retries
	 * incremented, so the next failure is judged against the higher count.
	 */
	void waitAndRetryUploadChunkAfterError(JustizboxSession session, ChunkUploadDto request, int retries, ResultHandler<Void> result, String message) {
		LOG.info("Will retry UploadChunk in %s seconds, for upload %s : %s : %s : %s", calcBackoffSeconds(retries), session, request.getTransferId(), request.getFileId(), request.getChunkId());

		clientExecutor.schedule(() -> {
			LOG.info("Retrying (%s) UploadChunk for %s after error: %s", retries, session, message);
			uploadChunk(session, request, retries + 1, result);
		}, calcBackoffSeconds(retries), TimeUnit.SECONDS);
	}

	/**
	 * The TransferInitResponseDto is only forwarded to the handler, not stored on the session
	 * here.
	 */
	public void createTransfer(JustizboxSession session, int retries, ResultHandler<TransferInitResponseDto> result) {
		LOG.info("CreateTransfer for upload %s", session);
		try {
			session.getService().createTransfer(session, res -> handleCreateTransferResult(session, retries, res, result));
		} catch (Throwable e) {
			LOG.warn("CreateTransfer FAILED for upload %s : %s", session, e.getMessage());
			result.handle(AsyncResult.failedResult(e));
		}
	}

	/**
	 * A handler failure inside the try is caught and passed to the handler as a failed result.
	 */
	void handleCreateTransferResult(JustizboxSession session, int retries, AsyncResult<TransferInitResponseDto> createTransferResult, ResultHandler<TransferInitResponseDto> result) {
		try {
			if (createTransferResult.failed()) {
				handleCreateTransferError(session, createTransferResult.cause(), retries, result);
			} else {
				LOG.info("CreateTransfer SUCCEEDED for upload %s", session);
				result.handle(AsyncResult.succeededResult(createTransferResult.result()));
			}
		} catch (Throwable e) {
			LOG.warn("CreateTransfer FAILED for upload %s : %s", session, e.getMessage());
			result.handle(AsyncResult.failedResult(e));
		}
	}

	/**
	 * Same retry rule as handleTokenError: a retryable JustizboxException while retries <= 5;
	 * other errors, or a used-up limit, fail at once.
	 */
	void handleCreateTransferError(JustizboxSession session, Throwable cause, int retries, ResultHandler<TransferInitResponseDto> result) {
		LOG.warn("CreateTransfer FAILED for upload %s : %s", session, cause.getMessage());

		if (cause instanceof JustizboxException e && (e.shouldRetry() && retries <= MAX_RETRIES_FOR_REQUESTS)) {
			LOG.info("Will retry CreateTransfer in %s seconds, for upload %s", calcBackoffSeconds(retries), session);

			clientExecutor.schedule(() -> {
				LOG.info("Retrying (%s) CreateTransfer for %s after error: %s", retries, session, e.getMessage());
				createTransfer(session, retries + 1, result);
			}, calcBackoffSeconds(retries), TimeUnit.SECONDS);

		} else {
			if (retries > MAX_RETRIES_FOR_REQUESTS) {
				LOG.error("Failed to create transfer after %s retries: %s", MAX_RETRIES_FOR_REQUESTS, cause.getMessage());
			}
			result.handle(AsyncResult.failedResult(cause));
		}
	}

	/**
	 * metadata is kept so that each retry resends the same file description.
	 */
	public void addFileToTransfer(JustizboxSession session, FileMetadataDto metadata, int retries, ResultHandler<FileInitResponseDto> result) {
		LOG.info("AddFileToTransfer for session %s : %s", session, metadata);
		try {
			session.getService().addFileToTransfer(session, metadata, res -> handleAddFileToTransferResult(session, metadata, retries, res, result));
		} catch (Throwable e) {
			LOG.warn("AddFileToTransfer FAILED for session %s : %s : %s", session, metadata, e.getMessage());
			result.handle(AsyncResult.failedResult(e));
		}
	}

	void handleAddFileToTransferResult(JustizboxSession session, FileMetadataDto metadata, int retries, AsyncResult<FileInitResponseDto> addFileResult, ResultHandler<FileInitResponseDto> result) {
		try {
			if (addFileResult.failed()) {
				handleAddFileToTransferError(session, metadata, addFileResult.cause(), retries, result);
			} else {
				// The file is recorded on the session before success is reported;
				// createTemplateModel later reads these recorded files.
				session.addFile(addFileResult.result(), metadata);

				LOG.info("AddFileToTransfer SUCCEEDED for session %s : %s", session, metadata);
				result.handle(AsyncResult.succeededResult(addFileResult.result()));
			}
		} catch (Throwable e) {
			LOG.warn("AddFileToTransfer FAILED for session %s : %s : %s", session, metadata, e.getMessage());
			result.handle(AsyncResult.failedResult(e));
		}
	}

	/**
	 * Same retry rule as the other transfer steps; each retry resends the same metadata with
	 * retries + 1.
	 */
	void handleAddFileToTransferError(JustizboxSession session, FileMetadataDto metadata, Throwable cause, int retries, ResultHandler<FileInitResponseDto> result) {
		LOG.warn("AddFileToTransfer FAILED for session %s : %s : %s", session, metadata, cause.getMessage());

		if (cause instanceof JustizboxException e && (e.shouldRetry() && retries <= MAX_RETRIES_FOR_REQUESTS)) {
			LOG.info("Will retry AddFileToTransfer in %s seconds, for session %s", calcBackoffSeconds(retries), session);

			clientExecutor.schedule(() -> {
				LOG.info("Retrying (%s) AddFileToTransfer for %s after error: %s", retries, session, e.getMessage());
				addFileToTransfer(session, metadata, retries + 1, result);
			}, calcBackoffSeconds(retries), TimeUnit.SECONDS);

		} else {
			if (retries > MAX_RETRIES_FOR_REQUESTS) {
				LOG.error("Failed to add file to transfer after %s retries: %s", MAX_RETRIES_FOR_REQUESTS, cause.getMessage());
			}
			result.handle(AsyncResult.failedResult(cause));
		}
	}

	/**
	 * Reads the transfer id from the session, so createTransfer must have set it earlier in the
	 * flow.
	 */
	public void completeTransfer(JustizboxSession session, int retries, ResultHandler<TransferStatusResponseDto> result) {
		LOG.info("CompleteTransfer for upload %s : %s", session, session.getTransferId());
		try {
			session.getService().completeTransfer(session, res -> handleCompleteTransferResult(session, retries, res, result));
		} catch (Throwable e) {
			LOG.warn("CompleteTransfer FAILED for upload %s : %s : %s", session, session.getTransferId(), e.getMessage());
			result.handle(AsyncResult.failedResult(e));
		}
	}

	void handleCompleteTransferResult(JustizboxSession session, int retries, AsyncResult<TransferStatusResponseDto> completeTransferResult, ResultHandler<TransferStatusResponseDto> result) {
		try {
			if (completeTransferResult.failed()) {
				handleCompleteTransferError(session, completeTransferResult.cause(), retries, result);
			} else {
				LOG.info("CompleteTransfer SUCCEEDED for upload %s : %s", session, session.getTransferId());
				result.handle(AsyncResult.succeededResult(completeTransferResult.result()));
			}
		} catch (Throwable e) {
			LOG.warn("CompleteTransfer FAILED for upload %s : %s : %s", session, session.getTransferId(), e.getMessage());
			result.handle(AsyncResult.failedResult(e));
		}
	}

	/**
	 * Same retry rule as createTransfer, keyed to this session's transfer.
	 */
	void handleCompleteTransferError(JustizboxSession session, Throwable cause, int retries, ResultHandler<TransferStatusResponseDto> result) {
		LOG.warn("CompleteTransfer FAILED for upload %s : %s : %s", session, session.getTransferId(), cause.getMessage());

		if (cause instanceof JustizboxException e && (e.shouldRetry() && retries <= MAX_RETRIES_FOR_REQUESTS)) {
			LOG.info("Will retry CompleteTransfer in %s seconds, for upload %s : %s", calcBackoffSeconds(retries), session, session.getTransferId());

			clientExecutor.schedule(() -> {
				LOG.info("Retrying (%s) CompleteTransfer for %s after error: %s", retries, session, e.getMessage());
				completeTransfer(session, retries + 1, result);
			}, calcBackoffSeconds(retries), TimeUnit.SECONDS);

		} else {
			if (retries > MAX_RETRIES_FOR_REQUESTS) {
				LOG.error("Failed to complete transfer after %s retries: %s", MAX_RETRIES_FOR_REQUESTS, cause.getMessage());
			}
			result.handle(AsyncResult.failedResult(cause));
		}
	}

	/**
	 * For example, retries 0 gives 5 s, retries 5 gives 20 s, and retries 39 gives 5 + 117 = 122
	 * s, capped to 120 s.
	 */
	long calcBackoffSeconds(int retries) {
		// 5 seconds plus 3 seconds per retry, capped at 120 seconds
		return Math.min(MAX_BACKOFF_SECS, MIN_BACKOFF_SECS + 3L * retries);
	}

	/**
	 * A new uploader is built per file, but all of them share chunkUploader, so this depends on
	 * initialise having run.
	 */
	public void uploadFile(JustizboxSession session, JustizboxUpload upload) {
		var uploader = new JustizboxFileUploader(logic, chunkUploader, session);
		uploader.uploadFile(upload);
	}

	/**
	 * Builds the model from the session's current transfer id and recorded files. The file list is
	 * copied into a new ArrayList, so files added to the session later do not change it; fileCount
	 * is taken at the same moment. The job must have an owner.
	 */
	public Map<String, Object> createTemplateModel(JustizboxSession session, ExportJob job) {
		var model = new HashMap<String, Object>();

		model.put("transferId", session.getTransferId());
		model.put("senderEmail", job.getOwner().getEmail());
		model.put("senderName", job.getOwner().getDisplayName());
		model.put("jobSignature", job.getSignature());
		model.put("fileCount", session.getFiles().size());
		model.put("files", new ArrayList<>(session.getFiles()));

		return model;
	}

	/**
	 * The template name gets the "justizbox-" prefix. Any failure is first logged through the
	 * helper and then rethrown as an Error, so callers that catch only Exception will not catch
	 * it.
	 */
	public String renderTemplate(String name, Map<String, Object> templateModel, String templateContent, ExportTaskHelper helper) {
		try {
			Template template = TemplateUtil.createMetadataTemplate("justizbox-" + name, templateContent);
			return TemplateUtil.renderTemplate(templateModel, template);
		} catch (Throwable e) {
			helper.logTemplateError(e.getMessage());
			throw new Error("Error rendering template", e);
		}
	}

	/**
	 * Wait 20 seconds, then get the transfer status. If the status is OK, call finalise. Otherwise,
	 * repeat the process until the status is ok, or an error occurs.
	 */
	public void pollForCompletion(JustizboxSession session, CompletableFuture<Void> finalisationFuture) {
		// Each check runs 20 s after the previous one, and no thread waits between polls. The
		// closed check comes before each status request, so closing the session ends the loop with
		// an error on the next tick.
		clientExecutor.schedule(() -> {
			if (session.isClosed()) {
				finalisationFuture.completeExceptionally(new Error("Session closed"));
				return;
			}

			LOG.info("Polling for completion of transfer %s", session);
			session.getService().getTransferStatus(session, res -> {
				if (res.failed()) {
					finalisationFuture.completeExceptionally(res.cause());
					return;
				}

				var response = res.result();

				// ERROR and EXPIRED are final failures, and OK leads to finalizeTransfer. Any
				// other status schedules another poll, so polling goes on until one of these
				// happens, a request fails, or the session is closed.
				if (StringUtil.areEqual("ERROR", response.status) || StringUtil.areEqual("EXPIRED", response.status)) {
					finalisationFuture.completeExceptionally(new Error("Justizbox transfer is in a failed state (" + response.status + ")"));
				} else if (StringUtil.areEqual("OK", response.status)) {
					LOG.info("Finalising transfer %s", session);
					session.getService().finalizeTransfer(session, res2 -> {
						if (res2.failed()) {
							finalisationFuture.completeExceptionally(res2.cause());
						} else {
							finalisationFuture.complete(null);
						}
					});
				} else {
					pollForCompletion(session, finalisationFuture);
				}
			});
		}, 20, TimeUnit.SECONDS);
	}

	/**
	 * Blocks the caller for at most 30 s. It opens a test session with no export job, fetches a
	 * token and, when fullTest is set, also creates a transfer. Any failure, or the wait timing
	 * out, becomes a failed TestResponseAdto carrying the exception message.
	 */
	public TestResponseAdto testConfiguration(ExportProfile profile, boolean fullTest) {
		// Holds the session created inside the callback so that the finally block can close it
		// whether the test passed, failed or timed out.
		AtomicReference<JustizboxSession> sessionHolder = new AtomicReference<>();
		try {
			var testFuture = new CompletableFuture<TestResponseAdto>();
			getSession(true, null, profile.asJustizboxConfig(), sessionResult -> {
				if (sessionResult.failed()) {
					LOG.warn("Failed to create session for token test: %s", sessionResult.cause().getMessage());
					testFuture.completeExceptionally(sessionResult.cause());
					return;
				}

				var session = sessionResult.result();
				sessionHolder.set(session);
				// Retries start at 0. Because the token retry backoffs add up to more than 30 s, a
				// token that keeps failing with retryable errors will outlast the 30 s wait, and
				// the test then reports a timeout.
				getToken(session, 0, tokenRes -> {
					if (tokenRes.failed()) {
						LOG.warn("Failed to get token: %s", tokenRes.cause().getMessage());
						testFuture.completeExceptionally(tokenRes.cause());
						return;
					}

					if (fullTest) {
						createTransfer(session, 0, res -> {
							if (res.failed()) {
								LOG.warn("Failed to create transfer: %s", res.cause().getMessage());
								testFuture.completeExceptionally(res.cause());
								return;
							} else {
								LOG.info("Transfer test succeeded");
								testFuture.complete(new TestResponseAdto(true, null));
							}
						});
					} else {
						LOG.info("Token test succeeded");
						testFuture.complete(new TestResponseAdto(true, null));
					}
				});
			});

			// Failures from the chain reach the catch wrapped in an ExecutionException, and a
			// missed deadline as a TimeoutException. Retries already scheduled on clientExecutor
			// are not cancelled by the timeout.
			return testFuture.get(30, TimeUnit.SECONDS);

		} catch (Throwable e) {
			LOG.warn("Failed to create session for token test: %s", e.getMessage());
			return new TestResponseAdto(false, e.getMessage());
		} finally {
			// The session is closed on every outcome, including success, because it exists only
			// for this test.
			if (sessionHolder.get() != null) {
				try {
					sessionHolder.get().close();
				} catch (Throwable t) {
					LOG.warn("An error occurred while attempting to close session for configuration test: %s", t.getMessage());
				}
			}
		}
	}
}
