/*
 * Upload response that wraps the identifier of the created file.
 */
package com.albenex.pss.manager.model.evidence;

public class EventUploadResponseAdto {
    public FileResponseAdto file;
}
