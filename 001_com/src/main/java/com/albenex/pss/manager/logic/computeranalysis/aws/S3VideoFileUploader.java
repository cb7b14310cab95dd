/*
 * Runnable base for S3 video uploads, exposing the SDK Upload handle.
 */
package com.albenex.pss.manager.logic.computeranalysis.aws;

import software.amazon.awssdk.transfer.s3.model.Upload;

public abstract class S3VideoFileUploader implements Runnable {
  public Upload upload;
}
