package com.albenex.pss.manager.webserver.api.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * Where the computer analysis service reads or writes: a bucket and a path within it.
 */
public class ComputerAnalysisConnectionParamsAdto implements Serializable {
    private static final long serialVersionUID = 1L;

    public String bucketName;
    public String path;

    public ComputerAnalysisConnectionParamsAdto() {
    }

    public ComputerAnalysisConnectionParamsAdto(String bucketName, String path) {
        this.bucketName = bucketName;
        this.path = path;
    }

    /**
     * By value, as ComputerAnalysisSettings compares its parameters.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ComputerAnalysisConnectionParamsAdto other
            && Objects.equals(bucketName, other.bucketName) && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bucketName, path);
    }
}
