/*
 * Single-file upload response: its id and the upload item details.
 */
package com.albenex.pss.manager.model.evidence;

public class SingleFileUploadResponseAdto {
    public String id;
    public SingleFileUploadResponseDataAdto singleFile;
}
