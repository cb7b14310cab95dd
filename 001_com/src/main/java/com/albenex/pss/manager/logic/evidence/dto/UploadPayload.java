/*
 * Upload request that adds a FileData field to UploadWithMetadata and is also a CCVaultRequest.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import com.albenex.pss.manager.logic.ccvault.CCVaultRequest;
import com.albenex.pss.manager.logic.ccvault.UploadWithMetadata;
import com.albenex.pss.manager.logic.ccvault2.request.FileData;

public class UploadPayload extends UploadWithMetadata implements CCVaultRequest {
    public FileData file;
}
