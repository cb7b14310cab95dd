/*
 * Request manager whose base URI is fixed to the download path /api-upload/agent-async/.
 */
package com.albenex.pss.manager.logic.grid;

public class GridDownloadRequestManager extends GridRequestManager {
    public static final String DEFAULT_BASE_DOWNLOAD_URI = "/api-upload/agent-async/";

    public GridDownloadRequestManager() {
        super(DEFAULT_BASE_DOWNLOAD_URI);
    }
}
