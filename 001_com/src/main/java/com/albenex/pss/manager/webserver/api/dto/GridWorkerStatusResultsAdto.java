/*
 * Groups status check results for broken file spaces and for the worker and core web URIs.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public class GridWorkerStatusResultsAdto {

    public List<GridWorkerStatusResultAdto> brokenFileSpaces;
    public GridWorkerStatusResultAdto workerWebUriResult;
    public GridWorkerStatusResultAdto coreWebUriResult;
}
