package com.albenex.pss.manager.logic.device.download;

import com.albenex.pss.manager.logic.download.DownloadBatch;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.model.FileDownloadMode;
import com.albenex.pss.manager.model.VideoBookmarkConfig;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.download.TimeRangeFilter;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/* The DownloadFileDataStore holds a DownloadFileData object for every file reported by the external agent,
 * keyed by device file name.
 * 
 * The files are grouped together in two ways:
 *  - By a common base filename (the part of the import file name before the first '.'), for media and
 *    side-car files.
 *  - By recording, identified by the recording UUID.  A recording is only tracked while at least one of
 *    its file groups still contains files.
 * 
 * The most recent recording is treated as the CurrentRecording while the device is not docked and the
 * current time is before its expiry: a fixed time after the recording's last file ends, shortened to a
 * few seconds after the device stops recording.
 */
public class DownloadFileDataStore 
{    
	final static Log LOG = Log.makeLog();   
	
	// Time after the end of the most recent recording during which it can still be the current recording
    private static final int MAX_SECS_BETWEEN_RECORDING_FILES = 800 + 120 + 40;
    // Once the device stops recording, the most recent recording stays current for at most this long
    private static final int MAX_SECS_FOR_LAST_FILE_AFTER_RECORDING_STOP = 5;
    
    private static final int ESTIMATED_PHOTO_SIZE = 100000;
    
    private final HashMap<String, DownloadFileData> fileData = new HashMap<>();
    private final HashMap<String,DownloadVideoFileGroup> videoGroupByBaseFileName = new HashMap<>();
    private final HashMap<UUID,DownloadRecordingGroup> recordingByUuid = new HashMap<>();    
    DownloadRecordingGroup mostRecentRecording;
    DownloadRecordingGroup currentRecording;
    private boolean deviceIsRecording;
    private Instant deviceStoppedRecordingTime;
    private Instant recordingExpiryTime;
        
	private TimeRangeFilter timeRangeFilter;

	public void apply(Consumer<DownloadFileData> action)
	{
	    fileData.values().forEach(fd -> action.accept(fd));	
	}
		
	public boolean isCurrentRecording(DownloadRecordingGroup recordingGroup) 
	{
	    return recordingGroup == currentRecording;
	}
	
	public void maybeUpdateMostRecentRecording(DownloadRecordingGroup recordingGroup, Instant endTime)
	{
	    // A tie in end time keeps the existing most recent recording.
	    if((mostRecentRecording == null) || endTime.isAfter(mostRecentRecording.getEndTime()))
	        mostRecentRecording = recordingGroup;
	}
	
	public boolean isCurrentRecordingBookmarked()
	{
	    return ((currentRecording != null) && (currentRecording.isPrioritisedAndBookmarked()));
	}
	
	private void initialiseTimeRangeFilter()
	{
		timeRangeFilter = new TimeRangeFilter();

		// Only media files with both start and end times are used, and the filter is rebuilt from
		// scratch on every update.
		fileData.values().stream()
        .filter(fd -> fd.getFileType().isMedia())
        .filter(fd -> ((fd.getStartTimestamp() != null) && fd.getEndTime() != null))
        .forEach(fd -> timeRangeFilter.addEntry(fd.getStartTimestamp(), Date.from(fd.getEndTime())));
	}
	
	public TimeRangeFilter getTimeRangeFilter()
	{
		return timeRangeFilter;
	}
	
    // garbage any files we're no longer aware of.  Since they don't exist in the new agent record,
    // we can simply drop them, and they'll be rediscovered when they reappear.
    public void garbageFileRecords(Collection<ExternalAgentFileAdto> fileRecords, boolean downloadInProgress)
    {
        HashSet<String> fileNames = new HashSet<String>();     
        for(ExternalAgentFileAdto fileRecord : fileRecords)
            fileNames.add(fileRecord.deviceFile);
        // Entries are removed through the iterator, as removing them from the map directly would
        // break the iteration.
        Iterator<DownloadFileData> it = fileData.values().iterator();
        while(it.hasNext())
        {
            DownloadFileData entry = it.next();
            // While a download is in progress, a file the agent no longer reports is kept unless
            // it allows removal during download.
            if((!fileNames.contains(entry.getSourceDeviceFileName())) && 
               ((!downloadInProgress) || (entry.canRemoveWhileDownloadInProgress())))        
            {
                cleanupGarbagedFileData(entry);
                it.remove();
            }
        }        
    }
    
    // Remove the file from its file group.  A file group that becomes empty is dropped, and so is
    // its recording once the recording has no file groups left.
    private void cleanupGarbagedFileData(DownloadFileData data)
    { 
        if(data.fileGroup != null)
        {
            DownloadVideoFileGroup vfg = data.fileGroup;
            vfg.remove(data);
            
            if(vfg.getFiles().isEmpty())
            {
                if(vfg.baseFileName != null)
                    // groups without a base file name are not indexed by name
                    videoGroupByBaseFileName.remove(vfg.baseFileName);
                
                DownloadRecordingGroup recording = vfg.getRecording();
                if(recording != null)
                {
                    recording.getVideos().remove(vfg);
                    if(recording.getVideos().isEmpty())
                    {                    
                        // Removing by UUID is harmless for recordings created in lax mode, which
                        // are never added to this map.
                        if(recordingByUuid != null)
                            recordingByUuid.remove(recording.getUuid());
                        // no files remain, so the recording can no longer be the most recent
                        // or the current one
                        if(mostRecentRecording == recording)
                            mostRecentRecording = null;
                        if(currentRecording == recording)
                            currentRecording = null;
                    }
                }
            }
        }
    }
        
    public void clear() 
    {
        fileData.clear();
        videoGroupByBaseFileName.clear();
        recordingByUuid.clear();
        mostRecentRecording = null;
        currentRecording = null;
    }
    
    public boolean isEmpty()
    {
        return fileData.isEmpty();
    }

    public static class FileDataUpdateResult
    {
        public List<String> fileNamesToSaveAsBookmarked;
        public List<DownloadBatch.DownloadBatchEntry> downloadsToPrioritise;
        public boolean awaitingDownloadRestart;
    }

    public void updateFileDataFromAgentRecords( 
            Collection<ExternalAgentFileAdto> fileRecords, 
            boolean laxRecordingUuidMode, 
            boolean deviceIsRecording,
            boolean deviceIsDocked)
    {    
        // Step 1: Create fileData for new records and update fileData for known records.
        boolean newRecords = createOrUpdateRecords(fileRecords, laxRecordingUuidMode);
        
        // Step 2: In lax recording UUID mode, hook files up to file groups and recordings
        //         whenever new files were found.
        if(newRecords && laxRecordingUuidMode)
            hookupFileGroupAndRecordingLax();
        
        // Step 3: Determine the current recording (none if the device is docked).
        updateCurrentRecording(deviceIsRecording, deviceIsDocked);
                
        // Step 4: Initialise time range filter
        initialiseTimeRangeFilter();
    }

    // for files that don't already exist:
    //   create the DownloadFileData, and in strict mode hook it up to its file group and recording
    // for known files:
    //   set the fileRecord on the DownloadFileData model object
    private boolean createOrUpdateRecords(Collection<ExternalAgentFileAdto> fileRecords, boolean laxRecordingUuidMode) 
    {
        boolean newRecords = false;
        for(ExternalAgentFileAdto fileRecord : fileRecords)
        {
            String deviceFile = fileRecord.deviceFile;
            DownloadFileData data = fileData.get(deviceFile);
            if(data == null)
            {
                data = new DownloadFileData(fileRecord);
                newRecords = true;
                fileData.put(deviceFile, data); 
                if(!laxRecordingUuidMode)
                    hookupFileGroupAndRecordingStrict(data);
            }
            else
                data.setFileRecord(fileRecord);
        }
        return newRecords;        
    }
    
    public FileDataUpdateResult checkForDownloadRestartsAndBookmarkChanges(
            boolean restartVolatileFileDownloads,
            boolean downloadsActive,
            FileDownloadMode downloadMode)
    {
    	FileDataUpdateResult result = new FileDataUpdateResult();

    	for(DownloadFileData data : topLevel())
		{
            // Step 5: Check if a download restart is required for known files
    		if(!data.isNew())
    		{
    			if(data.isDownloadRestartRequired(restartVolatileFileDownloads))
    			{
    				// A true result means the restart is pending, so the local file name and size
    				// are left unchanged until the file downloads again.
    				if(data.restartDownload(data.hasFileSizeChanged(), downloadsActive))
    					// the restart is pending; we need to wait for the file to download.
    					result.awaitingDownloadRestart = true;
    				else 
    				{
    					// if the download was not restarted, we can safely assign the new local file name
    					data.regenerateLocalFileName();
    					data.acceptNewFileSizeChange();
    				}
    			}    
                
    			// Step 6: Handle changed post bookmarks from the Agent
    			//   - Correct the post bookmark setting on the entry for in-progress downloads
    			//   - Prioritise and bookmark the file group if applicable
    			if(data.updatePostBookmarksIfChanged())
    			{
    				if(data.getPostBookmarkOffset() != null)
    				{
    					if(data.isDownloadActive())
    					{
    						if(data.getDownloadEntry() != null)
    							data.getDownloadEntry().getDownload().setPostBookmark(data.getPostBookmarkOffset());
    					}
    				}
    				prioritiseAndBookmarkFileGroup(data, downloadMode, result);
    			}
    		}
    		else
    		{
    			// for brand new files:
    			//   Still set or correct new post bookmark offset
    			//   Prioritise and bookmark recording group if applicable
    			data.updatePostBookmarksIfChanged();
    			prioritiseAndBookmarkFileGroup(data, downloadMode, result);
    		}
		}
    	return result;
    }
    
    // If the file's group should be prioritised, prioritise and bookmark it.  When this newly
    // bookmarks the group's recording, every file group of the recording not yet bookmarked is
    // prioritised and bookmarked instead.
    private void prioritiseAndBookmarkFileGroup(DownloadFileData data, FileDownloadMode downloadMode, FileDataUpdateResult result)
    {
		if(data.shouldPrioritiseFileGroup())
		{   
		    DownloadVideoFileGroup fileGroup = data.getVideoFileGroup();
		    // setPrioritisedAndBookmarked on the recording returns true only when it newly
		    // bookmarks it; otherwise only this file's own group is handled.
		    if((fileGroup.getRecording() != null) && 
		       (fileGroup.getRecording().setPrioritisedAndBookmarked()))
		    {
		        for(DownloadVideoFileGroup fg : fileGroup.getRecording().getVideos()) 
		            if(!fg.isPrioritisedAndBookmarked())
		        	    doPrioritiseAndBookmarkFileGroup(fg, downloadMode, result);
		    }
		    else
		    {
		        doPrioritiseAndBookmarkFileGroup(fileGroup, downloadMode, result);
		    }
		}   			
    }

    private void doPrioritiseAndBookmarkFileGroup(DownloadVideoFileGroup fileGroup, 
    		FileDownloadMode downloadMode, FileDataUpdateResult result)
    {
	    fileGroup.setPrioritisedAndBookmarked();

	    for(DownloadFileData data : fileGroup.getFiles()) 
	    { 
	    	// Read before the download mode disposition is applied, so a file still downloading at
	    	// the start of this step is prioritised even if that call changes its download.
	    	boolean stillDownloading = data.isDownloadActive();
	    			
	    	DownloadModeFileDisposition downloadDisposition = 
	    			DownloadModeFileDisposition.fromDownloadMode(
		    		downloadMode, data.getFileType(), true);

	    	data.maybeInitiateIgnoredDownload(downloadDisposition);

	    	// For files still downloading: 
	    	//  - Add them for prioritisation (new files are also added - this is OK) 
	    	if(stillDownloading)
	    	{
	    		if(data.getDownloadEntry() != null)
	    		{
	    			// Result lists stay null when nothing is added, so callers must check for null
	    			// rather than for empty lists.
	    			if(result.downloadsToPrioritise == null)
	    				result.downloadsToPrioritise = new ArrayList<DownloadBatch.DownloadBatchEntry>();
	    			result.downloadsToPrioritise.add(data.getDownloadEntry());
	    		}
	    	}

	    	//  - Update bookmark data for media files
	    	if(data.isMedia())
	    	{
	    		if(data.maybeUpdateBookmarkedRecordingState())
	    		{
	    			if(result.fileNamesToSaveAsBookmarked == null)
	    				result.fileNamesToSaveAsBookmarked = new ArrayList<String>();
	    			result.fileNamesToSaveAsBookmarked.add(data.getLocalFileName());
	    		}
	    	}                
	    }
    }
    
    private void updateCurrentRecording(boolean deviceIsRecording, boolean deviceIsDocked)
    {
        // The stop time is only taken on a change from recording to not recording, so repeated
        // calls while stopped keep the original stop time.
        if(deviceIsRecording != this.deviceIsRecording)
        {
            this.deviceIsRecording = deviceIsRecording;
            if(!deviceIsRecording)
                deviceStoppedRecordingTime = DateUtil.getInstant();
        }
        else 
            if(!deviceIsRecording)
            {
                // If the device was already not recording when we started, approximate the stop time.
                if(deviceStoppedRecordingTime == null)
                    deviceStoppedRecordingTime = DateUtil.getInstant();
            }
        // Both values are cleared on every call, so a docked device or an expired or missing
        // recording always leaves no current recording and no expiry time.
        currentRecording = null;
        recordingExpiryTime = null;

        if(!deviceIsDocked) 
        {
            if(mostRecentRecording != null)
            {
                // Worked example: a recording ending at 10:00:00 stays eligible to be current
                // until 10:16:00 (800 + 120 + 40 = 960 seconds later).
                Instant cutoff = mostRecentRecording.getEndTime().plusSeconds(MAX_SECS_BETWEEN_RECORDING_FILES);
                if(!deviceIsRecording)
                {                
                    // While the device is not recording, the cutoff is the earlier of the 960
                    // second window and 5 seconds after the stop time, so stopping at 10:05:00
                    // ends it at 10:05:05.
                    Instant recordingStoppedTooLongTime = deviceStoppedRecordingTime.plusSeconds(MAX_SECS_FOR_LAST_FILE_AFTER_RECORDING_STOP);
                    if(recordingStoppedTooLongTime.isBefore(cutoff))
                        cutoff = recordingStoppedTooLongTime;
                }
                if(DateUtil.getInstant().isBefore(cutoff))
                {
                    currentRecording = mostRecentRecording;
                    recordingExpiryTime = cutoff; 
                }
            }
        }
    }
    
    // Time at which the current recording stops being current
    Instant getCurrentRecordingExpiryTime()
    {
        return recordingExpiryTime;
    }

    // Create synthetic photo entries for the video's non-post bookmarks that request a photo,
    // and add them to the video's file group
    public boolean addSyntheticPhotoEntries(DownloadFileData videoData, VideoFile mediaFile)
    {
    	AtomicBoolean isPhotoAdded = new AtomicBoolean(false);
    	// Videos of one second or less, or without a bookmark configuration, never get synthetic
    	// photos.
    	if((!StringUtil.isEmpty(mediaFile.getBookmarkConfig())) && (mediaFile.getDurationInSeconds() > 1))
    	{    		
    		// The photo names start with the video's group key, so the photos join the video's
    		// file group.
    		String baseVideoName = getVideoFileGroupKey(videoData);
    		
    	 	List<VideoBookmarkConfig> bookmarks = VideoBookmarkConfig.fromJson(mediaFile.getBookmarkConfig());
        	bookmarks.stream()
        	.filter(f -> (((f.post == null) || (!f.post)) && 
        	        f.photo != null && 
        	        f.photo))
        	.forEach(b ->
        	{
        		ExternalAgentFileAdto photoFile = new ExternalAgentFileAdto();
        		// Worked example: a video with key "abc" and a bookmark at offset 1500 ms gives a
        		// photo named "abc_1500.jpg"; a second bookmark at the same offset overwrites the
        		// first entry in the map.
        		photoFile.deviceFile = baseVideoName  + "_" + b.offsetMs + ".jpg";
        		photoFile.size = ESTIMATED_PHOTO_SIZE;
                photoFile.operator = new DeviceOperatorMetadata(mediaFile.getOperator());
                // Each synthetic photo gets a fresh random recording UUID.
                photoFile.recordingUuid = UUID.randomUUID().toString();
                
                DownloadFileData photoData = new DownloadFileData(photoFile);
                photoData.setupSyntheticPhoto(b.offsetMs, mediaFile, videoData);
                // The photo is added to the video's group but not to any recording by UUID.
                videoData.fileGroup.add(photoData);
                
        		fileData.put(photoFile.deviceFile, photoData);
        		isPhotoAdded.set(true);
        	});
    	}
		return isPhotoAdded.get();
    }
    
    // strict version used when the recording UUID is supplied on each record - groups are formed 
    // by the base file name, and the recordings are formed by UUID.
    private void hookupFileGroupAndRecordingStrict(DownloadFileData data)
    {
        DownloadVideoFileGroup fileGroup;   
        String videoFileGroupKey = getVideoFileGroupKey(data);
        if(videoFileGroupKey != null)            
        {
            // Media and side-car files sharing a base name share one group, so a video and its
            // side-car file are garbaged and bookmarked together.
            fileGroup = videoGroupByBaseFileName.computeIfAbsent(videoFileGroupKey, (id) -> 
                    {return new DownloadVideoFileGroup(id);});        
        }
        else
            // Files without a group key get a group of their own that is not indexed by name
            fileGroup = new DownloadVideoFileGroup(null);
        fileGroup.add(data);            

        // Add the file group to the Recording, creating it if required.
        // The recording may already be assigned if the file group already existed.
        if(data.fileGroup.getRecording() == null)
        {        
            UUID recordingUuid = data.getRecordingUuid();
            if(recordingUuid != null)
            {
                DownloadRecordingGroup group = recordingByUuid.computeIfAbsent(
                        recordingUuid, (id) -> {return new DownloadRecordingGroup(this, id);});
                group.add(data.fileGroup);
            }
            // Files without a recording UUID are not added to a recording
        }
    }
    
    // Lax version, used when the recording UUID cannot be relied upon to identify a single recording.
    // Files are sorted by recording UUID and index in recording; a run of files with the same UUID and
    // consecutive indexes (a prerecording file may be followed by any index) forms one recording.
    // Only runs containing files without a file group are hooked up.
    private void hookupFileGroupAndRecordingLax()
    {   
        List<DownloadFileData> filesInRecordings = new ArrayList<>();
        
        for(DownloadFileData fd : fileData.values())
        {
            if(fd.getRecordingUuid() != null)
            {
                filesInRecordings.add(fd);
            }
            else
            {
                // Files without a recording UUID get a group of their own if they don't have one yet
                if(fd.fileGroup == null)
                {
                    DownloadVideoFileGroup group = new DownloadVideoFileGroup(null);
                    group.add(fd);
                }
            }
        }

        if(filesInRecordings.isEmpty())
            return;

        // sort the files by recording UUID, then by index in recording
        filesInRecordings.sort((a,b) ->
        {
            int c = a.getRecordingUuid().compareTo(b.getRecordingUuid());
            if(c != 0) return c;
            
            return Integer.compare(a.getIndexInRecording(), b.getIndexInRecording());
        });

        // The list is known to be non-empty here, so reading element zero cannot fail.
        DownloadFileData last = filesInRecordings.get(0);
        int firstIndex = 0;
        boolean fileGroupMissing = (last.fileGroup == null);
        for(int i=1; i<filesInRecordings.size(); i++)
        {
            DownloadFileData data = filesInRecordings.get(i);
            // A new run starts when the UUID changes, or when the previous file is not
            // prerecording and this index is not exactly one more than the previous one; after a
            // prerecording file any index continues the run.
            if(!data.getRecordingUuid().equals(last.getRecordingUuid()) ||
                    ((!last.isPrerecording()) && (data.getIndexInRecording() != last.getIndexInRecording() + 1)))
            {
                if(fileGroupMissing)
                    hookupLaxFileGroupAndRecording(filesInRecordings.subList(firstIndex, i));
                
                firstIndex = i;
                // The flag restarts for each run and is set again by any file in the run that has
                // no file group, including the run's first file.
                fileGroupMissing = false;
            }
            last = data;
            if(data.fileGroup == null)
                fileGroupMissing = true;
        }
        // The last run is never closed inside the loop, so it is handled here.
        if(fileGroupMissing)
            hookupLaxFileGroupAndRecording(filesInRecordings.subList(firstIndex, filesInRecordings.size()));
    }

    private void hookupLaxFileGroupAndRecording(List<DownloadFileData> recordingFiles)
    {
        // An existing recording of any file in the run is reused, so adding files to a run never
        // creates a second recording for it.
        DownloadRecordingGroup recordingGroup = null;
        for(DownloadFileData fd : recordingFiles)
            if(fd.fileGroup != null && fd.fileGroup.getRecording() != null)
            {
                recordingGroup = fd.fileGroup.getRecording();
                break;
            }
        if(recordingGroup == null)
            recordingGroup = new DownloadRecordingGroup(this, recordingFiles.get(0).getRecordingUuid());

        List<DownloadFileData> newGroupFiles = new ArrayList<>();
        DownloadVideoFileGroup group = null;
        for(DownloadFileData fd : recordingFiles)
        {
            // A file that already has a group makes that group the target for the pending new
            // files; if several files have groups, the latest one seen before the closing file
            // wins.
            if(fd.fileGroup != null)
                group = fd.fileGroup;
            else
                newGroupFiles.add(fd);

            // A non-prerecording file closes the current file group
            if(!fd.isPrerecording())
            {
                // Prerecording files collect into the group of the following non-prerecording
                // file, so a prerecording file and the file after it share one group.
                addFilesToGroup(newGroupFiles, group, recordingGroup);
                newGroupFiles.clear();
                group = null;
            }

        }        
        // Prerecording files at the end of the run, with no following file, still form a group
        // here.
        addFilesToGroup(newGroupFiles, group, recordingGroup);
    }
    
    private void addFilesToGroup(List<DownloadFileData> newGroupFiles, DownloadVideoFileGroup existingGroup,  
            DownloadRecordingGroup recordingGroup)
    {
        if(!newGroupFiles.isEmpty())
        {
            DownloadVideoFileGroup group = (existingGroup != null) ? existingGroup : new DownloadVideoFileGroup(null);
            for(DownloadFileData gf : newGroupFiles)
                group.add(gf);                        
            // Only a newly created group is added to the recording; an existing group is assumed
            // to belong to one already.
            if(existingGroup == null)
                recordingGroup.add(group);
        }
    }
    
    private String getVideoFileGroupKey(DownloadFileData data)
    {
        if(data.getFileType().isMedia() || data.getFileType().isSideCar()) 
        {
            // Worked example: an import file name "abc.mp4.json" gives the key "abc"; a name
            // without a dot is used whole.
            int dot =  data.importFileName.indexOf('.');
            if(dot == -1)
                return data.importFileName;
            else
                return data.importFileName.substring(0, dot);                    
        }
        else
            return null;
    }
        
    public List<DownloadFileData> getFilesInState(DownloadFileState state)
	{
        List<DownloadFileData> result = new ArrayList<>();
    	for(DownloadFileData fd : fileData.values())
    		if(fd.getState() == state)
    			result.add(fd);
	    return result;
	}
    	
    public List<DownloadFileData> getFilesAwaitingDownload()
    {
        return getFilesAwaitingDownload(false);
    }
    
    public List<DownloadFileData> getFilesAwaitingDownload(boolean forcedOnly)
    {
        List<DownloadFileData> allPendingFiles = getFilesInState(DownloadFileState.AWAITING_DOWNLOAD);
        
        if(!forcedOnly)
            return allPendingFiles;
        else
            return allPendingFiles
                    .stream()
                    .filter(DownloadFileData::isForceOffloadRequested)
                    .toList();
    }

    public List<DownloadFileData> getFilesWithPendingUploadCommands()
    {
        return getFilesInState(DownloadFileState.DOWNLOAD_IN_QUEUE_PENDING_UPLOAD);
    }

    public class FilesReadyForDeletion
    {
        public List<DownloadFileData> filesToDelete;
        public Instant recordingExpiryTime;
    }
    
    // Check current recording expiry only if there are no other files to delete.  
    public FilesReadyForDeletion getFilesReadyForDeletion()
    {
    	// Firstly check there are any files for us to delete - try to micro-optimize for the case of
    	// no files to delete
        for(DownloadFileData fd : fileData.values())
            if(fd.isAwaitingDeletion())
                return computeFilesReadyForDeletion();
        return null;
    }
        
    private FilesReadyForDeletion computeFilesReadyForDeletion()
    {
        FilesReadyForDeletion result = new FilesReadyForDeletion();
        
        HashMap<DownloadVideoFileGroup, Boolean> groupDeletable = new HashMap<>();
        HashMap<DownloadRecordingGroup, Boolean> recordingDeletable = new HashMap<>();
        // Results for each group and recording are computed once and cached, so every file in a
        // group or recording gets the same answer in this pass.
        for(DownloadFileData fd : fileData.values())
            if(fd.isAwaitingDeletion() && groupDeletable.computeIfAbsent(fd.fileGroup, (fg) -> {
                if(fg.getRecording() != null)
                    return recordingDeletable.computeIfAbsent(fg.getRecording(), (rec) -> { return rec.isReadyForDeletion();});
                else
                    return fg.isReadyForDeletion();}))
            {
            	if(result.filesToDelete == null)
            		result.filesToDelete = new ArrayList<>();
            	result.filesToDelete.add(fd);
            }
        // The recording expiry time is only reported when nothing can be deleted now but the
        // current recording could be deleted once it expires.
        if((result.filesToDelete == null) &&
                (currentRecording != null) &&
                currentRecording.wouldBeReadyForDeletionIfRecordingExpired())
            result.recordingExpiryTime = recordingExpiryTime;
        return result;
    }
    
    public boolean hasDeletingFileData()
    {
        for(DownloadFileData fd : fileData.values())
            if(fd.isDeleting())
                return true;
        return false;
    }

    public boolean hasAnyMediaFiles()
    {
        return fileData.values().stream().anyMatch(fd -> fd.getFileType().isMedia());
    }

    // Apply the disposition for the new download mode to the files; returns true as soon as
    // one file's disposition changes
    public boolean downloadModeChanged(boolean downloading, FileDownloadMode downloadMode, FileDownloadMode newDownloadMode)
    {
        if(downloadMode != null)
            LOG.info("Download policy changed from %s to %s", downloadMode, newDownloadMode);
        
        // Iterates over a copy, so a disposition change may alter the map without breaking the
        // loop; files after the first change are left for a later call.
        for(DownloadFileData fd : all())
        {
            DownloadModeFileDisposition downloadDisposition = DownloadModeFileDisposition.fromDownloadMode(
                    newDownloadMode, fd.getFileType(), fd.fileGroup.isPrioritisedAndBookmarked());  
            if(fd.downloadDispositionChanged(downloadDisposition, downloading))
                return true;
        }
        return false;
    }

    public Iterable<DownloadFileData> topLevel() 
    {
        return fileData.values();
    }
    
    /**
     * A copy lets callers change the store while iterating.
     */
    public Iterable<DownloadFileData> all() 
    {
    	// copy of all file data
    	return new ArrayList<>(fileData.values());
    }
    
    public void ignoreAllFiles()
    {
        for(DownloadFileData data : all()) 
            data.setIgnored();
    }
    
    public void requestForceOffloadForData(String triggeredByUsername)
    {
        // Only this method locks the map; the other methods do not use this lock.
        synchronized(fileData)
        {
            getFilesAwaitingDownload()
                .stream()
                .filter(data -> !data.isForceOffloadRequested())
                .forEach(data -> data.setForceOffloadTriggeredByUsername(triggeredByUsername));
        }
    }
}
