/*
 * Plans the n-up grid for an incident's composite video and the shared timeline that its clips
 * play on. The constructor gives each enabled, non-empty clip a grid position, reusing a position
 * for the same device when times do not overlap, then sizes the cells from either a target format
 * or the clips' frame sizes. calculateAndSetDuration puts clips on one playback timeline on which
 * gaps between groups of overlapping clips are removed. The split methods compare an estimate of
 * ffmpeg memory with a limit and break the layout up: first at the removed gaps, then in halves
 * chosen by a SplitPointDecider, and at last by dropping trailing clips.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.webserver.api.dto.IncidentCompositeVideoAdto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ListMap;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class NupLayoutInfo
{
   private static final Log LOG = Log.makeLog();

   /**
    * Size of the whole output frame, in pixels.
    */
   public int    width;
   public int    height;
   /**
    * Total playback length in seconds after gaps between segments are removed.
    */
   public double duration;

   /**
    * Placement of one clip: start and end are wall-clock times used to build the timeline,
    * offsetInPlayback and duration are seconds on that timeline, and bounds is its grid cell.
    */
   public static class ClipNupInfo
   {
      public VideoFileClipBuffer clip;
      private Date               start;
      private Date               end;
      public  double             duration;
      public  double             offsetInPlayback;
      public  Rectangle          bounds;
      public  boolean            playAudio;
      }


   public List<ClipNupInfo> clips          = new ArrayList<>();
   /**
    * Playback offsets in seconds where a new segment starts after a gap; these are the first
    * choice of split point.
    */
   public List<Double>      disjointOffsets = new ArrayList<>();


   /**
    * Working maps used while placing clips: position to its clips, position to the device that
    * first took it, and each clip back to its position.
    */
   record PositionInfo( ListMap<Integer, ClipNupInfo>      clipsAtPos,
                        HashMap<Integer, Device>           deviceAtPos,
                        HashMap<ClipNupInfo, Integer>      clipPos )
   {
      }


   /**
    * Memory limit in megabytes that estimateFfmpegMemoryConsumption is compared with.
    */
   private final double maxFfmpegProcessSize;


   public NupLayoutInfo( Incident incident,
                         TargetVideoFormat targetFormat,
                         InitSettings initSettings,
                         Function<Incident, List<IncidentVideoClip>> clipProvider,
                         Function<IncidentVideoClip, Device> mapClipToDevice )
   {
      IncidentCompositeVideoAdto         compositeClip = incident.decodeCompositeVideoConfig();
      List<IncidentVideoClip>            clips = clipProvider.apply( incident );
      // Config entries are paired with clips by list index, not by identity.
      HashMap<IncidentVideoClip, IncidentCompositeVideoAdto.IncidentCompositeClipAdto> clipInfo = getClipInfo( compositeClip, clips );
      PositionInfo                       clipPositioningInfo = new PositionInfo( new ListMap<>(), new HashMap<>(), new HashMap<>() );

      // Clips are placed in the order clipProvider returns them, which decides which position each
      // clip takes.
      clips.forEach( clip -> processClipAndUpdatePositionInfo( clipInfo.get( clip ), clip, mapClipToDevice.apply( clip ), initSettings.getExportStillDurationMs(), clipPositioningInfo ) );

      // Grid shape comes from the number of positions used; for example 5 positions give 3 columns
      // and 2 rows.
      int   pos                  = clipPositioningInfo.clipsAtPos.keySet().size();
      int   cols                 = (int)Math.ceil( Math.sqrt( pos ) );
      int   rows                 = (pos + cols - 1) / cols;
      int   horizontalStartPos;
      int   verticalStartPos;
      Dimension outerSize;
      Dimension innerSize;

      if( targetFormat != null )
      {
         outerSize           = targetFormat.getResolution();
         // Asks the target format for an area with a cols*16 by rows*9 aspect, for example 48x18
         // for a 3x2 grid.
         Rectangle bounds    = targetFormat.getTargetAreaForAction( new Dimension(cols * 16, rows * 9) );

         horizontalStartPos  = bounds.x; 
         verticalStartPos    = bounds.y;
         innerSize           = bounds.getSize();
         }
      else
      {
         Dimension sampleLayout    = new Dimension( 1920, 1080 ); // Upper limit for the whole layout
         Dimension maxVideoSize    = new Dimension( 360, 360 );   // Minimum cell size

         for( IncidentVideoClip clip : clips )
         {
            if( clip.getVideoFiles().size() > 0 )
            {
               VideoFile file           = clip.getVideoFiles().get( 0 );
               Dimension videoSize      = new Dimension( file.getFrameWidth(), file.getFrameHeight() );

               if( videoSize.width > 0 && videoSize.height > 0 )
               {
                  int nupHeight = videoSize.height;
                  // A height of 368 counts as 360; height is taken before the clip transform,
                  // width after it.
                  if( nupHeight == 368 ) nupHeight = 360;

                  videoSize = (clip.getTransform().apply( videoSize ));
                  maxVideoSize = new Dimension( Math.max( maxVideoSize.width, videoSize.width ), Math.max( maxVideoSize.height, nupHeight ) );
                  }
               }
            }

         int         neededWidth  = maxVideoSize.width * cols;
         int         neededHeight = maxVideoSize.height * rows;
         // Example: 640-wide cells in 3 columns and 360-high cells in 2 rows give 1920x720, within
         // the 1920x1080 cap.
         outerSize    = new Dimension( Math.min( neededWidth, sampleLayout.width ), Math.min( neededHeight, sampleLayout.height ) );
         verticalStartPos   = 0;
         horizontalStartPos = 0;
         innerSize    = outerSize;
         }

      // Cell sizes are rounded down to even numbers; a width of 1000 over 3 columns gives
      // 2*(1000/6) = 332.
      int         cellWidth   = 2 * (innerSize.width  / (cols * 2));
      int         cellHeight  = 2 * (innerSize.height / (rows * 2));
      // One rectangle per position, read by position index when bounds are given to the clips
      // below.
      List<Rectangle> posBounds   = clipPositioningInfo.deviceAtPos.keySet().stream().map( i ->
                                                                                           {
                                                                                              double col = i % cols;
                                                                                              int    row = i / cols;

                                                                                              //  Centre last row...
                                                                                              int itemsOnThisRow = Math.min( cols, pos - row * cols );
                                                                                              // Example: 5 positions in 3 columns put 2 items on
                                                                                              // row 1, shifted right by half a cell so they are
                                                                                              // centred.
                                                                                              col += (double)(cols - itemsOnThisRow) / 2.0;

                                                                                              return new Rectangle( horizontalStartPos + (int)(col * cellWidth),
                                                                                                                    verticalStartPos + row * cellHeight,
                                                                                                                    cellWidth,
                                                                                                                    cellHeight );
                                                                                           } )
                                                                 .toList();
      this.width = outerSize.width;
      this.height = outerSize.height;
      clipPositioningInfo.clipPos.forEach( ( clip, i ) -> clip.bounds = posBounds.get( i ) );
      // Must run after all clips have been placed, since it reads the clips list.
      calculateAndSetDuration();
      this.maxFfmpegProcessSize = initSettings.getMaxFfmpegProcessSize();
      }


   /**
    * Pairs the nth config entry with the nth clip; extra entries on either side are dropped, and
    * unpaired clips get null, which counts as enabled with no audio.
    */
   private static HashMap<IncidentVideoClip, IncidentCompositeVideoAdto.IncidentCompositeClipAdto> getClipInfo( IncidentCompositeVideoAdto compositeClip, List<IncidentVideoClip> clips )
   {
      HashMap<IncidentVideoClip, IncidentCompositeVideoAdto.IncidentCompositeClipAdto>  clipInfo = new HashMap<>();
      List<IncidentCompositeVideoAdto.IncidentCompositeClipAdto> incidentCompositeClipAdtos = compositeClip.clips;

      for( int i = 0; i < incidentCompositeClipAdtos.size(); i++ )
      {
         IncidentCompositeVideoAdto.IncidentCompositeClipAdto clip = incidentCompositeClipAdtos.get( i );
         if( i < clips.size() )
            clipInfo.put( clips.get( i ), clip );
         }

      return clipInfo;
      }


   private void processClipAndUpdatePositionInfo( IncidentCompositeVideoAdto.IncidentCompositeClipAdto compositeClipInfo,
                                                  IncidentVideoClip clip,
                                                  Device clipDevice,
                                                  int exportStillDurationMs,
                                                  PositionInfo toUpdate )
   {
      Date           start = clip.getStartTimeStamp();

      if( compositeClipInfo != null )
      {
         if( Boolean.FALSE.equals( ObjectUtil.orElse( compositeClipInfo.enabled, true ) ) )           // A null "enabled" counts as enabled
            return;

         // Offset is in seconds, so an offset of 1.5 moves the clip's start 1500 ms later.
         if( compositeClipInfo.offset != 0.0 )
            start = new Date( start.getTime() + (long)(compositeClipInfo.offset * 1000.0) );
         }

      VideoFileClipBuffer   clipBuffer = new VideoFileClipBuffer( clip ).trimStartEndTimes();  // Don't render blank head and tail space

      if( clipBuffer.isEmpty() )                                 // Don't process zero-duration clips
         return;

      // Stills have no running time of their own, so they are shown for the duration set in the
      // export settings.
      double         duration = isJustAStill( clip ) ? exportStillDurationMs / 1000.0 : clipBuffer.getDuration();
      Date           end = new Date( start.getTime() + (long)(duration * 1000.0) );
      // By default the clip starts a new position after the last one used.
      int            outPos = toUpdate.clipsAtPos.keySet().size();

      // Reuses the first position that holds the same device and has no clip overlapping this one;
      // a null device never reuses a position.
      for( int pos = 0; pos < toUpdate.clipsAtPos.keySet().size(); pos++ )
      {
         boolean sameDevice = clipDevice != null && ObjectUtil.areEqual( clipDevice, toUpdate.deviceAtPos.get(pos) );

         if( sameDevice && !anyClipsOverlap( toUpdate.clipsAtPos.get( pos ), start, end ) )
         {
            outPos = pos;
            break;
            }
         }

      // The device is recorded only when a position is first used.
      if( !toUpdate.deviceAtPos.containsKey( outPos ) )
         toUpdate.deviceAtPos.put( outPos, clipDevice );

      ClipNupInfo outClip = getOutClip( start, compositeClipInfo, clipBuffer, duration, end );

      toUpdate.clipsAtPos.put( outPos, outClip );
      clips.add( outClip );
      toUpdate.clipPos.put( outClip, outPos );
      }


   private boolean isJustAStill( IncidentVideoClip clip )
   {
      return clip.getVideoFiles().size() == 1 && clip.getVideoFiles().get( 0 ).isStill();
      }


   private  ClipNupInfo getOutClip( Date start,
                                    IncidentCompositeVideoAdto.IncidentCompositeClipAdto compClipInfo,
                                    VideoFileClipBuffer clipBuffer,
                                    double duration,
                                    Date end )
   {
      ClipNupInfo outClip = new ClipNupInfo();

      outClip.clip     = clipBuffer;
      outClip.start    = start;
      outClip.end      = end;
      outClip.duration = duration;
      // Audio plays only when the clip has a config entry with audio enabled.
      outClip.playAudio = (compClipInfo != null) && compClipInfo.audioEnabled;
      return outClip;
      }


   /**
    * Example: clip A starts at 0 s for 10 s and B starts at 5 s for 10 s, so the segment lasts 15
    * s; C starts at 100 s for 5 s and opens a new segment at offset 15, which is added to
    * disjointOffsets, giving a total of 20 s.
    */
   private void calculateAndSetDuration()
   {
      List<ClipNupInfo> clipsInOrder = new ArrayList<>( clips );
      // Sorting by start time is needed so each clip is either inside or after the current
      // segment.
      clipsInOrder.sort( (a, b) -> (DateUtil.compare( a.start, b.start )) );

      double segmentPositionInPlayback = 0;
      Date   segmentStart = null;
      double segmentDuration = 0;                         // Segment may contain multiple complete or partially overlapping clips (eg. grid view)

      for( int i = 0; i < clipsInOrder.size(); i++ )
      {
         ClipNupInfo clip = clipsInOrder.get( i );

         boolean firstClip = (i == 0);
         Date    clipStart = clip.start;
         Date    segmentEnd = firstClip ? null : new Date( segmentStart.getTime() + (long)(segmentDuration * 1000) );

         // Strict comparison, so a clip starting exactly when the segment ends joins that segment
         // rather than starting a new one.
         if( firstClip || DateUtil.isBefore( segmentEnd, clipStart ) )       // 1st clip OR clip starts after the current segment ends
         {
            segmentPositionInPlayback += segmentDuration;

            if( !firstClip )
               disjointOffsets.add( segmentPositionInPlayback );

            segmentStart = clipStart;
            segmentDuration = clip.duration;

            clip.offsetInPlayback = segmentPositionInPlayback;
            }
         else
         {
            double offsetInSegment = (double)(clipStart.getTime() - segmentStart.getTime()) / 1000.0;

            clip.offsetInPlayback = segmentPositionInPlayback + offsetInSegment;

            // The segment grows if this clip runs past its current end.
            segmentDuration = Math.max( segmentDuration, offsetInSegment + clip.duration );
            }
         }

      this.duration = segmentPositionInPlayback + segmentDuration;
      }


   /**
    * Effectively clone source layout resulting in a modifiable copy, the objects beneath this hierarchy remain unchanged.
    */
   public NupLayoutInfo( NupLayoutInfo source )
   {
      this.width = source.width;
      this.height = source.height;
      this.duration = source.duration;
      this.disjointOffsets = new ArrayList<>( source.disjointOffsets );
      // The list is copied but the ClipNupInfo objects in it are shared with the source.
      this.clips = new ArrayList<>( source.clips );
      this.maxFfmpegProcessSize = source.maxFfmpegProcessSize;
      }


   /**
    * Intervals are half-open, so a clip ending at 10 s and one starting at 10 s do not overlap and
    * can share a position.
    */
   boolean anyClipsOverlap( List<ClipNupInfo> clips, Date start, Date end )
   {
      return clips.stream().anyMatch( c -> DateUtil.isBefore( start, c.end ) && DateUtil.isAfter( end, c.start ) );  // No intersection if new clip entirely before or after. All other cases overlap.
      }


   /**
    * Returns a one-element list holding this layout when it is already under the limit, otherwise
    * the pieces built by the recursive overload.
    */
   public List<NupLayoutInfo> splitIntoBitsSmallEnoughThatTheyWontDetonateFfmpeg(SplitPointDecider splitter )
   {
      if( !willDetonateFfmpeg() )
      {
         LOG.info( "N-up layout split not required %s", this );
         return CollectionUtil.list( this );
         }

      LOG.info( "Splitting N-up layout: %s", this );
      ArrayList<NupLayoutInfo> result = new ArrayList<>();
      splitIntoBitsSmallEnoughThatTheyWontDetonateFfmpeg( result, splitter );
      LOG.info( "Split N-up layout done" );
      return result;
      }

   /**
    * Appends pieces to result in timeline order; each piece is split again until it fits or must
    * be cut down.
    */
   public void splitIntoBitsSmallEnoughThatTheyWontDetonateFfmpeg(List<NupLayoutInfo> result, SplitPointDecider splitter )
   {
      if( willDetonateFfmpeg() )
      {
         NupLayoutInfo firstHalf, secondHalf;

         if( !disjointOffsets.isEmpty() )           // Split at the gaps between segments first
         {
            LOG.info("Split at disjoint offsets %s from %s", StringUtil.cList( disjointOffsets ), this );
            double lastOffset = 0.0;
            // Pieces are [0, d1], [d1, d2] and so on up to the final [dn, duration], each cut
            // without bleed and then checked again.
            for( double d : disjointOffsets )
            {
               double splitAtOffset = d;
               subrange(lastOffset, splitAtOffset, false).splitIntoBitsSmallEnoughThatTheyWontDetonateFfmpeg(result, splitter);
               lastOffset = splitAtOffset;
               }

            subrange(lastOffset, duration, false).splitIntoBitsSmallEnoughThatTheyWontDetonateFfmpeg(result, splitter);
            }
         else if( duration >= 10 )                  // Long enough to split in two
            {
            // The decider chooses the cut; both halves get 0.1 s of bleed on each clip.
            double splitPoint = splitter.getSplitPoint( duration );

            firstHalf  = subrange( 0, splitPoint, true );
            secondHalf = subrange( splitPoint, duration, true );

            firstHalf.splitIntoBitsSmallEnoughThatTheyWontDetonateFfmpeg( result, splitter );
            secondHalf.splitIntoBitsSmallEnoughThatTheyWontDetonateFfmpeg( result, splitter );
            }
         else                                      // Last chance -- just drop trailing clips until it fits
            {
            NupLayoutInfo eviscerated = eviscerateToMakeSuitableForFfmpeg();
            LOG.info( "Eviscerated clip %s (discarded %s/%s clips)", eviscerated, clips.size() - eviscerated.clips.size(), clips.size() );
            result.add( eviscerated );
            }
         }
      else
         {
         LOG.info( "Using clip %s", this );
         result.add( this );
         }
      }


   private NupLayoutInfo subrange( double start, double end, boolean bleedClipsOutAbit )
   {
      NupLayoutInfo subrange = new NupLayoutInfo( this );

      // Keeps only gap offsets more than 1 ms inside the range.
      subrange.disjointOffsets.removeIf( djo -> (djo < start + 0.001 || djo > end - 0.001) );

      // Clips outside the range or shorter than 1 ms after cutting are dropped; the piece's
      // duration is the length of the range.
      subrange.clips = subrange.clips.stream().map( c -> subrangeClip( c, start, end, bleedClipsOutAbit )).filter( c -> c != null && c.duration >= 0.001 ).collect( Collectors.toList() );
      subrange.duration = end - start;
      return subrange;
      }


   private ClipNupInfo subrangeClip( ClipNupInfo c, double start, double end, boolean bleedClipsOutAbit )
   {
      double        bleed = bleedClipsOutAbit ? 0.1 : 0.0;   // Insurance for rounding errors so we don't drop the last frame of any subclip.

      // A clip that starts within 1 ms of the range end, or ends within 1 ms of the range start,
      // has no part in the range.
      if( end < c.offsetInPlayback + 0.001 ) return null;
      if( start > c.offsetInPlayback + c.duration - 0.001 ) return null;

      // Example: a clip at offset 20 lasting 30, cut to range 30 to 60 with bleed, gets offset 0
      // and buffer range 9.9 to 40.1.
      double      offsetInPlayback = Math.max( 0, c.offsetInPlayback - start );
      start = Math.max( 0, start - bleed - c.offsetInPlayback );       // Make sure we don't try rendering before first frame.
      end   = end - c.offsetInPlayback + bleed;

      ClipNupInfo newClip = new ClipNupInfo();

      // The cell rectangle is shared with the source clip, not copied.
      newClip.bounds     = c.bounds;
      newClip.playAudio  = c.playAudio;
      newClip.clip       = c.clip.subrange( start, end );
      newClip.offsetInPlayback = offsetInPlayback;
      newClip.duration   = newClip.clip.getDuration();

      return newClip;
      }


   private NupLayoutInfo eviscerateToMakeSuitableForFfmpeg()
   {
      NupLayoutInfo shrunk = new NupLayoutInfo( this );

      // Drops clips from the end of the list until the estimate is under the limit, keeping at
      // least one clip even if it is still too large.
      while( shrunk.willDetonateFfmpeg() && shrunk.clips.size() > 1)
         shrunk.clips.remove( shrunk.clips.size() - 1 );

      return shrunk;
      }


   private boolean willDetonateFfmpeg()
   {
      // Reaching the limit exactly counts as too large.
      return estimateFfmpegMemoryConsumption() >= maxFfmpegProcessSize;
      }


   /**
    * Example: one file of 3600 s source and 120 s rendered costs 395 + 21.7 + 21.6 + 2.6 = 440.9
    * MB.
    */
   private double estimateFfmpegMemoryConsumption()           // Rough estimate in megabytes
   {
      double   costMb = 395;                                  // base cost in megabytes

      for( ClipNupInfo clip : clips )

         for( VideoFileClipBuffer.ClipBufferFile cbf : clip.clip.getClipFiles() )
         {
            costMb += 21.7;                                   // per input file
            costMb += 0.36 * cbf.getVideoFile().getDurationInSeconds() / 60.0;
            costMb += 1.3 * cbf.getDuration() / 60.0;
            }

      return costMb;
      }


   @Override
   public String toString()
   {
      // Gives clip and file counts, source and rendered minutes and the memory estimate, for the
      // split log messages.
      StringBuilder sb = new StringBuilder();
      int clipCount = 0;
      int fileCount = 0;
      double srcMins = 0;
      double renderMins = 0;

      for( ClipNupInfo clip : clips )
      {
         clipCount++;
         for( VideoFileClipBuffer.ClipBufferFile cbf : clip.clip.getClipFiles() )
         {  fileCount++;
            srcMins += cbf.getVideoFile().getDurationInSeconds() / 60.0;
            renderMins += cbf.getDuration() / 60.0;
            }
         }

      sb.append( "duration=" +duration + " clips=" + clipCount + " files=" + fileCount + " srcMins=" + srcMins + " rMins=" + renderMins + " est="+ estimateFfmpegMemoryConsumption() + "MB" );
      return sb.toString();
      }
   }
