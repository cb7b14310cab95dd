package com.albenex.pss.manager.webserver.api.dto;

/**
 * Where the computer analysis service reads or writes: a bucket and a path within it.
 */
public class ComputerAnalysisConnectionParamsAdto {
    public String bucketName;
    public String path;

    public ComputerAnalysisConnectionParamsAdto() {
    }

    public ComputerAnalysisConnectionParamsAdto(String bucketName, String path) {
        this.bucketName = bucketName;
        this.path = path;
    }
}
