package com.albenex.pss.mediaserver.burnin;

import com.albenex.pss.mediaserver.video.VideoSourceMetadata;

/**
 * Creates a burn-in generator for one video source from its metadata.
 */
public interface MediaRequestBurninProvider
{
    MediaRequestBurninGenerator createGenerator( VideoSourceMetadata info );
}
