package com.albenex.pss.manager.util;

import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.DateRange;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class VideoFileUtils
{
   private final static Log LOG = Log.makeLog();

   /**
    * The files must form an unbroken chain in index order, each one following the previous. Unless
    * ignoreContentAvailability is set, each must also be available and not marked for deletion. An
    * empty list returns false.
    */
   public static boolean videoFilesPlayable(List<VideoFile> videoFileList, boolean ignoreContentAvailability)
   {
      boolean viewable = false;
      VideoFile prev = null;
      // Create a copy in case the caller hasn't created one yet. Guarantee that we don't mess up the caller's work.
      List<VideoFile> videoFiles = new ArrayList<>(videoFileList);
      // Sorting a copy leaves the caller's list order untouched.
      Collections.sort(videoFiles, VideoFile.indexComparator);
      for (VideoFile video : videoFiles)
      {
         viewable = (prev == null || video.follows(prev))
               && (ignoreContentAvailability || (video.isAvailable() && !video.isDeletionRequested()));
         if (!viewable)
         {
            break;
         }
         prev = video;
      }
      return viewable;
   }

   /**
    * <p>This method removes the videos that don't overlap or touch the clip, then the first and the last videos
    * if they don't end and start within the clip. </p>
    *
    * <p><b>KEEP IN MIND THAT THE INPUT COLLECTION IS MODIFIED!</b></p>
    */
   public static void cleanListFromExtraVideoClips(IncidentVideoClip clip, List<VideoFile> videos)
   {
      Iterator<VideoFile> i = videos.iterator();
      while (i.hasNext())
      {
         VideoFile v = i.next();
         if (!DateRange.rangesOverlapOrTouch(clip.getStartTimeStamp(), clip.getEndTimeStamp(), v.getStartTimeStamp(),
               v.getEndTimeStamp()))
         {
            i.remove();
         }
      }
      if (videos.size() > 1)
      {
         Collections.sort(videos, VideoFile.startTimestampComparator);
         VideoFile removedFirst = null;
         VideoFile removedLast = null;
         // If the second video starts at or before the clip start, the first video lies wholly
         // before the clip. Only the later one is kept to cover the clip start.
         if (videos.get(1).getStartTimeStamp().getTime() <= clip.getStartTimeStamp().getTime())
         {
            removedFirst = videos.remove(0); // Removes first video of the clip.
         }
         // The `videos.size()` check is needed because the first pass may have reduced the list to a single clip
         // which is the first and the last video(the same object).
         if (
               videos.size() > 1 &&
               (videos.get(videos.size() - 2).getEndTimeStamp().getTime() >= clip.getEndTimeStamp().getTime() ||
                     videos.get(videos.size() - 1).getStartTimeStamp().getTime() == clip.getEndTimeStamp().getTime())
         )
         {
            removedLast = videos.remove(videos.size() - 1); // Removes last video of the clip.
         }

         if (removedFirst != null && removedLast != null)
         {
            LOG.info("The first (%s, id:%s, %s - %s) and the last (%s, id:%s, %s - %s) videos of the clip (id:%s, %s - %s ) " +
                  "have been removed", removedFirst, removedFirst.getId(), removedFirst.getStartTimeStamp(),
                  removedFirst.getEndTimeStamp(), removedLast, removedLast.getId(),
                  removedLast.getStartTimeStamp(), removedLast.getEndTimeStamp(),
                  clip.getId(), clip.getStartTimeStamp(), clip.getEndTimeStamp());
         }
         else if (removedFirst != null)
         {
            LOG.info("The first (%s, id:%s, %s - %s) video of the clip (id:%s, %s - %s ) has been removed",
                  removedFirst, removedFirst.getId(), removedFirst.getStartTimeStamp(),
                  removedFirst.getEndTimeStamp(), clip.getId(),
                  clip.getStartTimeStamp(), clip.getEndTimeStamp());
         }
         else if (removedLast != null)
         {
            LOG.info("The last (%s, id:%s, %s - %s) video of the clip (id:%s, %s - %s ) has been removed",
                  removedLast, removedLast.getId(), removedLast.getStartTimeStamp(),
                  removedLast.getEndTimeStamp(), clip.getId(),
                  clip.getStartTimeStamp(), clip.getEndTimeStamp());
         }
      }
   }

   /**
    * Keeps list order, and duplicates stay in.
    */
   public static List<Long> getIds(List<VideoFile> videoFiles)
   {
      List<Long> ids = new ArrayList<>(videoFiles.size());
      for (VideoFile v : videoFiles)
         ids.add(v.getId());
      return ids;
   }
}
