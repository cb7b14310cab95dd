/*
 * Holds the settings of one download task. The constructor sets every field and the class has only
 * getters, so nothing here changes a value afterwards. The Date and file reference objects are
 * handed out as the same instances that were passed in, so changes a caller makes to them are seen
 * by every later caller.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFileRef;
import com.albenex.pss.manager.model.GeoFixEntry;

import java.util.Date;

public class DownloadTaskDto
{
   private String did;
   private PssFileType fileType;
   private ExclusiveFileStoreFileRef fileToken;
   private long length;
   private Date startTimestamp;
   private Date endTimestamp;
   private String localFilename;
   private long downloadStart;
   private GeoFixEntry.GeoLocationSource locationSource;
   private TimeRangeFilter gpsFilter;
   private boolean computeInputDigest;
   private PipeOperationMode pipeOperationMode;

   /**
    * Arguments are stored without any checks, so null references, a negative length or an end time
    * before the start time are all kept as given.
    */
   public DownloadTaskDto(String did, PssFileType fileType, ExclusiveFileStoreFileRef fileToken, long length,
                          Date startTimestamp, Date endTimestamp, String localFilename, long downloadStart,
                          GeoFixEntry.GeoLocationSource locationSource,
                          TimeRangeFilter gpsFilter, boolean computeInputDigest,
                          PipeOperationMode pipeOperationMode)
   {
      this.did = did;
      this.fileType = fileType;
      this.fileToken = fileToken;
      this.length = length;
      this.startTimestamp = startTimestamp;
      this.endTimestamp = endTimestamp;
      this.localFilename = localFilename;
      this.downloadStart = downloadStart;
      this.locationSource = locationSource;
      this.gpsFilter = gpsFilter;
      this.computeInputDigest = computeInputDigest;
      this.pipeOperationMode = pipeOperationMode;
   }

   public String getDid()
   {
      return did;
   }

   public PssFileType getFileType()
   {
      return fileType;
   }

   public ExclusiveFileStoreFileRef getFileToken()
   {
      return fileToken;
   }

   public long getLength()
   {
      return length;
   }

   public Date getStartTime()
   {
      return startTimestamp;
   }

   public Date getEndTime()
   {
      return endTimestamp;
   }

   public String getLocalFilename()
   {
      return localFilename;
   }

   public long getDownloadStart()
   {
      return downloadStart;
   }

   public GeoFixEntry.GeoLocationSource getLocationSource()
   {
      return locationSource;
   }

   @Override
   public String toString()
   {
      // fileToken must not be null here because its filePath is read directly; for example, did d1
      // and path clips/a.mp4 give d1/clips/a.mp4.
      return did + "/" + fileToken.filePath;
   }

   public TimeRangeFilter getGpsFilter()
   {
      return gpsFilter;
   }

   /**
    * Only reports the flag passed to the constructor; nothing in this class computes a digest.
    */
   public boolean getComputeInputDigest() {
      return computeInputDigest;
   }

   public PipeOperationMode getPipeOperationMode() {
      return pipeOperationMode;
   }
}
