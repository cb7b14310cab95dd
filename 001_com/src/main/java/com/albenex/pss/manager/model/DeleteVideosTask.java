/*
 * Deletes a set of video files, and the original files found for them, one file per step as a
 * long-running task that reports progress. The constructor looks up each video's original in a
 * read-only context. initialiseTask locks the videos under the lock owner and builds a single
 * iterator over the videos followed by the originals. Each doPieceOfTask call reads that iterator,
 * so initialiseTask must run first. tidyUpTask releases whatever lock was taken.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.lock.LockOwner;
import com.albenex.pss.manager.model.lock.Lockable;
import com.albenex.pss.manager.model.lock.UnableToLockException;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DeleteVideosTask extends LongTask {
  private static final Log LOG = Log.makeLog();

  private Logic logic;
  private Collection<VideoFile> videos;
  private Collection<OriginalFile> originalFiles;
  private AuditSession auditSession;
  private LockOwner lockOwner;
  private Set<Lockable> lockedKeys;

  private int minValue;
  private int maxValue;
  private int currentValue;
  private String statusMsg;
  private Iterator<DeviceFile> iterator;

  public DeleteVideosTask(Logic logic, Collection<VideoFile> videos, AuditSession auditSession, LockOwner lockOwner) {
    this.logic = logic;
    this.videos = videos;
    this.auditSession = auditSession;
    this.lockOwner = lockOwner;
    this.maxValue = videos.size();
    findCorrespondingOriginalFiles();
  }

  /**
   * An original is looked up by the video's own id, and videos with no original are skipped, so
   * originalFiles can be shorter than videos.
   */
  private void findCorrespondingOriginalFiles() {
    this.originalFiles = new ArrayList<OriginalFile>();
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      for (VideoFile video : videos) {
        OriginalFile original = ctxt.db.originalFiles.get(video.getId());
        if (original != null) {
          originalFiles.add(original);
        }
      }
    }
  }

  @Override
  public void initialiseTask() throws UnableToLockException, FileStoreUnavailableException {
    HashSet<Lockable> lockables = Lockable.createSet(videos);
    // The lock is taken before lockedKeys is set. If tryLock throws UnableToLockException,
    // lockedKeys stays null and tidyUpTask unlocks nothing.
    logic.tryLock(lockables, lockOwner, null, false, null);
    lockedKeys = lockables;
    // All videos are deleted before any original. A failure part way stops the task, so later
    // files in this order are left untouched.
    Collection<DeviceFile> videosAndOriginals = new ArrayList<DeviceFile>();
    videosAndOriginals.addAll(videos);
    videosAndOriginals.addAll(originalFiles);
    iterator = videosAndOriginals.iterator();
  }

  /**
   * Returns true to end the task, either when the iterator is exhausted or on the first deletion
   * failure. Returns false to be called again for the next file.
   */
  @Override
  public boolean doPieceOfTask() throws IOException {
    if (!iterator.hasNext()) {
      return true;
    }
    DeviceFile videoOrOriginalFile = iterator.next();
    statusMsg="Deleting "+videoOrOriginalFile.getName();
    // Progress is reported before the delete with the count already deleted, e.g. the third file
    // reports 2.
    reportTaskProgressed(statusMsg, currentValue);
    List<LogicImpl.FileDeletionFailure> failures = logic.deleteDeviceFiles(
            CollectionUtil.list(videoOrOriginalFile),
            auditSession,
            false);
    // Only the first failure's error goes into statusMsg. currentValue is not advanced for the
    // failed file.
    if (failures.size()>0) {
      LogicImpl.FileDeletionFailure failure=failures.get(0);
      statusMsg="Deletion failure: "+failure.error;
      return true;
    }
    currentValue++;
    return false;
  }

  /**
   * Any Throwable from unlocking is logged, not rethrown. The owner and keys are cleared only
   * after a successful unlock.
   */
  @Override
  public void tidyUpTask() {
    iterator = null;
    videos = null;
    try {
      if (lockedKeys!=null) {
        logic.tryUnlock(lockedKeys,lockOwner, false);
      }
      lockOwner = null;
      lockedKeys = null;
    } catch (Throwable t) {
      LOG.error(t, "This should not have happend");
    }
  }

  @Override
  public int getCurrentValue() {
    return currentValue;
  }

  /**
   * minValue is never assigned, so it stays 0.
   */
  @Override
  public int getMinValue() {
    return minValue;
  }
  

  @Override
  public int getMaxValue() {
    return maxValue;
  }

  @Override
  public String getStatusMsg() {
    return statusMsg;
  }
}
