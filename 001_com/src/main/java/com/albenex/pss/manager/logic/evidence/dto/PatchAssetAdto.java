/*
 * Asset patch with separate add and remove lists for case numbers, enumerated tags and textual
 * tags.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class PatchAssetAdto {
    public PatchCollectionAdto<String> caseNumbers;
    public PatchCollectionAdto<EnumeratedTagPatchAdto> enumeratedTags;
    public PatchCollectionAdto<TextualTagPatchAdto> textualTags;
}
