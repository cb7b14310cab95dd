/*
 * Completion checksum for a single item: which item it is and its checksum value.
 * ItemsDoneRequestAdto collects these.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;
import com.albenex.pss.manager.model.evidence.ChecksumValueAdto;

public class ItemDoneRequestAdto implements UploadCompletionChecksum {
    public ItemAdto item;
    public ChecksumValueAdto checksum;
}
