package com.albenex.pss.manager.export;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

/**
 * Sanitises filenames for the export subsystem.
 */
public class ExportFilenameSanitiser {

  private static final Log LOG = Log.makeLog();

  /**
   * Replaces whitespace and the characters <tt>; | &lt; &gt; , = % ?</tt>
   * in a file path with spaces, then trims the result.
   *
   * @param filePath  The file path to sanitise.  May be <tt>null</tt>.
   * @return  A sanitised filePath.
   */
  public static String sanitiseFilePath(String filePath) {

    // A null path is returned as null and is not logged.
    if (filePath == null) {
      return null;
    }

    String updatedFilePath = filePath
            .replaceAll("[\\s;|<>,=%?]", " ")
            .trim();

    // Only changed paths are logged, with both the old and new value.
    if (!StringUtil.areEqual(filePath, updatedFilePath)) {
      LOG.info(String.format("Sanitised path: '%s' -> '%s'", filePath, updatedFilePath));
    }

    return updatedFilePath;
  }
}
