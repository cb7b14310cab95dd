/*
 * Holds a list of AssetIdAdto entries in the field assets.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import java.util.List;

public class PriorityAssetIdsAdto {
    public List<AssetIdAdto> assets;
}
