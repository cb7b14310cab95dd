/*
 * Mutable record of one asset's upload status: whether the asset is required, whether it is done,
 * and its digest.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.webserver.api.dto.DigestAdto;

public class PushUploadAssetStatus {
    public AssetFile asset;
    public boolean required;
    public boolean done;
    public DigestAdto digest;
}
