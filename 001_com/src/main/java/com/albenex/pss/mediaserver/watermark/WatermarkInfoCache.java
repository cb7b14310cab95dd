/*
 * Keeps one watermark info entry per session-and-resource pair. The map is static, so every cache
 * instance sees and changes the same entries.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.manager.webserver.api.MediaSessionId;
import com.albenex.pss.mediaserver.MediaResourceDto;

import java.util.HashMap;

/**
 * Caches watermark information per media session and resource name.
 */
public class WatermarkInfoCache {

    /**
     * Record equality and hashing use both components, so lookups rely on MediaSessionId's own
     * equals and hashCode.
     */
    private record SessionResource(
            MediaSessionId sessionId,
            String resourceName
    ) {
    }

    private static final HashMap<SessionResource, MediaResourceDto.WatermarkInfo> map = new HashMap<>();

    public void createOrReplace(MediaSessionId sessionId, String resource, MediaResourceDto.WatermarkInfo watermarkInfo) {
        SessionResource key = new SessionResource(sessionId, resource);
        map.put(key, watermarkInfo);
    }

    public MediaResourceDto.WatermarkInfo find(MediaSessionId sessionId, String resource) {
        SessionResource key = new SessionResource(sessionId, resource);
        return map.get(key);
    }

    /**
     * Does not store or update the cache if the supplied information equals
     * the information last seen for this session + resource combination
     */
    public MediaResourceDto.WatermarkInfo findOrCreate(MediaSessionId sessionId, String resource, MediaResourceDto.WatermarkInfo watermarkInfo) {
        SessionResource key = new SessionResource(sessionId, resource);
        MediaResourceDto.WatermarkInfo existingWatermarkInfo = map.get(key);
        // When the two are equal, the earlier stored instance is returned and the map is left as
        // it is. Otherwise the supplied value, even null, replaces the entry and is returned.
        if (existingWatermarkInfo != null && existingWatermarkInfo.equals(watermarkInfo)) {
            return existingWatermarkInfo;
        } else {
            map.put(key, watermarkInfo);
            return watermarkInfo;
        }
    }

}
