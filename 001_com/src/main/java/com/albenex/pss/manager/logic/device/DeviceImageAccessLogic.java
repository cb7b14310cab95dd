/*
 * Serves device image files, and byte slices of them, through two in-memory layers. The first
 * holds parsed DeviceImageFile objects indexed by both database id and UUID. The second is a Guava
 * LoadingCache of locked file-store files keyed by database id, holding at most 50, expiring five
 * minutes after load and closing each lock on removal. On a miss, lookups read the database in a
 * read-only context, start a fetch from the CVM if the image is not downloaded yet, and parse the
 * file. A config-change listener empties the parsed maps when device images change, and shutdown
 * cancels cleanup, invalidates the cache and removes the listener.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFileSlice;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.InvalidImageException;
import com.albenex.pss.util.Log;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// This separates out the logic for the file and data cache
public class DeviceImageAccessLogic extends BaseLogic {
  private static final Log LOG = Log.makeLog();
  private static final int CLEANUP_INTERVAL_MINS = 3;
  private static final int FILE_LOCK_TIME_MINS = 5;
  
  /**
   * Both maps point at the same DeviceImageFile objects, so a database id set through one is seen
   * through the other.
   */
  private final ConcurrentHashMap<Long, DeviceImageFile> imageIdToImage = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<String, DeviceImageFile> imageUuidToImage = new ConcurrentHashMap<>();
  private LoadingCache<Long, LockedFileStoreFile> fileAccessCache;
  private ScheduledFuture<?> cleanupTask;
  private PssServerListener.ConfigChangeListener listener;
  
  /**
   * When set, image parsing is replaced by this provider's result.
   */
  public MockDeviceImageProvider unitTest_mockImageProvider;

  public DeviceImageAccessLogic(Logic logic, PssServerListenerSet listeners) {
    super(logic, listeners);
    
    // The removal listener runs on eviction, expiry and invalidateAll, so every lock the cache
    // takes is closed by it.
    fileAccessCache = CacheBuilder.newBuilder()
        .maximumSize(50)
        .expireAfterWrite(FILE_LOCK_TIME_MINS, TimeUnit.MINUTES)
        .removalListener(new RemovalListener<Long, LockedFileStoreFile>() {
              @Override
              public void onRemoval(RemovalNotification<Long, LockedFileStoreFile> notification) {
                notification.getValue().close();
              }
          }
        )
        .build(new CacheLoader<Long, LockedFileStoreFile>() {
          @Override
          public LockedFileStoreFile load(Long deviceImageId) throws Exception {
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
              DeviceImage deviceImage = ctxt.db.deviceImages.getById(deviceImageId);
              if (deviceImage==null) {
                throw new ImageNotFoundException("Image DB ID " + deviceImageId + " not found in database");
              } else if (deviceImage.getImageFile()==null) {
                throw new ImageNotFoundException("Image DB ID " + deviceImageId + " not downloaded from CVM yet");
              } else {
                return logic.fileStorageLogic().getLockedStoreFile(deviceImage.getImageFile(), false);
              }
            }
          }      
        });
   
    // Guava removes expired entries only while the cache is in use, so this periodic cleanUp
    // releases locks on idle images.
    cleanupTask = logic.scheduleLongTask(this::cleanCacheEntries, CLEANUP_INTERVAL_MINS, TimeUnit.MINUTES);

    logic.addServerListener(listener = new PssServerListener.ConfigChangeListener() {
      @Override
      public void configurationChanged(ConfigChangeInfo changes) {
        if (changes.deviceImagesUpdated) {
          imageIdToImage.clear();
          imageUuidToImage.clear();
        }
      }});; 
  }

  public void shutdown() {
    if (cleanupTask!=null) {
      cleanupTask.cancel(false);
    }
    fileAccessCache.invalidateAll();
    logic.removeServerListener(listener);
  }

  /**
   * Reschedules itself after each run instead of running at a fixed rate, and stops once the logic
   * is shutting down.
   */
  private void cleanCacheEntries() {
    if (logic.isShuttingDown()) {
      return;
    }
    fileAccessCache.cleanUp();
    cleanupTask = logic.scheduleLongTask(this::cleanCacheEntries, CLEANUP_INTERVAL_MINS, TimeUnit.MINUTES);
  }

  
  
  /**
   * On a miss, both maps are filled; if lookup or parsing throws, nothing is cached and the
   * exception reaches the caller.
   */
  public DeviceImageFile getDeviceImageFile(long imageId)
      throws ImageNotFoundException, RemoteImageException, CannotReadImageException, InvalidImageException {

    DeviceImageFile dif = imageIdToImage.get(imageId);
    if (dif==null) {
      try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
        dif = getDeviceImageFile(ctxt.db.deviceImages.getById(imageId));
        imageIdToImage.putIfAbsent(imageId, dif);
        imageUuidToImage.put(dif.getId(), dif); // do it regardless
      }
    }

    return dif;
  }


  
  public DeviceImageFile getDeviceImageFile(String imageUuid)
      throws ImageNotFoundException, RemoteImageException, CannotReadImageException, InvalidImageException {

    DeviceImageFile dif = imageUuidToImage.get(imageUuid);
    if (dif==null) {
      try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
        dif = getDeviceImageFile(ctxt.db.deviceImages.getByImageId(imageUuid, false));
        imageIdToImage.putIfAbsent(dif.getDatabaseId(), dif);
        imageUuidToImage.put(imageUuid, dif);
      }
    }

    return dif;
      
  }


  /**
   * A null slice, which read(String, ...) passes on when getFile finds nothing, is reported as not
   * found.
   */
  public LockedFileStoreFileSlice read(DeviceImageFile.DeviceImageFileSlice slice) throws ImageNotFoundException, FileStoreLockException, CannotReadImageException {
    if (slice==null) {
      throw new ImageNotFoundException("Attempt to read null image");
    }
    DeviceImageFile dif = slice.image;
    // the file cache is keyed by database ID, so an image that was got by UUID
    // has to be re-mapped to its database ID here
    long dbId = dif.getDatabaseId();
    // A database id of 0 is treated as unknown; it is looked up by UUID and stored on the image so
    // later reads skip the query.
    if (dbId==0) {
      try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
        DeviceImage deviceImage = ctxt.db.deviceImages.getByImageId(dif.getId(), false);
        if (deviceImage==null) {
          throw new ImageNotFoundException("Image ID " + dif.getId() + " not found in database");
        }
        dbId = deviceImage.getId();
        dif.setDatabaseId(dbId);
      } 
    }
    try {
      LockedFileStoreFile fslf = fileAccessCache.get(dbId);
      // Binds the slice's range to the locked file held by the cache.
      return slice.realise(fslf);
    } catch (ExecutionException e) {
      throw new CannotReadImageException("Cannot access device image", e);
    }
  }



  /**
   * Example: for a slice of length 100, offsets 0 to 99 are accepted and 100 throws "offset 100
   * out of range 0-99". A null offset reads the whole slice.
   */
  public LockedFileStoreFileSlice read(String imageId, String subimgId, String tag, Long offset)
      throws ImageNotFoundException, RemoteImageException, CannotReadImageException, InvalidImageException, FileStoreLockException, InvalidOffsetException {

    DeviceImageFile dif = getDeviceImageFile(imageId);
    DeviceImageFile.DeviceImageFileSlice slice = dif.getFile(subimgId, tag);
    if (slice != null && offset != null) {
      if (offset < 0 || offset >= slice.length) {
        throw new InvalidOffsetException(offset, slice.length);
      }
      slice = slice.slice(offset);
    }
    return read(slice);
  }



  
  /**
   * Checks run in order: no record, then not yet downloaded, then the test provider, then parsing
   * the stored file.
   */
  private DeviceImageFile getDeviceImageFile(DeviceImage img) throws ImageNotFoundException,
                                                                   RemoteImageException,
                                                                   CannotReadImageException,
                                                                   InvalidImageException {
    if (img==null) {
      throw new ImageNotFoundException("");
    }
    // Starts the download and then throws, so the caller sees the image as remote and can retry
    // after the fetch.
    if (img.getImageFile()==null) {
      logic.deviceLogic().images().initiateFetchFromCvm(img);
      throw new RemoteImageException();
    }
    if (unitTest_mockImageProvider != null) {
      return unitTest_mockImageProvider.getImageFile(img.getImageId());
    }
    // The lock is held only while parsing. IOException becomes CannotReadImageException and any
    // other parse error becomes InvalidImageException.
    try (LockedFileStoreFile imgFile = logic.getLockedFileStoreFile(img.getImageFile())) {
      try {
        DeviceImageFile dif = DeviceImageFile.create(imgFile, img.getName(), img.getImageType());
        dif.setDatabaseId(img.getId());
        return dif;
      } catch (IOException e) {
        LOG.error(e, "Error reading device image file %s", imgFile);
        throw new CannotReadImageException("Error reading device image file " + imgFile, e);
      } catch (Exception e) {
        LOG.error(e, "Error parsing device image file %s", imgFile);
        throw new InvalidImageException("Error parsing device image file " + imgFile, e);
      }
    } catch (FileStoreLockException e) {
      LOG.error(e, "Error reading device image file - couldn't acquire file lock");
      throw new CannotReadImageException("Error locking device image file ", e);
    }    
  }
  
  

  /**
   * Thrown while an image is still being fetched from the CVM; it carries no message.
   */
  public static class RemoteImageException extends Exception {
    private static final long serialVersionUID = 1L;
  }
  
  public static class ImageNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;
    public ImageNotFoundException(String message) {
      super(message);
    }
  }
  
  public static class CannotReadImageException extends Exception {
    private static final long serialVersionUID = 1L;
    public CannotReadImageException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  public static class InvalidOffsetException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Kept so callers can report the valid range without parsing the message.
     */
    public final long length;

    public InvalidOffsetException(long offset, long length) {
      super("offset " + offset + " out of range 0-" + (length-1));
      this.length = length;
    }
  }
  


  public interface MockDeviceImageProvider {
    DeviceImageFile getImageFile(String imageId);
  }



}
