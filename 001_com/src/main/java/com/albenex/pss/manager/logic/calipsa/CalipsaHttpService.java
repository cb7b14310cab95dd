/*
 * Declares the project and export operations, each giving its outcome through a ResultHandler
 * instead of a return value, matching the asynchronous style of the HTTP client. X_TENANT_ID and
 * X_API_KEY are header names. downloadExportVideo writes the video into a caller-supplied stream,
 * so its handler reports only completion or failure, while getExportVideoSize reports the size as
 * a Long.
 */
package com.albenex.pss.manager.logic.calipsa;

import com.albenex.pss.manager.logic.calipsa.model.CalipsaProject;
import com.albenex.pss.manager.logic.calipsa.model.CreateProjectsRequestAdto;
import com.albenex.pss.manager.logic.calipsa.model.ExportUpdate;
import com.albenex.pss.manager.util.ResultHandler;

import java.io.OutputStream;
import java.net.URI;
import java.util.List;

public interface CalipsaHttpService {
    String X_TENANT_ID = "X-Tenant-Id";
    String X_API_KEY = "X-Api-Key";

    //  Projects
    void createProject(CreateProjectsRequestAdto createProjectsRequestAdto, ResultHandler<String> result);
    void getProject(String projectId, ResultHandler<CalipsaProject> result);
    void getProjects(String tenantId, ResultHandler<List<CalipsaProject>> result);
    void deleteProject(String projectId, ResultHandler<Void> result);

    //  Exports
    void getExport(String projectId, String exportId, ResultHandler<ExportUpdate> result);
    void getExports(String projectId, ResultHandler<List<ExportUpdate>> result);
    void deleteExport(String projectId, String id, ResultHandler<Void> result);
    void getExportVideoSize(URI urlForDownload, ResultHandler<Long> fromLong);
    void downloadExportVideo(URI urlForDownload, OutputStream outputStream, ResultHandler<Void> result);
}
