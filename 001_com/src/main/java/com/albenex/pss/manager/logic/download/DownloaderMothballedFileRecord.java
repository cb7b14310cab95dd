/*
 * Snapshot of a paused download's database record and locked store node, kept so they can be
 * released later.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreNode;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.IoUtil;

public class DownloaderMothballedFileRecord {
    Logic logic;
    DeviceFile deviceFile;
    ExclusiveFileStoreNode downloadNode;

    public DownloaderMothballedFileRecord(Logic logic, DeviceFile deviceFile, ExclusiveFileStoreNode downloadNode) {
        this.logic = logic;
        this.deviceFile = deviceFile;
        this.downloadNode = downloadNode;
    }

    /**
     * Deletes any stored content before closing the node. It keeps the device-file record returned
     * after unreserving its space.
     */
    public void release() {
        if (downloadNode != null) {
            downloadNode.deleteNow();
        }
        deviceFile = logic.unreserveDeviceFileSpace(deviceFile);
        IoUtil.close(downloadNode);
    }
}
