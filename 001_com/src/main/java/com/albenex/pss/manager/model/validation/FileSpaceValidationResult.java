package com.albenex.pss.manager.model.validation;

import com.albenex.pss.manager.model.filesystem.FileSpaceStatus;

import java.io.Serializable;

/**
 * A container for holding the results of space validation in file spaces.
 */
public class FileSpaceValidationResult implements Serializable {
    /**
     * The class is Serializable, so this id must stay fixed while the field layout is unchanged,
     * or older serialized results will fail to load.
     */
    private static final long serialVersionUID = -6228338595619939643L;

    private ValidationResult validationResult;

    private FileSpaceStatus fileSpaceStatus;

    /**
     * Stored as given; the constructor does no range check, so zero or negative values pass
     * through unchanged.
     */
    private int clusterSize;

    /**
     * Construct the result of file space validation.
     *
     * @param validationResult The validation outcome
     * @param fileSpaceStatus The file space status
     * @param clusterSize The cluster size for the file system on which the file space is located
     */
    public FileSpaceValidationResult(ValidationResult validationResult, FileSpaceStatus fileSpaceStatus, int clusterSize) {
        this.validationResult = validationResult;
        this.fileSpaceStatus = fileSpaceStatus;
        this.clusterSize = clusterSize;
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }

    public FileSpaceStatus getFileSpaceStatus() {
        return fileSpaceStatus;
    }

    public int getClusterSize() {
        return clusterSize;
    }
}
