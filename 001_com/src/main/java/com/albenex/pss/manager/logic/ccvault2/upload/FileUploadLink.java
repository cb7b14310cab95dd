/*
 * One upload link target; the url key also accepts "uri", and method uses this package's own
 * HttpMethod enum, not Jetty's.
 */
package com.albenex.pss.manager.logic.ccvault2.upload;

import com.albenex.pss.manager.logic.ccvault.KeyValue;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FileUploadLink {
  public HttpMethod method;
  @SerializedName(
      value = "url",
      alternate = "uri"
  )
  public String url;
  public List<KeyValue> headers;
}
