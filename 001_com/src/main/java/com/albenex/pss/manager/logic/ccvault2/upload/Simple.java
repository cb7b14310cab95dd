/*
 * Single-link upload details that wrap one FileUploadLink.
 */
package com.albenex.pss.manager.logic.ccvault2.upload;

public class Simple {
  public FileUploadLink fileUploadLink;
}
