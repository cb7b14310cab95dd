/*
 * Request methods named in upload links; Gson matches them by constant name, so only upper-case
 * values map.
 */
package com.albenex.pss.manager.logic.ccvault2.upload;

public enum HttpMethod {
  PUT, POST, PATCH, GET, DELETE;
}
