/*
 * Request type that adds a FileData field to UploadWithMetadata and is marked as a CCVaultRequest.
 */
package com.albenex.pss.manager.logic.ccvault2.request;

import com.albenex.pss.manager.logic.ccvault.CCVaultRequest;
import com.albenex.pss.manager.logic.ccvault.UploadWithMetadata;

public class UploadFilePayload extends UploadWithMetadata implements CCVaultRequest {

    public FileData file;

}
