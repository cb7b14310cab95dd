package com.albenex.pss.manager.logic.evidence.dto;

/**
 * The ways an asset's content is held, such as link, vault, event or file layouts.
 */
public enum AssetStorageType {
    link,
    vault,
    multiFile,
    singleFile,
    event,
    largeMultiFile,
    directory
}
