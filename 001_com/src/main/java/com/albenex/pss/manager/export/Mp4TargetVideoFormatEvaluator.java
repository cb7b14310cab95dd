/*
 * Picks one MP4 output format for an export made from many clips by taking running maxima over
 * them. get walks the incident and its child incidents; for each media clip that has video files
 * it raises the resolution, frame rate and bitrate maxima, each capped by the VideoGeneration MP4
 * limits. When a composite config exists and composite export is on, the n-up layout size also
 * raises the resolution. The result is padded to 16:9, a bitrate is chosen for it, both sides are
 * made even, and an MP4 TargetVideoFormat is built.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.mediaserver.VideoGeneration;

import java.awt.Dimension;
import java.util.List;

/**
 *  The Mp4TargetVideoFormatEvaluator finds a suitable output encoding for a set of multiple video files exported to an MP4 container.
 */
public class Mp4TargetVideoFormatEvaluator extends BaseTargetVideoFormatEvaluator
{
   //  Running maxima over all exported clips, starting from minimum defaults.
   //
   private static class MaxVideoInfo
   {
      int    verticalResolution = VideoGeneration.MP4_MIN_VRES;
      int    horizontalResolution = VideoGeneration.MP4_MIN_HRES;
      /**
       * Starts at 1 so that any clip's rate, or the fallback of 25 used for a zero rate, raises
       * it.
       */
      double fps = 1;
      int    bitrate = VideoGeneration.MP4_MIN_BITRATE;
      }

   /**
    * When false, composite configs are ignored and only single clips affect the size.
    */
   private final boolean shouldExportCompositeClip;


   public Mp4TargetVideoFormatEvaluator( ExportTaskHelper helper, ExportVideoFileAccessorProvider exportVideoFileAccessorProvider,
                                         boolean shouldExportCompositeClip )
   {
      super( helper, exportVideoFileAccessorProvider );

      this.shouldExportCompositeClip = shouldExportCompositeClip;
      }


   @Override
   public TargetVideoFormat get()
   {
      MaxVideoInfo maxInfo = new MaxVideoInfo();

      for( Incident incident : helper.getIncident().getIncidentsIncludingChildIncidents() )
         processIncident( incident, maxInfo );

      //  Expand to cover a 16:9 frame (unless it's the very common 640 x 368 format).
      if( maxInfo.horizontalResolution != 640 || maxInfo.verticalResolution != 368 )
      {
         // Example: 640x480 gives width max(640, 480*1920/1080 = 853) = 853, then height max(480,
         // 853*1080/1920 = 479) = 480, so 853x480; these two lines are not capped by the MP4
         // maxima.
         maxInfo.horizontalResolution = Math.max( maxInfo.horizontalResolution, (maxInfo.verticalResolution * 1920) / 1080 );
         maxInfo.verticalResolution   = Math.max( maxInfo.verticalResolution,   (maxInfo.horizontalResolution * 1080) / 1920 );
         }

      Dimension outputResolution = new Dimension( maxInfo.horizontalResolution, maxInfo.verticalResolution );
      // The bitrate is chosen for the size before it is rounded to even numbers.
      int       bitRate          = selectBitrate( outputResolution, maxInfo.bitrate );

      // The dimensions are made multiples of 2, so 853x480 becomes 854x480.
      outputResolution = new Dimension( ExportTaskFactory.roundUpToMultiple( outputResolution.width, 2 ),
                                        ExportTaskFactory.roundUpToMultiple( outputResolution.height, 2 ) );

      // The same size is passed for both resolution arguments.
      return TargetVideoFormat.forMp4( outputResolution, outputResolution, bitRate, maxInfo.fps, helper.shouldUseHardwareAcceleration() );
      }


   private void processIncident( Incident incident, MaxVideoInfo maxInfo )
   {
      for( IncidentVideoClip clip : getMediaClips( incident ) )
         processMediaClip( clip, maxInfo );

      if( incident.hasCompositeVideoConfig()
          && 
          shouldExportCompositeClip )
      {
         // A null target format makes NupLayoutInfo size itself from the clips' own frames, capped
         // at 1920x1080, which is the size needed here.
         NupLayoutInfo nupLayout = new NupLayoutInfo( incident,
                                                      null,
                                                      helper.getInitSettings(),
                                                      helper::filterOutClipsThatHaveRedactions,
                                                      helper::getSourceDeviceForClip );

         // Raises the maxima to the layout size, then caps them at the MP4 limits.
         maxInfo.horizontalResolution = Math.min( VideoGeneration.MP4_MAX_HRES, Math.max( maxInfo.horizontalResolution, nupLayout.width ) );
         maxInfo.verticalResolution   = Math.min( VideoGeneration.MP4_MAX_VRES, Math.max( maxInfo.verticalResolution, nupLayout.height ) );
         }
      }


   private static List<IncidentVideoClip> getMediaClips( Incident incident )
   {
      // Keeps only media clips that have at least one video file, so processMediaClip can always
      // read the first file.
      return incident.getClips().stream().filter( c -> c.getCategory().isMedia() && !c.getVideoFiles().isEmpty() ).toList();
      }


   private void processMediaClip( IncidentVideoClip clip, MaxVideoInfo maxInfo )
   {
      // The first video file stands for the whole clip's resolution, frame rate and bitrate.
      VideoFile video = clip.getVideoFiles().get( 0 );

      Dimension squarePixelVideoResolution = ExportTaskFactory.getSquarePixelVideoOutputResolution( video, clip.getTransform() );

      // A null size leaves the resolution maxima unchanged.
      if( squarePixelVideoResolution != null )
      {
         maxInfo.horizontalResolution = Math.min( VideoGeneration.MP4_MAX_HRES, Math.max( maxInfo.horizontalResolution, squarePixelVideoResolution.width ) );
         maxInfo.verticalResolution   = Math.min( VideoGeneration.MP4_MAX_VRES, Math.max( maxInfo.verticalResolution,   squarePixelVideoResolution.height ) );
         }

      double fps = video.getFps();

      // A frame rate of 0 counts as 25; for example 30 fps raises a running 25 to 30 unless
      // MP4_MAX_FPS is lower.
      maxInfo.fps = Math.min( VideoGeneration.MP4_MAX_FPS, Math.max( maxInfo.fps, (fps == 0.0) ? 25.0 : fps ) );

      Integer     bitrate = evaluateClipBitrate( clip, video );

      // Clips whose bitrate cannot be evaluated leave the bitrate maximum unchanged.
      if( bitrate != null )
         maxInfo.bitrate = Math.max( maxInfo.bitrate, bitrate );
      }
   }
