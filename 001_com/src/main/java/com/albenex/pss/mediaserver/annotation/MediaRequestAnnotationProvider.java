/*
 * Contract for a provider that decides, per media request, whether audio and video may pass
 * through unchanged, and fills a MediaFrameAnnotations per frame with crop and redaction
 * arguments. The implementations shown read state set by setupAudio and setupVideo when building
 * frame results.
 */
package com.albenex.pss.mediaserver.annotation;

import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;
import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;

import java.awt.Dimension;
import java.util.function.Consumer;

public interface MediaRequestAnnotationProvider
{
    VideoCropAndTransform getCropAndTransform( SimpleTransformMatrix inputTransform );

    boolean canVideoPassthrough( boolean canBrowserCompatible );

    boolean canAudioPassthrough();

    boolean requiresBurninText();

    void setupAudio( AudioStreamChannelMode channelMode );

    void setupVideo( VideoCropAndTransform cropAndTransform, Dimension aspRatio );

    /**
     * Both implementations shown fill the result first and then call onDone with null before
     * returning, so the result object carries all output.
     */
    void getRedactionStringAsync( MediaFrameAnnotations result,  double frameDisplayTime,
                                  BurninMetadata burninMetadata, boolean isVideo,
                                  Consumer<String> onDone );
}
