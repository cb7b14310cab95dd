/*
 * Exports one still image taken at a set offset into a video file, built from the ffmpeg command
 * helpers of the ExportTask base class. The constructor reserves the output temp file and
 * registers a progress step, and getOutput hands that file to later tasks. doRun gets a local copy
 * of the video, seeks to the offset and writes a single frame. Any failure is logged and not
 * rethrown, so callers must cope with an output that may not exist.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.FileStoreTempAccess;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.Log;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class MediaMarkProducerTask extends ExportTask
{
   private static final Log LOG = Log.makeLog();

   private final VideoFile videoFile; 
   private final String   targetName; 
   private final long     offsetMillis; 
   
   private final ExportTempFile mediaMark;


   public MediaMarkProducerTask( ExportTaskHelper helper,
                                 VideoFile videoFile, String targetName, long offsetMillis )
   {
      super( helper );

      this.videoFile = videoFile;
      this.targetName = targetName;
      this.offsetMillis = offsetMillis;

      mediaMark = new ExportTempFile( this, false, "jpg", 100_000, true );

      addProgressStep( "Extract media mark", 10, 100 );
      }


   public ExportTempFile getOutput()
   {  return mediaMark;
      }
   
   
   @Override
   protected void doRun() throws Throwable
   {
      // The spec spans from the mark offset to the full file duration and is used here only to get
      // access to the video file.
      ExportVideoFileSpec spec = new ExportVideoFileSpec( videoFile, null, offsetMillis, videoFile.getDuration(), null, 0, 0 );
      
      try( FileStoreTempAccess fileAccess = accessVideo( spec ).accessVideoFile( videoFile ) )
      {
         ExportFfmpegCommand ffmpeg = mkFfmpegCommand();
         // The file extension comes from targetName, not from the "jpg" given to the temp file, so
         // ffmpeg picks the image format from targetName.
         File  target = mediaMark.getTargetFile( "mediaMark", FilenameUtils.getExtension( targetName ) );

         // Placed before the input so ffmpeg seeks within the input; for example 2500 ms becomes
         // "2.5".
         ffmpeg.add( "-ss", "" + (offsetMillis / 1000.0) );       // Offset into source file as double seconds

         ffmpeg.inputSingleFile( fileAccess.getLocalFile() );

         // Quantiser 2 with qmin and qmax held at 1 asks for the highest image quality, and one
         // video frame is written and no more.
         ffmpeg.add( "-qscale:v", "2", "-qmin", "1", "-qmax", "1", "-frames:v", "1" );

         ffmpeg.outputFile( target );

         ffmpeg.run();
         }
      catch( Throwable e )
      {
         LOG.error( e, "Error creating media mark file." );
         // The exception is swallowed here, so the interrupt flag is set again so that callers up
         // the stack can still see the interruption.
         if( e instanceof InterruptedException ) 
            Thread.currentThread().interrupt();
         }
      }
   }
