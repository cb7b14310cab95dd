/*
 * Holds the upload item, its path and chunks, of a single-file response.
 */
package com.albenex.pss.manager.model.evidence;

public class SingleFileUploadResponseDataAdto {
    public FileItemResponseAdto item;
}
