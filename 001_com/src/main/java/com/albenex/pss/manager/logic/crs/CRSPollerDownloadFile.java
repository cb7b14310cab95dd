/*
 * Handle on one CRS call: its metadata, its owning client, and an asynchronous download and flag
 * update.
 */
package com.albenex.pss.manager.logic.crs;

import com.albenex.pss.manager.logic.crs.model.Call;

import java.nio.file.Path;
import java.util.concurrent.Future;

public interface CRSPollerDownloadFile {

    Call getCall();
    Future<Boolean> download(Path storageLocation);
    Future<Boolean> markAsImported(int flagValue);
    CRSClient getCrsClient();
}
