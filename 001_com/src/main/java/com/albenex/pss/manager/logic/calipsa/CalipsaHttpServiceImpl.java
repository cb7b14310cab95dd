/*
 * Wraps a redaction service's REST endpoints for projects and exports as asynchronous calls. Each
 * id-based method builds a path under REDACTION_SERVICE_PREFIX, attaches the tenant and API-key
 * headers from headers(), and sends through CalipsaHttpClient. Its callback decodes the JSON body
 * with Gson into an adto, maps that to a model, and passes an AsyncResult to the caller's
 * ResultHandler. Transport failures are forwarded with their original cause, decoding failures are
 * mostly wrapped in exceptions, and errors thrown while issuing the request go to the same
 * handler. Two further methods take a full URI for an exported video: one learns its size from a
 * one-byte range request, the other streams the body into an OutputStream.
 */
package com.albenex.pss.manager.logic.calipsa;

import com.albenex.pss.manager.logic.calipsa.model.CalipsaProject;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaProjectAdto;
import com.albenex.pss.manager.logic.calipsa.model.CreateProjectResponseAdto;
import com.albenex.pss.manager.logic.calipsa.model.CreateProjectsRequestAdto;
import com.albenex.pss.manager.logic.calipsa.model.ExportUpdate;
import com.albenex.pss.manager.logic.ccvault.exception.ConfigurationUpdateException;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.manager.webserver.api.dto.calipsa.ExportUpdateAdto;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.StringUtil;

public class CalipsaHttpServiceImpl implements CalipsaHttpService {
    private static final Log LOG = Log.makeLog();
    /**
     * Base of every id-based request path; project and export calls append "/{projectId}" and
     * "/exports/{exportId}" to it, while the two video methods use a caller-supplied URI instead.
     */
    public static final String REDACTION_SERVICE_PREFIX = "/redaction/service/projects";
    private final CalipsaHttpClient client;
    private final Gson gson;
    /**
     * Fixed at construction; when true, each call logs its request, response or failure at info
     * level, and createProject also logs the serialized request body.
     */
    private final boolean DEBUG;
    /**
     * Sent with every request as X-Tenant-Id and X-Api-Key by headers().
     */
    private String tenantId;
    private String apiKey;

    private final Pattern contentRangePattern = Pattern.compile("bytes \\d+-\\d+/(\\d+)");

    /**
     * Idle timeout passed only for project creation; the other calls pass no timeout to the
     * client.
     */
    private static final int CREATE_PROJECT_MAX_IDLE_TIME_SECS = 180;

    /**
     * Same as the four-argument constructor with debug logging off.
     */
    public CalipsaHttpServiceImpl(CalipsaHttpClient client, String tenantId, String apiKey) {
        this(client, tenantId, apiKey, false);
    }

    /**
     * Gson comes from MetadataGsonBuilder's simple builder, so both request encoding and response
     * decoding follow that configuration.
     */
    public CalipsaHttpServiceImpl(CalipsaHttpClient client, String tenantId, String apiKey, boolean debug) {
        this.client = client;
        this.gson = MetadataGsonBuilder.createSimpleGson();
        this.tenantId = tenantId;
        this.apiKey = apiKey;
        this.DEBUG = debug;
    }

    /**
     * Builds a new mutable header set per call, so getExportVideoSize can add a Range header
     * without it leaking into other requests.
     */
    public HttpFields.Mutable headers() {
        HttpFields.Mutable headers = HttpFields.build();
        headers.add("X-Tenant-Id", tenantId);
        headers.add("X-Api-Key", apiKey);
        return headers;
    }

    /**
     * Posts the request as JSON and, on success, hands back only the projectID of the decoded
     * response.
     */
    @Override
    public void createProject(CreateProjectsRequestAdto project, ResultHandler<String> result) {
        try {
            if (DEBUG) {
                LOG.info("REQUEST(createProject)=" + gson.toJson(project));
            }
            client.clientRequest(HttpMethod.POST, REDACTION_SERVICE_PREFIX,
                gson.toJson(project),
                headers(),
                CREATE_PROJECT_MAX_IDLE_TIME_SECS,
                res -> {
                    if (res.failed()) {
                        if (DEBUG) {
                            LOG.info("FAILED(createProject name=%s): %s", project.projectName, res.cause());
                        }
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }

                    if (DEBUG) {
                        LOG.info("RESPONSE(createProject name=%s): %s", project.projectName, res.result());
                    }
                    try {
                        // An empty body decodes to null in Gson, so reading projectID then throws;
                        // that and any other non-syntax error is logged and passed on unwrapped,
                        // while syntax errors become a CalipsaException carrying only the message.
                        CreateProjectResponseAdto response = gson.fromJson(res.result().response, CreateProjectResponseAdto.class);
                        result.handle(AsyncResult.succeededResult(response.projectID));
                    } catch (JsonSyntaxException e) {
                        result.handle(AsyncResult.failedResult(new CalipsaException("Error decoding data : " + e.getMessage())));
                    } catch (Throwable e) {
                        LOG.error(e, "Failed to parse response from Calipsa for redaction project %s", project.videoID);
                        result.handle(AsyncResult.failedResult(e));
                    }
                });
        } catch (Throwable e) {
            // Catches anything thrown synchronously while serializing or sending, so the handler
            // is reached on both the synchronous and asynchronous error paths.
            result.handle(AsyncResult.failedResult(new CalipsaException("Error creating project", e)));
        }
    }

    /**
     * Fetches one project by id and converts the adto through CalipsaProject.from.
     */
    @Override
    public void getProject(String projectId, ResultHandler<CalipsaProject> result) {
        try {
            if (DEBUG) {
                LOG.info("REQUEST(getProject projectId=%s)", projectId);
            }
            client.clientRequest(HttpMethod.GET, REDACTION_SERVICE_PREFIX + "/" + projectId,
                headers(),
                res -> {
                    if (res.failed()) {
                        if (DEBUG) {
                            LOG.info("FAILED(getProject projectId=%s):%s", projectId, res.cause());
                        }
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }

                    if (DEBUG) {
                        LOG.info("RESPONSE(getProject projectId=%s):%s", projectId, res.result());
                    }
                    try {
                        CalipsaProjectAdto project = gson.fromJson(res.result().response, CalipsaProjectAdto.class);
                        result.handle(AsyncResult.succeededResult(CalipsaProject.from(project)));
                    } catch (JsonSyntaxException e) {
                        result.handle(AsyncResult.failedResult(new CalipsaException("Error decoding data : " + e.getMessage())));
                    } catch (Throwable e) {
                        result.handle(AsyncResult.failedResult(new CalipsaException("Error processing response", e)));
                    }
                });
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(new CalipsaException("Error getting project", e)));
        }
    }

    @Override
    public void getProjects(String projectGroupName, ResultHandler<List<CalipsaProject>> result) {
        try {
            String path = REDACTION_SERVICE_PREFIX;
            // Without a group name the full list is requested; otherwise the name is appended
            // unchanged, e.g. "nightly" gives /redaction/service/projects?projectGroup=nightly.
            if (!StringUtil.isEmpty(projectGroupName)) {
                path += "?projectGroup=" + projectGroupName;
            }
            if (DEBUG) {
                LOG.info("REQUEST(getProjects projectGroup=%s)", projectGroupName);
            }
            client.clientRequest(HttpMethod.GET, path,
                headers(),
                res -> {
                    if (res.failed()) {
                        if (DEBUG) {
                            LOG.info("FAILED(getProjects projectGroup=%s):%s", projectGroupName, res.cause());
                        }
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }

                    if (DEBUG) {
                        LOG.info("RESPONSE(getProjects projectGroup=%s):%s", projectGroupName, res.result());
                    }
                    try {
                        // The TypeToken keeps the generic element type so Gson builds
                        // CalipsaProjectAdto elements rather than maps.
                        Type type = new TypeToken<List<CalipsaProjectAdto>>() {}.getType();
                        List<CalipsaProjectAdto> adtos = gson.fromJson(res.result().response, type);
                        List<CalipsaProject> projects = new ArrayList<>();
                        // An empty JSON array yields an empty list; an empty body leaves adtos
                        // null, so forEach throws into the generic catch.
                        adtos.forEach(adto -> projects.add(CalipsaProject.from(adto)));
                        result.handle(AsyncResult.succeededResult(projects));
                    } catch (JsonSyntaxException e) {
                        result.handle(AsyncResult.failedResult(new CalipsaException("Error decoding data : " + e.getMessage())));
                    } catch (Throwable e) {
                        result.handle(AsyncResult.failedResult(new CalipsaException("Error processing response", e)));
                    }
                });
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(new CalipsaException("Error getting projects", e)));
        }
    }

    /**
     * Any response not marked failed counts as success with no value; the body is ignored.
     */
    @Override
    public void deleteProject(String projectId, ResultHandler<Void> result) {
        try {
            if (DEBUG) {
                LOG.info("REQUEST(deleteProject projectId=%s)", projectId);
            }
            client.clientRequest(HttpMethod.DELETE, REDACTION_SERVICE_PREFIX + "/" + projectId,
                headers(),
                res -> {
                    if (DEBUG) {
                        if (res.failed()) {
                            LOG.info("FAILED(deleteProject projectId=%s) %s", projectId, res.cause());
                        } else {
                            LOG.info("RESPONSE(deleteProject projectId=%s) %s", projectId, res.result());
                        }
                    }
                    result.handle(res.failed() ? AsyncResult.failedResult(res.cause()) : AsyncResult.succeededResult());
                });
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(new CalipsaException("Error deleting project " + projectId, e)));
        }
    }

    /**
     * Fetches one export of a project and converts it with ExportUpdate.from, with the same
     * decoding and error wrapping as getProject.
     */
    @Override
    public void getExport(String projectId, String exportId, ResultHandler<ExportUpdate> result) {
        try {
            if (DEBUG) {
                LOG.info("REQUEST(getExport projectId=%s, exportId=%s)", projectId, exportId);
            }
            client.clientRequest(HttpMethod.GET, REDACTION_SERVICE_PREFIX + "/" + projectId + "/exports/" + exportId,
                headers(),
                res -> {
                    if (res.failed()) {
                        if (DEBUG) {
                            LOG.info("FAILED(getExport projectId=%s, exportId=%s) %s", projectId, exportId, res.cause());
                        }
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }

                    if (DEBUG) {
                        LOG.info("RESPONSE(getExport projectId=%s, exportId=%s) %s", projectId, exportId, res.result());
                    }

                    try {
                        ExportUpdateAdto export = gson.fromJson(res.result().response, ExportUpdateAdto.class);
                        result.handle(AsyncResult.succeededResult(ExportUpdate.from(export)));

                    } catch (JsonSyntaxException e) {
                        result.handle(AsyncResult.failedResult(new CalipsaException("Error decoding data : " + e.getMessage())));
                    } catch (Throwable e) {
                        result.handle(AsyncResult.failedResult(new CalipsaException("Error processing data", e)));
                    }
                });
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(new CalipsaException("Error getting export", e)));
        }
    }

    /**
     * Same flow as getProjects but for a project's exports; its errors are wrapped in
     * ConfigurationUpdateException rather than CalipsaException.
     */
    @Override
    public void getExports(String projectId, ResultHandler<List<ExportUpdate>> result) {
        try {
            if (DEBUG) {
                LOG.info("REQUEST(getExports projectId= %s)", projectId);
            }
            client.clientRequest(HttpMethod.GET, REDACTION_SERVICE_PREFIX + "/" + projectId + "/exports",
                headers(),
                res -> {
                    if (res.failed()) {
                        if (DEBUG) {
                            LOG.info("FAILED(getExports projectId= %s): %s", projectId, res.cause());
                        }
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }

                    if (DEBUG) {
                        LOG.info("RESPONSE(getExports projectId= %s): %s", projectId, res.result());
                    }

                    try {
                        Type type = new TypeToken<List<ExportUpdateAdto>>() {}.getType();
                        List<ExportUpdateAdto> adtos = gson.fromJson(res.result().response, type);
                        List<ExportUpdate> exports = new ArrayList<>();
                        adtos.forEach(adto -> exports.add(ExportUpdate.from(adto)));
                        result.handle(AsyncResult.succeededResult(exports));
                    } catch (JsonSyntaxException e) {
                        result.handle(AsyncResult.failedResult(new ConfigurationUpdateException("Error decoding data : " + e.getMessage())));
                    } catch (Throwable e) {
                        result.handle(AsyncResult.failedResult(new ConfigurationUpdateException("Error processing response", e)));
                    }
                });
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(new ConfigurationUpdateException("Error getting exports", e)));
        }
    }

    /**
     * Unlike deleteProject, nothing is logged here even when DEBUG is on.
     */
    @Override
    public void deleteExport(String projectId, String exportId, ResultHandler<Void> result) {
        try {
            if (DEBUG) {
                LOG.info("REQUEST(deleteExport projectId=%s, exportId=%s)", projectId, exportId);
            }
            client.clientRequest(HttpMethod.DELETE, REDACTION_SERVICE_PREFIX + "/" + projectId + "/exports/" + exportId,
                headers(),
                res -> {
                    result.handle(res.failed() ? AsyncResult.failedResult(res.cause()) : AsyncResult.succeededResult());
                });
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(new ConfigurationUpdateException("Error deleting export", e)));
        }
    }

    /**
     * Requests only the first byte (Range bytes=0-0) so the total size is learned without
     * downloading the video.
     */
    @Override
    public void getExportVideoSize(URI uri, ResultHandler<Long> result) {
        try {
            client.clientRequest(HttpMethod.GET, uri,
                headers().add(HttpHeader.RANGE, "bytes=0-0"),
                res -> {
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }

                    try {
                        long size = -1;

                        // 206 means the range was honored and the total comes from Content-Range;
                        // 200 means the whole body was sent, so Content-Length is the size.
                        if (res.result().statusCode == 206) {
                            String range = res.result().fields.get(HttpHeader.CONTENT_RANGE);
                            Matcher matcher = contentRangePattern.matcher(range);
                            if (matcher.find()) {
                                size = Long.parseLong(matcher.group(1));
                            }
                        } else if (res.result().statusCode == 200) {
                            // Jetty returns -1 when the header is absent, which then falls into
                            // the unknown-length branch.
                            size = res.result().fields.getLongField(HttpHeader.CONTENT_LENGTH);
                        }

                        // size stays -1 for any other status or when no length was found; a size
                        // of 0 still counts as success.
                        if (size >= 0) {
                            result.handle(AsyncResult.succeededResult(size));
                        } else {
                            result.handle(AsyncResult.failedResult(new CalipsaException("Unknown content length")));
                        }
                    } catch (Throwable e) {
                        result.handle(AsyncResult.failedResult(new CalipsaException("Error processing response", e)));
                    }
                });
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(new ConfigurationUpdateException("Error getting video size", e)));
        }
    }

    /**
     * The client writes the response body into out; the handler gets null on success, and this
     * method does not close out.
     */
    @Override
    public void downloadExportVideo(URI uri, OutputStream out, ResultHandler<Void> result) {
        client.clientRequest(HttpMethod.GET, uri, out, headers(),
            res -> {
                if (res.failed()) {
                    result.handle(AsyncResult.failedResult(res.cause()));
                    return;
                }

                try {
                    // Nothing to decode here; success only means the client reported no failure.
                    result.handle(AsyncResult.succeededResult(null));
                } catch (Throwable e) {
                    result.handle(AsyncResult.failedResult(e));
                }
            });
    }
}
