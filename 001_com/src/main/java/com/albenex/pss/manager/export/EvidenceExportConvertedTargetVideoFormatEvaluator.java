/*
 * Picks the output format for converting one file of an incident clip. Media without video becomes
 * MP3. Otherwise the square-pixel output resolution for the clip's transform is computed and
 * evened up. Stills then become JPG, and other video becomes MP4 with a bitrate chosen from that
 * resolution and the clip's evaluated source bitrate.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.VideoFile;

import java.awt.Dimension;

public class EvidenceExportConvertedTargetVideoFormatEvaluator 
        extends BaseTargetVideoFormatEvaluator 
{

    private final IncidentVideoClip incidentClip;
    private final VideoFile video;

    public EvidenceExportConvertedTargetVideoFormatEvaluator(
            ExportTaskHelper helper,
            ExportVideoFileAccessorProvider exportVideoFileAccessorProvider, 
            IncidentVideoClip incidentClip, VideoFile video) 
    {
        super(helper, exportVideoFileAccessorProvider);
        this.incidentClip = incidentClip;
        this.video = video;
    }

    @Override
    public TargetVideoFormat get() {
        if (!video.hasVideo()) {
            return TargetVideoFormat.forMp3();
        }
        return getFormatForMediaWithVideo();
    }

    private TargetVideoFormat getFormatForMediaWithVideo() {
        Dimension outputResolution = ExportTaskFactory
            .getSquarePixelVideoOutputResolution(video, incidentClip.getTransform());

        // When no output resolution can be computed, the fallback is 352x288.
        if (outputResolution == null) {
            // Fall back to a default resolution
            outputResolution = new Dimension(352, 288);
        }
        // This runs after the fallback, so the default size also passes through the rounding to
        // multiples of 2.
        outputResolution = new Dimension(
            ExportTaskFactory.roundUpToMultiple(outputResolution.width, 2),
            ExportTaskFactory.roundUpToMultiple(outputResolution.height, 2));
        
        if (video.isStill()) {
            return TargetVideoFormat.forJpg(outputResolution);
        }

        Integer sourceBitrate = evaluateClipBitrate(incidentClip, video);
        // An unknown source bitrate (null) is treated as 2000000 before selectBitrate picks the
        // target.
        int targetBitrate = selectBitrate(
            outputResolution, sourceBitrate == null 
                ? 2000000 
                : sourceBitrate);
        // The same resolution is passed for both size arguments. The frame rate is the source
        // video's, and the hardware acceleration choice comes from the helper.
        return TargetVideoFormat.forMp4(
            outputResolution, outputResolution, targetBitrate, video.getFps(), 
            helper.shouldUseHardwareAcceleration());
    }
}
