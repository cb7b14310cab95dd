/*
 * Response wrapper whose file field holds the single-file upload response.
 */
package com.albenex.pss.manager.model.evidence;

public class UploadResponseWrapperAdto {
    public SingleFileUploadResponseAdto file;
}
