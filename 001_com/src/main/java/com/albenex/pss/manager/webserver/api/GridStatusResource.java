/*
 * Serves the REST endpoints under "grid" that report and change the state of a grid made of cores
 * and workers. Status reads and most writes go through gridLogic. Connected nodes are reached
 * through the controllers it holds, and offline nodes are read from or written to the database
 * through thread contexts that are closed by try-with-resources and committed for writes. Core
 * settings and worker or core config are checked before saving, and CSP mismatches come back as
 * warnings that the caller can override. The class also builds the worker setup command, runs
 * async health checks against a connected worker, streams log archives from workers and cores, and
 * deletes nodes that are not connected.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.grid.CspEvaluator;
import com.albenex.pss.manager.logic.grid.GridCoreVerifyConnectResult;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.grid.GridNodeType;
import com.albenex.pss.manager.logic.grid.GridStandbyCoreController;
import com.albenex.pss.manager.logic.grid.GridWorkerController;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.GridCoreSettings;
import com.albenex.pss.manager.model.GridWorker;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.vds.VdsServerUtil;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.dto.FileSpaceAdto;
import com.albenex.pss.manager.webserver.api.dto.GlobalGridCoreAdto;
import com.albenex.pss.manager.webserver.api.dto.GridCoreAdto;
import com.albenex.pss.manager.webserver.api.dto.GridCoreStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridCoreValidationResultAdto;
import com.albenex.pss.manager.webserver.api.dto.GridNewWorkerAdto;
import com.albenex.pss.manager.webserver.api.dto.GridSummaryStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerConvertToCoreAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerStatusResultAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerStatusResultsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.Gson;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.Response;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.springframework.stereotype.Controller;

/**
 * The class-level annotation asks for GRID_STATUS_VIEW, and method-level annotations add
 * GRID_CONFIG_VIEW or GRID_CONFIG_EDIT. Endpoints without their own annotation instead check those
 * two permissions inline and pass the results on as flags.
 */
@Controller
@Path("grid")
@PssPermissionRequired(PssPermission.GRID_STATUS_VIEW)
public class GridStatusResource extends PssRootResource {
    
    private static final String GRID_WORKER_CONFIG_COMMAND_FORMAT = ".\\manage-service.bat -configure-worker ws://%s:%s%s";
    /**
     * The leading space separates this clause from the port. When no password is set, an empty
     * string is used in its place.
     */
    private static final String GRID_WORKER_CONFIG_COMMAND_PASSWORD_FORMAT = " -configure-worker-password %s";

    private static final Log LOG = Log.makeLog();

    @Path("status/summary")
    @GET
    public GridSummaryStatusAdto getSummaryStatus() {
	return getLogic().gridLogic().getSummaryStatus();
    }
    
    @Path("status/workers")
    @GET
    public List<GridWorkerStatusAdto> getWorkers() {
        // The two booleans tell gridLogic whether the caller may view and edit grid config. How
        // they shape each worker row is decided there.
        return getLogic().gridLogic().getWorkerStatus(hasPermission(PssPermission.GRID_CONFIG_VIEW), hasPermission(PssPermission.GRID_CONFIG_EDIT));
    }
    
    @Path("config")
    @GET
    @PssPermissionRequired(PssPermission.GRID_CONFIG_VIEW)
    public GlobalGridCoreAdto getCoreConfig() {
        GridCoreSettings coreSettingsSettings = getLogic().getSettings().getGridCoreSettings();
        InitSettings initSettings = getLogic().getInitSettings();
        // The node counts as a legacy core only when the init settings give its node type as CORE.
        boolean isLegacyCore = initSettings.getGridNodeType() == GridNodeType.CORE;
        String initDbHost = initSettings.getDbHostRaw();
        String initAcceptAddresses = initSettings.getDbAdditionalAcceptAddresses();
        String defaultDbAcceptAddresses = StringUtil.isEmpty(initAcceptAddresses) ? "0.0.0.0/0" : initAcceptAddresses;
        // The public-host guess and the CSP guess are passed as a supplier and a method reference,
        // so they run only if the DTO calls them. The two trailing flags are true when the caller
        // lacks edit permission and when no external database is in use.
        return new GlobalGridCoreAdto(getLogic().getSettings().get(), coreSettingsSettings, initDbHost, initAcceptAddresses,
                () -> VdsServerUtil.guessPublicHost(null), defaultDbAcceptAddresses, isLegacyCore, this::guessCsp,
                !hasPermission(PssPermission.GRID_CONFIG_EDIT), !getLogic().isUsingExternalDatabase());
    }
    
    /**
     * Derives a wildcard CSP source from the web server's public host by replacing its first label
     * with "*", so host "a.b.c" gives "*.b.c". An IP literal or a host with no dot gives "*", and
     * an undefined public host raises an error instead of returning a value.
     */
    private String guessCsp() {
        String publicHost = getLogic().getSettings().serverWebPublicHostIfAny();
        if (publicHost == null) {
            LOG.error("Web Server public address of Core Grid is undefined");
            throw new PssWebApplicationException("errorGridCoreWebServerPublicAddressUndefined");
        }
        InetAddressValidator validator = InetAddressValidator.getInstance();
        // An IP literal has no parent domain to keep, so any source is allowed.
        if (validator.isValid(publicHost)) {
            return "*";
        }
        int subdomainEnd = publicHost.indexOf('.');
        if (subdomainEnd < 0) {
            return "*";
        }
        // The substring keeps the leading dot: "a.b.c" yields ".b.c", which becomes "*.b.c".
        return "*" + publicHost.substring(subdomainEnd);
    }
    
    @Path("config")
    @POST
    @PssPermissionRequired(PssPermission.GRID_CONFIG_EDIT)
    public GridCoreValidationResultAdto updateCoreConfig(GlobalGridCoreAdto adto) {
        // Hard errors are thrown from validation. Soft problems come back as an invalid result,
        // which is returned unsaved unless the client set overrideWarnings.
        GridCoreValidationResultAdto validationResult = validateCoreConfig(adto);
        if (!validationResult.valid) {
            if (!adto.overrideWarnings) {
                return validationResult;
            }
            LOG.warn("Ignoring validation warnings on grid core configuration save");
        }

        // The lambda hands the submitted core fields to updateGridCoreSettings. The update and any
        // persistence it does happen inside the SettingsResource helper.
        SettingsResource.updateSettings(this, adto, settings -> settings.updateGridCoreSettings(
                adto.core, adto.password, adto.databaseHost, adto.databaseAcceptAddresses, adto.csp, adto.enableLegacyWorkers,
                adto.awaitActiveRestart));

        try {
            // This runs only after the settings update call. An IOException here is reported as a
            // settings error.
            getLogic().gridLogic().notifyGridSettingsUpdated();
        } catch (IOException e) {
            LOG.error(e, "Failed to write grid core configuration to properties file");
            throw new PssWebApplicationException("errorWebserverSettingsGrid");
        }
        
        return GridCoreValidationResultAdto.success();
    }
    
    /**
     * Checks the config only when this node is configured as a core. CSP problems are added to the
     * returned result as warnings, while a missing or malformed database accept list is thrown as
     * an error.
     */
    private GridCoreValidationResultAdto validateCoreConfig(GlobalGridCoreAdto adto) {
        GridCoreValidationResultAdto result = GridCoreValidationResultAdto.success();
        if (adto.core) {
            if (!StringUtil.isEmpty(adto.csp)) {
                // The web server's base URI is given to the evaluator together with the CSP, along
                // with each worker address it must accept.
                String publicAddress = getLogic().getWebServerController().getBaseUri();
                try {
                    CspEvaluator cspEvaluator = new CspEvaluator(adto.csp, publicAddress);
                    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                        // Disabled workers are skipped. Each enabled worker whose media or
                        // download address the CSP does not match causes a setWarning call with
                        // that worker's name.
                        for (GridWorker worker : ctxt.db.gridWorker.findAll()) {
                            if (worker.isEnabled()) {
                                if (worker.isMedia() && !cspEvaluator.matches(worker.getMediaAddress())) {
                                    result.setWarning("errorGridCoreConfigCspNoMatchMedia", worker.getName());
                                }
                                if (worker.isDownload() && !cspEvaluator.matches(worker.getDownloadAddress())) {
                                    result.setWarning("errorGridCoreConfigCspNoMatchDownload", worker.getName());
                                }
                            }
                        }
                    }
                } catch (CspEvaluator.CspEvaluationException e) {
                    // The key is built from the exception's reason. A CSP that cannot be parsed is
                    // therefore a warning, not a hard error.
                    result.setWarning("errorGridCoreConfigCsp" + e.reason);
                }
            }
            if (adto.showDatabaseConfig) {
                if (StringUtil.isEmpty(adto.databaseAcceptAddresses)) {
                    throw new PssWebApplicationException("errorGridCoreConfigHostNoAcceptAddress");
                }
                try {
                    for (String cidrStr : adto.databaseAcceptAddresses.split(",")) {
                        String cidr = StringUtil.trimToEmpty(cidrStr);
                        if (!StringUtil.isEmpty(cidr)) {
                            // The object is built only because the SubnetUtils constructor throws
                            // IllegalArgumentException for text that is not CIDR notation, for
                            // example an address with no "/prefix".
                            new SubnetUtils(cidr);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    throw new PssWebApplicationException("errorGridCoreConfigHostInvalidAcceptAddressesCidr");
                }
            }
        }
        return result;
    }
    
    @Path("new-worker-config")
    @GET
    @PssPermissionRequired(PssPermission.GRID_CONFIG_VIEW)
    public GridNewWorkerAdto getNewWorkerConfig() {
        GridNewWorkerAdto adto = new GridNewWorkerAdto();
        GridLogic gridLogic = getLogic().gridLogic();
        InitSettings initSettings = getLogic().getInitSettings();
        GridCoreSettings coreSettings = getLogic().getSettings().getGridCoreSettings();
        adto.coreRequiresRestart = gridLogic.isRestartRequired();
        String coreUrl = gridLogic.getCoreUrl();
        String commandHostname = null;
        if (!StringUtil.isEmpty(coreUrl)) {
            try {
                URI uri = URI.create(coreUrl);
                // URI.create throws IllegalArgumentException on bad syntax. getHost returns null
                // for a URI without a server part, which also falls through to the guess below.
                commandHostname = uri.getHost();
            } catch (IllegalArgumentException e) {
                LOG.error(e,  "Core URL is invalid, guessing node hostname for new worker command");
            }
        }
        if (commandHostname == null) {
            commandHostname = VdsServerUtil.guessPublicHost(null);
        }
        String passwordText = StringUtil.isEmpty(coreSettings.password) ? "" : String.format(GRID_WORKER_CONFIG_COMMAND_PASSWORD_FORMAT, coreSettings.password);
        adto.configureCommand = String.format(GRID_WORKER_CONFIG_COMMAND_FORMAT, commandHostname, initSettings.getGridWebsocketPort(), passwordText);
        return adto;
    }
    
    /**
     * The four helpers below build worker check results of each type. Only error carries message
     * arguments, such as the URI that failed and the name that was received.
     */
    private GridWorkerStatusResultAdto error(String key, Object... args) {
        return new GridWorkerStatusResultAdto(GridWorkerStatusResultAdto.Type.ERROR, key, args);
    }
    
    private GridWorkerStatusResultAdto success(String key) {
        return new GridWorkerStatusResultAdto(GridWorkerStatusResultAdto.Type.SUCCESS, key);
    }
    
    private GridWorkerStatusResultAdto unconfigured(String key) {
        return new GridWorkerStatusResultAdto(GridWorkerStatusResultAdto.Type.UNCONFIGURED, key);
    }
    
    private GridWorkerStatusResultAdto warning(String key) {
        return new GridWorkerStatusResultAdto(GridWorkerStatusResultAdto.Type.WARNING, key);
    }
    
    @Path("worker/{id}/status")
    @GET
    public GridWorkerStatusAdto getWorkerStatus(@PathParam("id") long id) {
        GridWorkerStatusAdto adto = getLogic().gridLogic().getWorkerStatus(id, hasPermission(PssPermission.GRID_CONFIG_VIEW),
                hasPermission(PssPermission.GRID_CONFIG_EDIT));
        // A null from gridLogic means there is no worker with this id, which becomes a 404.
        if (adto == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return adto;
    }
    
    @Path("worker/{id}/config")
    @GET
    @PssPermissionRequired(PssPermission.GRID_CONFIG_VIEW)
    public GridWorkerAdto getWorkerConfig(@PathParam("id") long id) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            GridWorker worker = ctxt.db.gridWorker.find(id);
            if (worker == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            boolean canEdit = hasPermission(PssPermission.GRID_CONFIG_EDIT);
            boolean canPromote;
            try {
                // Because && short-circuits, the redirect-file lookup runs only for callers with
                // edit permission. So only they can hit the FileNotFoundException below. Promotion
                // is offered only when a config redirect path exists.
                canPromote = canEdit && OsUtil.getConfigRedirectPath() != null;
                GridLogic gridLogic = getLogic().gridLogic();
                // The DTO also gets the list of cores and this node's core id, so the worker's
                // core assignment can be shown against them.
                return new GridWorkerAdto(worker, !hasPermission(PssPermission.GRID_CONFIG_EDIT), canPromote, gridLogic.getCores(), gridLogic.getCoreId());
            } catch (FileNotFoundException e) {
                LOG.error(e, "Failed to check for redirect file");
                throw new PssWebApplicationException("errorGridWorkerConfigRedirectNotFound");
            }
        }    
    }
    
    @Path("worker/{id}/config")
    @PUT
    @PssPermissionRequired(PssPermission.GRID_CONFIG_EDIT)
    public GridWorkerAdto updateWorkerConfig(@PathParam("id") long id, GridWorkerAdto data) {
        // Bad input is rejected before any lookup, so invalid URLs or runner counts never reach
        // the CSP check or the save.
        validateWorkerConfig(data);
        GridWorkerController controller = getLogic().gridLogic().getWorker(id);
        GridWorker worker;
        // A connected worker is taken from its live controller. Otherwise the stored row is
        // loaded, and the read-only context is closed right after the lookup.
        if (controller != null) {
            worker = controller.getWorker();
        } else {
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                worker = ctxt.db.gridWorker.find(id);
            }
        }
        if (worker == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        if (!validateWorkerCsp(worker, data)) {
            if (!data.overrideWarnings) {
                // The submitted object is sent back with the warning that validateWorkerCsp wrote
                // into it, and nothing is saved.
                return data;
            }
            LOG.warn("Ignoring validation warnings on grid core configuration save");
        }
        
        boolean updated = getLogic().gridLogic().updateGridWorker(id, data, getAuditSession());
        // Only a connected worker is told about the change, and only when updateGridWorker reports
        // that something changed.
        if (controller != null && updated) {
            controller.notifyWorkerOfReconfiguration();
        }

        // The response is reloaded from the database, so it reflects what was stored rather than
        // what was submitted.
        return getWorkerConfig(worker.getId());
    }
    
    /**
     * Each enabled role must have what it needs to run. The grid web URI must be http or https. A
     * media worker needs a media URL and at least one codec server, a download worker needs a
     * download URL, and export and cc upload need at least one runner each. The first failure is
     * thrown.
     */
    private void validateWorkerConfig(GridWorkerAdto config) {
        if (config == null) {
            throw noData();
        }
        if (!validateUrl(config.workerGridWebUri)) {
            LOG.error("Invalid grid web uri: %s", config.workerGridWebUri);
            throw new PssWebApplicationException("errorGridWorkerBadUri");
        }
        if (config.media) {
            if (!validateUrl(config.mediaAddress)) {
                LOG.error("Cannot configure media worker with no base media address");
                throw new PssWebApplicationException("errorGridWorkerMediaNoAddress");
            }
            if (config.codecServers < 1) {
                LOG.error("Cannot configure media worker with fewer than 1 codec server (%s configured)", config.codecServers);
                throw new PssWebApplicationException("errorGridWorkerMediaNoCodecServer");
            }
        }
        if (config.download && !validateUrl(config.downloadAddress)) {
            LOG.error("Cannot configure download worker with no base download address");
            throw new PssWebApplicationException("errorGridWorkerDownloadNoAddress");
        }
        if (config.export && config.exportRunners < 1) {
            LOG.error("Cannot configure export worker with fewer than 1 export runners (%s configured)", config.exportRunners);
            throw new PssWebApplicationException("errorGridWorkerExportNoRunners");
        }
        if (config.ccUpload && config.ccUploadRunners < 1) {
            LOG.error("Cannot configure cc upload worker with fewer than 1 runners (%s configured)", config.ccUploadRunners);
            // Unlike the checks above, this one uses a plain bad-request message rather than a
            // localisation key.
            throw badRequest("ccUpload enabled for worker, but no runners set");
        }
    }
    
    private static boolean validateUrl(String url) {
        if (url == null) {
            LOG.error("Error parsing URL, no URL given");
            return false;
        }
        try {
            URI uri = new URI(url);
            if (uri.getScheme() != null) {
                // Locale.ROOT keeps lowercasing independent of the server locale. Under a Turkish
                // locale, for example, "HTTP" would not lowercase to "http".
                switch (uri.getScheme().toLowerCase(Locale.ROOT)) {
                    case "http":
                    case "https":
                        return true;
                    default:
                        LOG.error("Invalid scheme on URL, expected http or https (%s)", url);
                        return false;
                }
            }
            LOG.error("Error parsing URL, no scheme found (%s)", url);
            return false;
        } catch (URISyntaxException e) {
            LOG.error(e, "Failed to parse URL (%s)", url);
            return false;
        }
    }
    
    @Path("worker/{id}/convert-to-core")
    @POST
    @PssPermissionRequired(PssPermission.GRID_CONFIG_EDIT)
    public void convertWorkerToCore(@PathParam("id") long id, GridWorkerConvertToCoreAdto adto) {
        // A request with convert set to false is accepted and does nothing.
        if (!adto.convert) {
            return;
        }
        String configPath;
        try {
            // A null path means there is no redirect config to rewrite, so conversion is refused.
            // A missing redirect file is reported as a separate error.
            configPath = OsUtil.getConfigRedirectPath();
            if (configPath == null) {
                throw new PssWebApplicationException("errorGridWorkerConvertToCoreNoRedirect");
            }
        } catch (FileNotFoundException e) {
            LOG.error(e, "Could not find config redirect file");
            throw new PssWebApplicationException("errorGridWorkerConvertToCoreReadingRedirect");
        }
                
        GridWorkerController controller = getLogic().gridLogic().getWorker(id);
        if (controller != null) {
            try {
                // Conversion is done by the connected worker's controller, with the primary flag
                // from the request. I/O failures become a generic conversion error.
                controller.verifyAndApplyConversionToCore(configPath, adto.primary);
            } catch (IOException e) {
                throw new PssWebApplicationException("errorGridWorkerConvertToCoreIO");
            }
        } else {
            // A worker that is not connected cannot be converted. The database lookup only decides
            // between reporting it as offline and reporting a 404.
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                GridWorker worker = ctxt.db.gridWorker.find(id);
                if (worker != null) {
                    throw new PssWebApplicationException("errorGridWorkerConvertToCoreOffline");
                }
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
        }
    }
    
    /**
     * Returns false and writes a warning into the submitted DTO when the core's CSP would not
     * allow an address the worker is about to serve. The check runs only for enabled workers, and
     * only when the media or download role is newly on or its address changed. Media is checked
     * before download, and the first mismatch ends the check.
     */
    private boolean validateWorkerCsp(GridWorker worker, GridWorkerAdto adto) {
        if (adto.enabled) {
            boolean checkCsp = false;
            // Resubmitting an unchanged media address for a worker that already serves media skips
            // the check, even if the CSP has since changed.
            if (adto.media && (!worker.isMedia() || !StringUtil.areEqual(worker.getMediaAddress(), adto.mediaAddress))) {
                checkCsp = true;
            }
            if (adto.download && (!worker.isDownload() || !StringUtil.areEqual(worker.getDownloadAddress(), adto.downloadAddress))) {
                checkCsp = true;
            }    
            if (checkCsp) {
                String publicAddress = getLogic().getWebServerController().getBaseUri();
                String csp = getLogic().getSettings().getGridCoreSettings().csp;
                try {
                    // The CSP checked is the one already saved in the core settings, not one from
                    // this request.
                    CspEvaluator cspEvaluator = new CspEvaluator(csp, publicAddress);
                    if (adto.media && !cspEvaluator.matches(adto.mediaAddress)) {
                        adto.warning = new ErrorAdto(null, "errorGridWorkerConfigNoCspMatchMedia", null);
                        return false;
                    }
                    if (adto.download && !cspEvaluator.matches(adto.downloadAddress)) {
                        adto.warning = new ErrorAdto(null, "errorGridWorkerConfigNoCspMatchDownload", null);
                        return false;
                    }
                } catch (CspEvaluator.CspEvaluationException e) {
                    LOG.error("Grid core configuration CSP is invalid", e);
                    adto.warning = new ErrorAdto(null, "errorGridWorkerConfigCspInvalid", null);
                    return false;
                }
            }
        }
        return true;
    }
    
    @Path("worker/{id}")
    @DELETE
    @PssPermissionRequired(PssPermission.GRID_CONFIG_EDIT)
    public void forgetWorker(@PathParam("id") long id) {
        GridWorkerController worker = getLogic().gridLogic().getWorker(id);
        // A connected worker cannot be deleted and gets a 405. It must disconnect first.
        if (worker != null) {
            LOG.error("Cannot delete worker %s because it is currently connected to the grid", worker.getWorkerName());
            throw new WebApplicationException(Response.Status.METHOD_NOT_ALLOWED);
        }
        
        // A writable context is used here, unlike the read-only ones used for lookups, because
        // this path deletes.
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            GridWorker gw = ctxt.db.gridWorker.find(id);
            if (gw == null) {
                ctxt.commit();
                LOG.info("Worker with id %s does not exist in database", id);
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            // The audit event is logged before the delete, while the worker's name can still be
            // read from the loaded row.
            getLogic().log(AuditLog.event(getAuditSession(), AuditEntry.EventType.GRID_WORKER_FORGET, "Forgetting grid worker " + gw.getName()));
            ctxt.db.gridWorker.delete(gw);
            ctxt.commit();
        }
    }
    
    @Path("worker/{id}/status")
    @POST
    public void getWorkerStatus(@Suspended AsyncResponse async, @PathParam("id") long id) {
        GridWorkerController worker = getLogic().gridLogic().getWorker(id);
        if (worker == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        // Under JAX-RS defaults, a request still suspended after 10 seconds with no timeout
        // handler ends with 503 Service Unavailable.
        async.setTimeout(10, TimeUnit.SECONDS);
        
        GridWorkerStatusResultsAdto result = new GridWorkerStatusResultsAdto();
        // The list must exist before the tasks start, because the file-space callback adds to it.
        result.brokenFileSpaces = new ArrayList<>();
        String coreName = getLogic().gridLogic().getNodeName();
        String coreGridWebUri = getLogic().gridLogic().getCoreUrl();
        List<Consumer<Runnable>> tasks = new ArrayList<>();
        // Each task takes a done callback and must call it exactly once, from its response
        // handler, for the request to resume.
        tasks.add((Consumer<Runnable>) done -> {
            LOG.info("[%s] checking filespaces", worker.getWorkerName());
            worker.checkAllFileSpaces(response -> {
                for (FileSpaceAdto fs : response) {
                    result.brokenFileSpaces.add(error("gridFileSpaceBroken", fs.getFileSpaceDescription(), fs.statusDetail));
                }
                LOG.info("[%s] completed filespace check", worker.getWorkerName());
                done.run();
            });
        });
        if (getLogic().gridLogic().getCoreUrl() != null && (worker.isDownloadServer() || worker.isExportServer())) {
            tasks.add((Consumer<Runnable>) done -> {
                LOG.info("[%s] checking core web uri", worker.getWorkerName());
                worker.checkCoreGridWebUri(response -> {
                    // The core URI check compares the worker's answer to this core's node name. An
                    // empty answer counts as no contact, and any other name means the URI reaches
                    // a different node.
                    if (StringUtil.isEmpty(response)) {
                        result.coreWebUriResult = error("gridCoreCheckFailed", coreGridWebUri);
                    } else if (!StringUtil.areEqual(response, coreName)) {
                        result.coreWebUriResult = error("gridCoreWrongResponse", coreGridWebUri, response, worker.getWorkerName());
                    } else {
                        result.coreWebUriResult = success("gridStatusSuccess");
                    }
                    LOG.info("[%s] finished checking core web uri", worker.getWorkerName());
                    done.run();
                });
            });
        } else {
            LOG.info("[%s] core web uri not required", worker.getWorkerName());
            result.coreWebUriResult = unconfigured("gridStatusNotRequired");
        }
        if (!StringUtil.isEmpty(worker.getGridWebUri())) {
            tasks.add((Consumer<Runnable>) done -> {
                LOG.info("[%s] checking worker web uri", worker.getWorkerName());
                // The worker's download server URI is probed with "verify-upload", with a 3-second
                // timeout. The answer must equal the worker's own name.
                HttpUtil.getContentAsString(worker.getGridDownloadServerUri() + "verify-upload", 256, 3, TimeUnit.SECONDS, response -> {
                    if (StringUtil.isEmpty(response)) {
                        result.workerWebUriResult = error("gridWorkerCheckFailed", worker.getGridWebUri());
                    } else if (!StringUtil.areEqual(response, worker.getWorkerName())) {
                        result.workerWebUriResult = error("gridWorkerWrongResponse", worker.getGridWebUri(), response, worker.getWorkerName());
                    } else {
                        result.workerWebUriResult = success("gridStatusSuccess");
                    }
                    LOG.info("[%s] finished checking worker web uri", worker.getWorkerName());
                    done.run();
                });
            });
        } else {
            LOG.info("[%s] worker web uri missing", worker.getWorkerName());
            // A download server cannot work without a web URI, so a missing URI is an error for it
            // and only a warning for other workers.
            if (worker.isDownloadServer()) {
                result.workerWebUriResult = error("gridWorkerCheckFailed", worker.getGridWebUri());
            } else {
                result.workerWebUriResult = warning("gridWorkerNoWebUrl");
            }
        }

        // The counter is set to the full task count before any task starts. So even a task that
        // calls done synchronously cannot resume the request early. The file-space task is always
        // present, so the count is at least one and resume is always reached.
        AtomicInteger count = new AtomicInteger(tasks.size());
        tasks.forEach(task -> {
            task.accept(() -> {
                if (count.decrementAndGet() == 0) {
                    async.resume(result);
                }
            });
        });
    }
    
    @GET
    @Path("worker/{id}/logs")
    public Response getWorkerLogs(@PathParam("id") long id) {
        // Logs can be pulled only from a connected worker, whose controller supplies the grid web
        // URI.
        GridWorkerController worker = getLogic().gridLogic().getWorker(id);
        if (worker == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        InputStream input;
        try {
            // The archive is fetched with the grid auth header and a 30-second timeout. The stream
            // is handed to the download response rather than being read here.
            input = HttpUtil.getContentAsInputStream(worker.getGridWebUri() + "/api/support/logfile/grid", getLogic().gridLogic().getGridAuthHeader(), 30, TimeUnit.SECONDS);
        } catch (IOException e) {
            LOG.error(e, "Worker log download failed to initiate client");
            throw badRequest("Worker log download failed to initiate client");
        }
        
        // A new SimpleDateFormat is made per call because instances are not thread-safe. The name
        // is "grid_worker_", then the worker name, "_", and a yyyyMMdd_HHmmss timestamp. The same
        // name is used for the ".zip" file and in the audit record.
        String resourceName = "grid_worker_" + worker.getWorkerName() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        
        return createFileDownloadResponseWithAuditTemplateAndParams(input, resourceName + ".zip",
                AuditTemplateType.GRID_WORKER_LOGS_DOWNLOADED, worker.getWorkerName(), resourceName);
    }
    
    @GET
    @Path("core/{id}/logs")
    public Response getCoreLogs(@PathParam("id") long id) {
        GridCore core;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            core = ctxt.db.gridCore.find(id);
        }
        if (core == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        if (StringUtil.isEmpty(core.getWebAddress())) {
            throw badRequest("Cannot download logs for core without configured web address");
        }
        InputStream input;
        try {
            input = HttpUtil.getContentAsInputStream(core.getWebAddress() + "/api/support/logfile/grid", getLogic().gridLogic().getGridAuthHeader(), 30, TimeUnit.SECONDS);
        } catch (IOException e) {
            LOG.error(e, "Core log download failed to initiate client");
            throw badRequest("Core log download failed to initiate client");
        }
        
        String resourceName = "grid_core_" + core.getName() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        
        return createFileDownloadResponseWithAuditTemplateAndParams(input, resourceName + ".zip",
                AuditTemplateType.GRID_CORE_LOGS_DOWNLOADED, core.getName(), resourceName);
    }
    
    @GET
    @Path("status/cores")
    public List<GridCoreStatusAdto> getCores() {
        return getLogic().gridLogic().getCoreStatus(hasPermission(PssPermission.GRID_CONFIG_VIEW), hasPermission(PssPermission.GRID_CONFIG_EDIT));
    }
    
    @Path("core/{id}/config")
    @GET
    @PssPermissionRequired(PssPermission.GRID_CONFIG_VIEW)
    public GridCoreAdto getCoreConfig(@PathParam("id") long id) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            GridCore core = ctxt.db.gridCore.find(id);
            if (core == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            // Whether the core is online comes from gridLogic's live state, not from the database
            // row.
            boolean online = getLogic().gridLogic().isCoreOnline(core.getId());
            return new GridCoreAdto(core, online, !hasPermission(PssPermission.GRID_CONFIG_EDIT));
        }
    }
    
    @Path("core/{id}/config")
    @PUT
    @PssPermissionRequired(PssPermission.GRID_CONFIG_EDIT)
    public GridCoreAdto updateCoreConfig(@PathParam("id") long id, GridCoreAdto data) {
        validateCoreConfig(data);
        try {
            // The local properties update runs before the core is looked up, so it happens even if
            // this id turns out not to exist.
            getLogic().gridLogic().handleLocalCoreUpdate(data);
        } catch (IOException e) {
            LOG.error(e, "Failed to update core properties file");
            throw new PssWebApplicationException("errorGridCoreLocalUpdate");
        }
        GridStandbyCoreController controller = getLogic().gridLogic().getCoreController(id);
        GridCore core;
        if (controller != null) {
            core = controller.getCore();
        } else {
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                core = ctxt.db.gridCore.find(id);
            }
        }
        if (core == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        Gson gson = MetadataGsonBuilder.createAuditGson();
        // A JSON round trip with the audit Gson gives a detached copy that keeps the old values
        // while core is changed below. Only the fields that this Gson serialises are copied.
        GridCore coreClone = gson.fromJson(gson.toJson(core), GridCore.class);
        boolean updated = false;
        boolean wsAddressUpdated = false;
        if (!StringUtil.areEqual(core.getName(), data.name)) {
            core.setName(data.name);
            updated = true;
        }
        if (core.isPrimaryNode() != data.primary) {
            core.setPrimaryNode(data.primary);
            updated = true;
            if (controller != null) {
                // The live controller is told about the new primary state straight away, before
                // the row is saved.
                controller.propertiesUpdated(data.primary);
            }
        }
        if (!StringUtil.areEqual(core.getWsAddress(), data.wsAddress)) {
            if (getLogic().gridLogic().isCoreOnline(core.getId())) {
                GridCoreVerifyConnectResult connectResult = getLogic().gridLogic().canConnectToWsAddress(data.wsAddress, core.getId());
                // Any other result lets the change go through. Only a failed connection, or a
                // connection to a core with another id, stops the update.
                switch (connectResult) {
                    case FAILURE:
                        throw new PssWebApplicationException("errorGridCoreWsAddressCantConnect");
                    case CONNECTED_WRONG_ID:
                        throw new PssWebApplicationException("errorGridCoreWsAddressDifferentCore");
                    default:
                        // ignore
                        break;
                }
            }
            core.setWsAddress(data.wsAddress);
            updated = true;
            wsAddressUpdated = true;
        }
        if (!StringUtil.areEqual(core.getWebAddress(), data.webAddress)) {
            core.setWebAddress(data.webAddress);
            updated = true;
        }
        if (updated) {
            try {
                getLogic().auditLogic().auditDifference(coreClone, core, getAuditSession(), AuditEntry.EventType.GRID_CORE_CONFIG_CHANGE);
            } catch (Throwable t) {
                LOG.error(t, "Failed to audit changes to grid core.");
            }
        }
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            // The row is written even when updated is false.
            ctxt.db.gridCore.update(core);
            ctxt.commit();
        }
        if (wsAddressUpdated) {
            // This runs only after the commit, so workers get addresses that are already stored.
            getLogic().gridLogic().recalculateWsAddressesAndSendToWorkers();
        }
        return new GridCoreAdto(core, getLogic().gridLogic().isCoreOnline(id), !hasPermission(PssPermission.GRID_CONFIG_EDIT));
    }
    
    /**
     * A ws address is required and its scheme must be "ws", ignoring case. The web address is
     * optional and only checked for URI syntax.
     */
    private static void validateCoreConfig(GridCoreAdto adto) {
        String wsAddress = adto.wsAddress;
        if (StringUtil.isEmpty(wsAddress)) {
            throw new PssWebApplicationException("errorGridCoreWsAddressEmpty");
        }
        try {
            URI uri = new URI(wsAddress);
            // The exception thrown here is not a URISyntaxException, so the catch below lets it
            // pass through unchanged.
            if (!StringUtil.areEqualIgnoringCase("ws", uri.getScheme())) {
                throw new PssWebApplicationException("errorGridCoreWsAddressInvalidScheme");
            }
        } catch (URISyntaxException e) {
            throw new PssWebApplicationException("errorGridCoreWsAddressInvalidUri");
        }
        if (!StringUtil.isEmpty(adto.webAddress)) {
            try {
                new URI(adto.webAddress);
            } catch (URISyntaxException e) {
                throw new PssWebApplicationException("errorGridCoreWebAddressInvalidUri");
            }
        }
    }
    
    @Path("core/{id}")
    @DELETE
    @PssPermissionRequired(PssPermission.GRID_CONFIG_EDIT)
    public void forgetCore(@PathParam("id") long id) {
        GridStandbyCoreController core = getLogic().gridLogic().getCoreController(id);
        if (core != null) {
            LOG.error("Cannot delete core %s because it is currently connected to the grid", core.getName());
            // Unlike forgetWorker, a connected core is refused with a 400 rather than a 405.
            throw badRequest("Core is currently connected to the grid");
        }
        
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            GridCore gm = ctxt.db.gridCore.find(id);
            if (gm == null) {
                ctxt.commit();
                LOG.info("Core with id %s does not exist in database", id);
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            // The core is removed from every worker's core set before it is deleted, so no worker
            // still refers to it.
            for (GridWorker worker : ctxt.db.gridWorker.findAll()) {
                Set<GridCore> workerCores = worker.getCores();
                if (workerCores.remove(gm)) {
                    // setCores is called only when remove changed the set, which writes the change
                    // back whether getCores returned the live set or a copy.
                    worker.setCores(workerCores);
                }
            }
            getLogic().log(AuditLog.event(getAuditSession(), AuditEntry.EventType.GRID_CORE_FORGET, "Forgetting grid core " + gm.getName()));
            ctxt.db.gridCore.delete(gm);
            ctxt.commit();
        }
    }
}
