/*
 * Carries the streamed download body with the attachment file name offered for it.
 */
package com.albenex.pss.manager.logic.export;

import jakarta.ws.rs.core.StreamingOutput;

public record DownloadExportResult(StreamingOutput file, String attachmentName) {
}
