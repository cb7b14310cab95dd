/*
 * Holds fixed audit message text, where {0} marks a value placeholder.
 */
package com.albenex.pss.manager.audit;

public class AuditTemplateTextConsts {
  public static final String FILE_DOWNLOADED_TEXT = "File downloaded: {0}";
}
