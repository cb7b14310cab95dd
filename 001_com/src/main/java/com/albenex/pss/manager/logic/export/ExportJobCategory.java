/*
 * Kinds of work that an export job runner reports through getCategory().
 */
package com.albenex.pss.manager.logic.export;

public enum ExportJobCategory {
  METADATA,
  UPLOAD,
  NORMAL,
  AUTO_EXPORT,
  AUTO_EXPORT_NO_SCHEDULER,
  EVIDENCE_UPLOAD
}
