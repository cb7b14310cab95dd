/*
 * Extends FileSpaceObject with device ownership and with deletion and download bookkeeping, and
 * builds a file's storage path from its device. getPath uses getFolder when an implementation
 * overrides it, or getBasePath otherwise, then appends '/' and the name.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.filestore.FileStorageLogic;

import jakarta.persistence.Transient;

import java.util.Date;

public interface DeviceFile extends FileSpaceObject {

    @Override
    Long getId();

    Long getVersion();

    Device getDevice();

    String getName();

    String getIntermediateDirName();

    Date getDeletionTimeStamp();

    void setDeletionTimeStamp(Date deletionTimeStamp);

    void setDownloadTimeStamp(Date downloadTimeStamp);

    DeviceFileDeletionInfo getDeletionInfo();

    @Transient
    default String getBasePath() {
        Device d = getDevice();
        StringBuilder sb = new StringBuilder();
        sb.append(FileStorageLogic.getDeviceDirName(d));
        // Source devices get an extra intermediate directory level
        if (getDevice().isSource() ) {
            sb.append('/');
            sb.append(getIntermediateDirName());
        }
        return sb.toString();
    }

    @Override
    @Transient
    default String getPath() {
        StringBuilder sb = new StringBuilder();
        // A non-null folder replaces the whole base path, device directory included. For example,
        // for a source device whose directory is "D", a DeviceAuxFile named "a" gets the path
        // "D/bg/a", while a non-source device gives "D/a".
        String folder = getFolder();
        if (folder == null) {
            sb.append(getBasePath());
        }
        else {
            sb.append(folder);
        }
        sb.append('/');
        sb.append(getName());
        return sb.toString();
    }

    default String getFolder(){
        return null;
    }

    boolean hasCompletedDownload();

    void setFileSpaceObjectComplete();
}
