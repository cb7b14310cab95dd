/*
 * Wrapper whose only field is the file entry.
 */
package com.albenex.pss.manager.logic.ccvault2.upload;

public class FileUploadResponse {
  public FileUploadFile file;
}
