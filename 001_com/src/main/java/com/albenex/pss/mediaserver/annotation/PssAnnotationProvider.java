/*
 * Provider that turns an annotation iterator's time-based redactions, plus optional watermarks,
 * into filter command strings for each frame. The constructor fixes the crop, transform and eq
 * arguments from the iterator. setupAudio and setupVideo supply the channel mode and display size
 * that getRedactionStringAsync reads later. For each frame, the iterator is moved to the frame
 * time, and then video redactions and watermark text shapes are collected into a
 * RedactFilterFrameCommand, or audio redactions into an AudioRedactCommand. The passthrough checks
 * decline whenever watermarks, crop, eq arguments or a transform that cannot pass would alter the
 * output.
 */
package com.albenex.pss.mediaserver.annotation;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.manager.export.AnnotationConfigIterator;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.codec.VideoCodecPipeline;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;
import com.albenex.pss.mediaserver.watermark.Watermark;
import com.albenex.pss.mediaserver.watermark.WatermarkRedactionBuilder;
import com.albenex.pss.util.redact.AudioRedactCommand;
import com.albenex.pss.util.redact.RedactFilterFrameCommand;
import com.albenex.pss.util.redact.RedactFilterKeyFrame;
import com.albenex.pss.util.redact.RedactFilterShape;
import com.albenex.pss.util.redact.RedactFilterShapeInfo;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.function.Consumer;

public class PssAnnotationProvider extends BaseAnnotationProvider
{
    /**
     * May be null; every use checks for this and falls back to no redactions, zoom 1.0, the
     * identity transform, no burn-in text and audio passthrough.
     */
    private final AnnotationConfigIterator annotationIterator;
    private final boolean watermarkEnabled;
    private final List<Watermark> watermarks;
    private final WatermarkRedactionBuilder watermarkRedactionBuilder;
    private final VideoCropAndTransform cropAndTransform;
    /**
     * Set only by setupVideo; it stays null until then and is handed as is to the frame command
     * and the watermark builder.
     */
    private Dimension displaySize;
    /**
     * Read once from the iterator in the constructor and null without one; any non-null value
     * rules out video passthrough.
     */
    private FilterFrameInfo.FilterFrameEqArgs eqArgs;

    public PssAnnotationProvider( AnnotationConfigIterator annotationIterator,
                                  List<Watermark> watermarks,
                                  boolean watermarkEnabled,
                                  WatermarkRedactionBuilder watermarkRedactionBuilder )
    {
        super();
        this.annotationIterator = annotationIterator;
        this.watermarkEnabled = watermarkEnabled;
        this.watermarks = watermarks;
        this.watermarkRedactionBuilder = watermarkRedactionBuilder;

        // The crop and transform are read here once and never reread, so frames all share this one
        // object.
        if ( annotationIterator != null )
        {
            this.eqArgs = annotationIterator.getEqArgs();
            this.cropAndTransform = new VideoCropAndTransform(
                    this.annotationIterator.getTransform(), this.annotationIterator.getStaticCrop() );
        }
        else
        {
            this.cropAndTransform = NoopAnnotationProvider.NONE;
        }
    }

    @Override
    public void setupVideo( VideoCropAndTransform cropAndTransform, Dimension aspRatio )
    {
        // Only the display size is kept; the cropAndTransform argument is ignored in favour of the
        // one built in the constructor.
        this.displaySize = aspRatio;
    }

    @Override
    public VideoCropAndTransform getCropAndTransform( SimpleTransformMatrix inputTransform )
    {
        return this.cropAndTransform;
    }

    @Override
    public void getRedactionStringAsync( MediaFrameAnnotations result, double frameDisplayTime,
                                         BurninMetadata burninMetadata, boolean isVideo,
                                         Consumer<String> onDone )
    {
        if ( this.annotationIterator != null )
        {
            result.eqArgs = this.eqArgs;
            // The time is set first, so the zoom and redaction queries below run on the iterator
            // after it has been positioned at this frame.
            this.annotationIterator.setTime( frameDisplayTime );
        }

        if ( isVideo )
        {
            // Zoom falls back to 1.0 when there is no iterator.
            RedactFilterFrameCommand videoRedact =
                new RedactFilterFrameCommand( this.cropAndTransform, this.displaySize,
                                              burninMetadata,
                                              this.annotationIterator != null
                                              ? this.annotationIterator.getZoomFactor()
                                              : 1.0 );
            // Iterator redactions are added only when the global redaction filter switch is on,
            // but the watermarks below are added regardless of it.
            if (VideoCodecPipeline.ENABLE_REDACTION_FILTER && this.annotationIterator != null )
            {
                this.annotationIterator.getVideoRedactions( videoRedact );
            }

            if ( this.watermarkEnabled )
            {
                RedactFilterKeyFrame frame = new RedactFilterKeyFrame();
                frame.time = frameDisplayTime;
                // One key frame at the current time with two fixed corner points, (0.01, 0.01) and
                // (0.99, 0.98), serves as both start and end frame for every watermark.
                frame.points = new Point2D.Double[] { new Point2D.Double( 0.01, 0.01 ),
                                                      new Point2D.Double( 0.99, 0.98 ) };
                for ( Watermark watermark : this.watermarks )
                {
                    // Each watermark is built against the current display size, which is null if
                    // setupVideo was not called.
                    RedactFilterShapeInfo redaction = this.watermarkRedactionBuilder.build( watermark, this.displaySize );
                    videoRedact.addRedaction( RedactFilterShape.TEXT, redaction, frame, frame,
                                              frameDisplayTime, false );
                }
            }
            // Both strings are written into the result even when no redaction or watermark was
            // added.
            result.redactCommandString = videoRedact.toRedactCommandArgs( true );
            result.cropArgs = videoRedact.toCropArgs( true );
        }
        else
        {
            // The audio command starts from the channel mode set in setupAudio, which is null if
            // setupAudio was not called.
            AudioRedactCommand audioRedact = new AudioRedactCommand( this.audioChannelMode );
            if ( this.annotationIterator != null )
            {
                this.annotationIterator.getAudioRedactions( audioRedact );
            }
            // Without any audio redaction, the result's command string is not touched, so whatever
            // it held before remains.
            if ( audioRedact.hasRedactions() )
            {
                result.redactCommandString = audioRedact.toRedactCommandArgs();
            }
        }
        // Completion is signalled synchronously with null; the output is only in the result.
        onDone.accept(null);
    }

    @Override
    public boolean canVideoPassthrough( boolean canBrowserCompatible )
    {
        // The checks run in order and the first match decides. For example, with watermarks
        // enabled the answer is false even without an iterator, while with no iterator and no
        // watermarks it is true without looking at the transform.
        if ( hasWatermarkRedactions() )
        {
            return false;
        }
        else if ( this.annotationIterator == null )
        {
            return true;
        }
        else if ( ( this.cropAndTransform.crop != null ) || ( this.eqArgs != null ) )
        {
            return false;
        }
        else if ( ! this.annotationIterator.canVideoPassthrough() )
        {
            return false;
        }
        else if ( canBrowserCompatible && ( ! this.cropAndTransform.transform.canConvertToBrowserCompatibleMp4Matrix() ))
        {
            return  false;
        }
        else if ( ! canBrowserCompatible && ( this.cropAndTransform.transform != SimpleTransformMatrix.IDENT ))
        {
            return false;
        }
        return true;
    }

    @Override
    public boolean canAudioPassthrough()
    {
        // True without an iterator; otherwise the iterator decides.
        return ( this.annotationIterator == null ) || this.annotationIterator.canAudioPassthrough();
    }

    @Override
    public boolean requiresBurninText()
    {
        return this.annotationIterator != null ? this.annotationIterator.requiresBurninText() : false;
    }

    /**
     * Counts as having watermark redactions whenever watermarks are enabled, even if the watermark
     * list is empty.
     */
    private boolean hasWatermarkRedactions()
    {
        return this.watermarkEnabled;
    }
}
