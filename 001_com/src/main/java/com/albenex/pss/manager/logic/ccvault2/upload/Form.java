/*
 * Form-style upload details: a form URL and its list of key-value fields.
 */
package com.albenex.pss.manager.logic.ccvault2.upload;

import com.albenex.pss.manager.logic.ccvault.KeyValue;

import java.util.List;

public class Form {
  public String formUrl;
  public List<KeyValue> fields;
}
