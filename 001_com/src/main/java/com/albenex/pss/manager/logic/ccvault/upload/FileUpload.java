/*
 * Upload plan: the files with their chunks, tag resources and a completion URL.
 */
package com.albenex.pss.manager.logic.ccvault.upload;

import java.util.List;

public class FileUpload {
    
    public List<UploadFile> files;

    public Resources resources;
	
	public String completionUrl;
}
