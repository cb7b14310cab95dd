/*
 * A file entry: an id plus simple, multipart and form upload details, any of which may be absent.
 */
package com.albenex.pss.manager.logic.ccvault2.upload;

public class FileUploadFile {
  public String id;
  public Simple simple;
  public Multipart multipart;
  public Form form;
}
