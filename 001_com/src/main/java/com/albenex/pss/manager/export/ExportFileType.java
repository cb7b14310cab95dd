package com.albenex.pss.manager.export;

/**
 * Represents types of export artefact.
 */
public enum ExportFileType {
  MEDIA,
  TEXT
}
