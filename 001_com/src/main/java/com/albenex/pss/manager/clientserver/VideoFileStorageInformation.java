/*
 * Immutable serializable value holding a file space path, a site name and a local flag, set once
 * by the constructor and read through getters.
 */
package com.albenex.pss.manager.clientserver;

import java.io.Serializable;

public class VideoFileStorageInformation implements Serializable {
    private static final long serialVersionUID = -2940849531211539292L;
    private final String fileSpacePath;
    private final String siteName;
    private final boolean local;

    public VideoFileStorageInformation(String fileSpacePath, String siteName, boolean local) {
        this.fileSpacePath = fileSpacePath;
        this.siteName = siteName;
        this.local = local;
    }

    public String getFileSpacePath() {
        return fileSpacePath;
    }

    public String getSiteName() {
        return siteName;
    }

    public boolean isLocal() {
        return local;
    }
}
