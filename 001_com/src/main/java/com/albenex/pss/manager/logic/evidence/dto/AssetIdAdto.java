/*
 * Wraps a single asset id.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class AssetIdAdto {
    public String id;
}
