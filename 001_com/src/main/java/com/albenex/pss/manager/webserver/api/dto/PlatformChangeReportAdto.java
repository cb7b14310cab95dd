/*
 * Status report for a platform change job. A new report starts as SUBMITTED with no message and no
 * files. forFail builds a failed report, and the copy constructor duplicates every field. The
 * output paths and download file name are transient, so Java serialization leaves them out.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.nio.file.Path;

public class PlatformChangeReportAdto {
    public enum PlatformChangeState {
        SUBMITTED,
        RUNNING,
        COMPLETE,
        FAIL
    }

    public PlatformChangeState status = PlatformChangeState.SUBMITTED;
    public String resultMessage = null;
    public boolean hasFiles = false;
    /**
     * Transient: excluded from Java serialization along with outputZip and downloadFileName.
     */
    public transient Path outputDirectory = null;
    public transient Path outputZip = null;
    public transient String downloadFileName = null;

    public PlatformChangeReportAdto() {}

    /**
     * Shallow copy: the Path and String references are shared with src, including the transient
     * fields.
     */
    public PlatformChangeReportAdto(PlatformChangeReportAdto src) {
        status = src.status;
        resultMessage = src.resultMessage;
        hasFiles = src.hasFiles;
        outputDirectory = src.outputDirectory;
        outputZip = src.outputZip;
        downloadFileName = src.downloadFileName;
    }

    /**
     * Only status and resultMessage are set; hasFiles stays false and every path stays null.
     */
    public static PlatformChangeReportAdto forFail(String errorMessage) {
        PlatformChangeReportAdto rep = new PlatformChangeReportAdto();
        rep.status = PlatformChangeState.FAIL;
        rep.resultMessage = errorMessage;
        return rep;
    }

    /**
     * True only for COMPLETE; FAIL, RUNNING and SUBMITTED all return false.
     */
    public boolean isComplete() {
        return status == PlatformChangeState.COMPLETE;
    }
}
