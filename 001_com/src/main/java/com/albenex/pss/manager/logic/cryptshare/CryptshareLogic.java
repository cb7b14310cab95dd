/*
 * Gives the rest of the manager one entry point for Cryptshare transfers. Each call looks up, or
 * builds and caches, a CryptshareService for the profile's host and client id, logs, and passes
 * the work to that service. Anything thrown on the way is handed to the caller's ResultHandler as
 * a failed result. The HTTP clients behind those services share one scheduled executor owned here;
 * initialise creates it, and initExecutor and shutdown empty both caches whenever that executor is
 * replaced or stopped. createFileTransferAndUpload turns the two-step asynchronous file creation
 * and upload into one blocking call, and the template helpers build and render the model
 * describing a finished transfer.
 */
package com.albenex.pss.manager.logic.cryptshare;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.cryptshare.dto.ResponseTransferSessionDto;
import com.albenex.pss.manager.logic.cryptshare.dto.TransferFileCreationOptionsDto;
import com.albenex.pss.manager.logic.cryptshare.dto.TransferSessionCreationOptionsDto;
import com.albenex.pss.manager.logic.cryptshare.dto.TransferSessionPatchableDto;
import com.albenex.pss.manager.logic.cryptshare.http.CryptshareHttpClient;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileCryptshareConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import freemarker.template.Template;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CryptshareLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    /**
     * Shared by every cached HTTP client; it is replaced by initExecutor and nulled by shutdown,
     * and both drop the cached clients so new ones are built on the current executor.
     */
    ScheduledExecutorService clientExecutor;

    /**
     * HTTP clients keyed by host alone. An entry not used for four hours is dropped and rebuilt on
     * next use, with whatever executor is current at that time.
     */
    private final Cache<String, CryptshareHttpClient> clientCache = Caffeine.newBuilder()
            .expireAfterAccess(4, TimeUnit.HOURS)
            .build();

    /**
     * Services keyed by host followed by client id, expiring like clientCache after four hours
     * without access. Each service holds its own cache of verification sessions, so dropping an
     * entry here also forgets those sessions.
     */
    private final Cache<String, CryptshareService> serviceCache = Caffeine.newBuilder()
            .expireAfterAccess(4, TimeUnit.HOURS)
            .build();

    public CryptshareLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * Replacing a running executor stops its threads with shutdownNow and empties both caches
     * before the new pool of twelve scheduled threads is made, so no cached client or service
     * stays bound to the stopped pool.
     */
    public void initExecutor() {
        if (clientExecutor != null) {
            clientExecutor.shutdownNow();
            clientExecutor = null;
            serviceCache.invalidateAll();
            clientCache.invalidateAll();
        }
        ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("cryptshare_client", false);
        ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(threadNamer, true, 0);
        clientExecutor = Executors.newScheduledThreadPool(12, poolThreadFactory);
    }

    // Services are cached per host and client id; HTTP clients are shared per host.
    public CryptshareService serviceForConfig(ExportProfileCryptshareConfig config) {
        // The key joins host and client id with no separator. On a miss the service is built
        // around the host's shared client, creating that client first if needed. An IOException
        // from the client constructor is rethrown unchecked, and the handler-based methods below
        // catch it. The request-debug flag is read only when a service is built, so a changed
        // setting reaches a cached service only after it expires or the caches are cleared.
        return serviceCache.get(config.cryptshareHost + config.clientId, (key) ->
                new CryptshareServiceImpl(clientCache.get(config.cryptshareHost, (k) -> {
                    try {
                        return new CryptshareHttpClient(config.cryptshareHost, clientExecutor);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }), config.clientId, logic.getInitSettings().getCryptshareRequestDebugEnabled()));
    }

    public void getSession(String emailAddress, ExportProfileCryptshareConfig config, ResultHandler<CryptshareSession> result) {
        // Errors thrown while resolving the service, not only those reported asynchronously, reach
        // the handler, so callers need only watch the handler. The next four methods follow the
        // same pattern.
        try {
            CryptshareService service = serviceForConfig(config);

            LOG.info("Creating cryptshare session");
            service.getSession(emailAddress, config, result);
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(e));
        }
    }

    public void createTranfserSession(CryptshareSession session, ExportProfileCryptshareConfig config, TransferSessionCreationOptionsDto options, ResultHandler<TransferSession> result) {
        try {
            CryptshareService service = serviceForConfig(config);

            LOG.info("Creating cryptshare transfer session");
            service.createTransferSession(session, options, result);
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(e));
        }
    }

    public void getTransferSessionInfo(TransferSession transferSession, ExportProfileCryptshareConfig config, ResultHandler<ResponseTransferSessionDto> result) {
        try {
            CryptshareService service = serviceForConfig(config);

            LOG.info("Getting cryptshare transfer session info %s", transferSession.trackingId);
            service.getTransferSessionInfo(transferSession, result);
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(e));
        }
    }

    public void updateTransferSession(TransferSession transferSession, ExportProfileCryptshareConfig config, TransferSessionPatchableDto options, ResultHandler<ResponseTransferSessionDto> result) {
        try {
            CryptshareService service = serviceForConfig(config);

            LOG.info("Updating cryptshare transfer session %s", transferSession.trackingId);
            service.updateTransferSession(transferSession, options, result);
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(e));
        }
    }

    public void completeTransferSession(TransferSession transferSession, ExportProfileCryptshareConfig config, ResultHandler<Transfer> result) {
        try {
            CryptshareService service = serviceForConfig(config);

            LOG.info("Completing cryptshare transfer session %s", transferSession.trackingId);
            service.completeTransferSession(transferSession, result);
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Unlike the handler-based methods, this blocks the calling thread until the upload ends and
     * reports failure by throwing. An error from serviceForConfig is not caught here and
     * propagates unwrapped.
     */
    public void createFileTransferAndUpload(TransferSession transferSession, ExportProfileCryptshareConfig config, InputStream stream, String targetFileName, long size) {
        CryptshareService service = serviceForConfig(config);

        TransferFileCreationOptionsDto fileOptions = new TransferFileCreationOptionsDto();
        fileOptions.fileName = targetFileName;
        fileOptions.size = size;

        // Completed by the callbacks: exceptionally on the first failed step, or with true once
        // the upload succeeds; the Boolean value itself is never read.
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        LOG.info("Creating cryptshare file transfer for file %s", targetFileName);
        service.createTransferFile(transferSession, fileOptions, res -> {
            if (res.failed()) {
                future.completeExceptionally(res.cause());
                return;
            }
            FileTransferDetails transferFile = res.result();

            // The file is recorded on the session before its content is sent, so it stays in
            // session.files, and in the template model's file count, even if the upload then
            // fails.
            transferSession.addFile(transferFile);

            LOG.info("Uploading file %s to cryptshare transfer %s", transferFile.fileName, transferSession.trackingId);
            // The upload can only start inside the creation callback because it needs the
            // FileTransferDetails that createTransferFile returns.
            service.uploadTransferFile(transferSession, transferFile, stream, (res2) -> {
                if (res2.failed()) {
                    future.completeExceptionally(res2.cause());
                } else {
                    future.complete(true);
                }
            });
        });

        try {
            // Waits with no timeout. An ExecutionException from a failed step, or an
            // InterruptedException, is wrapped in a RuntimeException with the same message.
            future.get();
        } catch (Throwable e) {
            throw new RuntimeException("Error creating file transfer and uploading", e);
        }
    }

    /**
     * True when at least one export profile uses the Cryptshare service type; try-with-resources
     * closes the read-only context on return.
     */
    public boolean isConfigured() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return !ctxt.db.exportProfiles.findForServiceType(OffsiteServiceType.CRYPTSHARE).isEmpty();
        }
    }

    /**
     * Only starts the executor; services and clients are created lazily on first use.
     */
    public void initialise() {
        initExecutor();
    }

    /**
     * Services and HTTP clients are invalidated, so none keeps referring to the stopped executor.
     */
    public void shutdown() {
        if (clientExecutor != null) {
            clientExecutor.shutdownNow();
            clientExecutor = null;
        }
        serviceCache.invalidateAll();
        clientCache.invalidateAll();
    }

    /**
     * Builds the values a Cryptshare template can use. files is copied into a new list so the
     * model keeps the files present at this moment. transferPassword is put only when a password
     * is given, so a template must cope with it being absent.
     */
    public Map<String, Object> createTemplateModel(TransferSession session, ExportProfileCryptshareConfig config, ExportJob job, Transfer transfer, String sessionPassword) {
        HashMap<String, Object> model = new HashMap<>();
        model.put("transferId", transfer.transferId);
        model.put("trackingId", session.trackingId);
        model.put("senderEmail", session.session.getEmailAddress());
        model.put("senderName", job.getOwner().getDisplayName());
        model.put("jobSignature", job.getSignature());
        model.put("fileCount", session.files.size());
        model.put("files", new ArrayList<>(session.files));
        model.put("recipients", config.recipientsAsList());
        if (sessionPassword != null) {
            model.put("transferPassword", sessionPassword);
        }
        return model;
    }

    /**
     * The template is compiled from content on every call under the name cryptshare- plus name.
     * Any failure in compiling or rendering is rethrown as an Error, not an Exception, so code
     * catching only Exception will not see it.
     */
    public String renderTemplate(String name, Map<String, Object> templateModel, String content) {
        try {
            Template template = TemplateUtil.createMetadataTemplate("cryptshare-" + name, content);
            return TemplateUtil.renderTemplate(templateModel, template);
        } catch (Throwable e) {
            throw new Error("Error rendering template", e);
        }
    }

}
