/*
 * Patch body setting the text values of one tag category.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import java.util.ArrayList;
import java.util.List;

public class TextualTagPatchAdto {
    public String tagCategoryId;
    public List<String> textValues;

    /**
     * Copies the list, so later changes to the caller's list leave the patch unchanged; a null
     * list throws NullPointerException.
     */
    public static TextualTagPatchAdto from(final String tagCategoryId, final List<String> textValues) {
        final TextualTagPatchAdto patchTag = new TextualTagPatchAdto();
        patchTag.tagCategoryId = tagCategoryId;
        patchTag.textValues = new ArrayList<>(textValues);
        return patchTag;
    }
}
