/*
 * Names a tag category and the value ids to patch on it.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import java.util.ArrayList;
import java.util.List;

public class EnumeratedTagPatchAdto {
    public String tagCategoryId;
    public List<String> tagValueIds;

    /**
     * Copies the given list, so later changes by the caller don't reach the patch. A null list
     * throws NullPointerException.
     */
    public static EnumeratedTagPatchAdto from(String tagId, List<String> tagValues) {
        EnumeratedTagPatchAdto adto = new EnumeratedTagPatchAdto();
        adto.tagCategoryId = tagId;
        adto.tagValueIds = new ArrayList<>(tagValues);
        return adto;
    }
}
