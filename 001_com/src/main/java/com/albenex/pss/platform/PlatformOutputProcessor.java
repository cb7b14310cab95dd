/*
 * Callback through which change processing reports status and hands over output files.
 */
package com.albenex.pss.platform;

import java.nio.file.Path;

public interface PlatformOutputProcessor {
    void reportStatus(PlatformChangeStatus status);
    void processOutputFile(Path inputFile);
}
