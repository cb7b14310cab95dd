/*
 * A batch of per-item completion checksums. addItem creates the list on its first call and appends
 * in call order, so an empty batch leaves the list null.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;

import java.util.ArrayList;
import java.util.List;

public class ItemsDoneRequestAdto implements UploadCompletionChecksum {
    public List<ItemDoneRequestAdto> items;

    public void addItem(ItemDoneRequestAdto item) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(item);
    }
}
