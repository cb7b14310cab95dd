/*
 * Builds the API view of an import job from an ImportJob. It copies the identity, timing, owner
 * and state fields and the caller's allowedActions string. Media files and progress are optional.
 * The media list is filled only on request, and the progress fields only when the job reports
 * progress.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportMediaFile;
import com.albenex.pss.manager.model.JobProgress;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@Schema(name = "ImportJob")
public class ImportAdto {

    @Schema(description = "The import job id")
    public Long id;

    @Schema(description = "The creation time of the import job")
    public Date creationTime;

    @Schema(description = "The import job completion time")
    public Date completionTime;    
 
    @Schema(description = "The import job signature")
    public String signature;    
    
    @Schema(description = "The import job owner")
    public UserNameAdto owner;    
       
    @Schema(description = "The import job state")
    public ImportJob.ImportJobState state;

    @Schema(description = "Whether the import is running")
    public Boolean running;    

    @Schema(description = "Whether the import is ready")
    public Boolean ready;    

    @Schema(description = "Whether the import has an error")
    public Boolean hasError;
    
    @Schema(description = "Import job status")
    public String status;    

    @Schema(description = "The set of allowed actions")
    public String allowedActions;

    @Schema(description = "Whether the import was automatic")
    public Boolean automatic;

    @Schema(description = "The name of the import profile")
    public String importProfile;

    @Schema(description = "Import progress message")
    public String progressMessage;

    @Schema(description = "The current progress percentage of the import")
    public int progressPercent;
    
    @Schema(description = "The current stage of the import")
    public int currentStage;
    
    @Schema(description = "The total stages of the current import job process")
    public int totalStages;
    
    @Schema(description = "Import error message")
    public String errorMessage;
    
    @Schema(description = "The list of import media for the job")
    public List<ImportMediaFileAdto> mediaFiles;
    
    /**
     * Leaves every field at its default, with no job data.
     */
    protected ImportAdto() {}
    
    /**
     * allowedActions is passed in already as a string and stored as given; includeMedia decides
     * whether the per-file list is built.
     */
    public ImportAdto(ImportJob job, String allowedActions, boolean includeMedia) {
        this.id = job.getId();
        this.creationTime = job.getJobCreationTimeStamp();
        this.completionTime = job.getJobCompletionTimeStamp();
        this.signature = job.getSignature();
        // A job without an owner gives a null owner rather than an empty UserNameAdto.
        this.owner = job.getOwner() != null ? new UserNameAdto(job.getOwner()) : null;
        this.state = job.getState();
        this.running = job.isRunning();
        this.allowedActions = allowedActions;
        this.automatic = job.isAutomatic();
        // Only the profile's name is exposed; a job with no profile gives null.
        this.importProfile = job.getProfile() != null ? job.getProfile().getName() : null;
        this.errorMessage = job.getErrorMessage();
        
        // mediaFiles stays null both when media is not requested and when the job has no media
        // files, so clients see null rather than an empty list. The list is read without a null
        // check, so getMediaFiles must not return null when includeMedia is true.
        if (includeMedia) {
            List<ImportMediaFile> media = job.getMediaFiles();
            if (!media.isEmpty()) {
                this.mediaFiles = media.stream().map(ImportMediaFileAdto::new).collect(Collectors.toList());
            }
        }
        // Without progress, progressMessage stays null and the three int fields stay 0. For
        // example, a job with no progress reports stage 0 of 0 at 0 percent.
        JobProgress jobProgress = job.getProgress();
        if (jobProgress != null) {
            this.progressMessage = jobProgress.getStatusMessage();
            this.progressPercent = jobProgress.getPercentComplete();
            this.currentStage = jobProgress.getCurrentStage();
            this.totalStages = jobProgress.getTotalStages();
        }
    }

}
