/*
 * Empty marker interface that declares no methods; implementers share only this type.
 */
package com.albenex.pss.manager.logic.ccvault.upload;

public interface UploadCompletionChecksum {
}
