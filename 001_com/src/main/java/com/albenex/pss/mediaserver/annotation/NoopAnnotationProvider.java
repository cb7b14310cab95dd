/*
 * Provider for requests without annotations. It allows audio and video passthrough, needs no
 * burn-in text and ignores video setup. Per frame it only copies the channel-mode default command
 * into audio results. Its crop and transform are either the identity constant or the caller's own
 * transform when enabled at construction.
 */
package com.albenex.pss.mediaserver.annotation;

import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;

import java.awt.Dimension;
import java.util.function.Consumer;

public class NoopAnnotationProvider extends BaseAnnotationProvider
{
    private boolean useDefaultTransform;

    /**
     * Shared identity transform with no crop; PssAnnotationProvider also falls back to it when it
     * has no annotation iterator.
     */
    public static final VideoCropAndTransform NONE =
            new VideoCropAndTransform( SimpleTransformMatrix.IDENT, null );

    public NoopAnnotationProvider( boolean usedDefaultTransform )
    {
        this.useDefaultTransform = usedDefaultTransform;
    }

    @Override
    public boolean canAudioPassthrough()
    {
        return true;
    }

    @Override
    public boolean canVideoPassthrough( boolean canBrowserCompatible )
    {
        return true;
    }

    @Override
    public boolean requiresBurninText()
    {
        return false;
    }

    @Override
    public void setupVideo( VideoCropAndTransform cropAndTransform, Dimension aspRatio )
    { }

    @Override
    public void getRedactionStringAsync( MediaFrameAnnotations result, double frameDisplayTime,
                                         BurninMetadata burninMetadata, boolean isVideo,
                                         Consumer<String> onDone )
    {
        // Video results are left untouched; audio results get the default command, which is null
        // unless setupAudio saw an attenuated mode.
        if ( ! isVideo )
        {
            result.redactCommandString = this.defaultAudioRedactCommand;
        }
        onDone.accept(null);
    }

    @Override
    public VideoCropAndTransform getCropAndTransform( SimpleTransformMatrix inputTransform  )
    {
        // Compares by reference with IDENT: only when the flag is set and the input is not that
        // exact instance is a new object built. For example, with the flag false, every input
        // returns NONE.
        return this.useDefaultTransform && inputTransform != SimpleTransformMatrix.IDENT
            ? new VideoCropAndTransform( inputTransform, null )
            : NONE;
    }
}
