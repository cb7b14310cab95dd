/*
 * Closeable media handle that gives thumbnails and play resources and creates and deletes
 * annotations.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.PlayableClip;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.ThumbnailAdto;

public interface MediaGroupBatch extends AutoCloseable
{
    /**
     * Redeclared without a throws clause, so try-with-resources on a batch needs no catch for
     * Exception.
     */
    @Override
    public void close();
    
    ThumbnailAdto getThumbnail(VideoFileClipBuffer activeRecording, ThumbnailMode thumbnailMode, double relativePositionInFile, Double absoluteOffsetInSec);
    
    PlayRecordingAdto getPlayResource(PlayableClip playableClip);
    
    long createAnnotation(String webServer);
    
    void deleteAnnotation(long id);
}
