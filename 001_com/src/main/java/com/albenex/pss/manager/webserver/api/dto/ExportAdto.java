/*
 * Builds the API view of an export job. The convenience constructor reads an ExportJob and passes
 * its values, some of them reshaped, to the full constructor. The full constructor stores them and
 * derives the ready, hasError and url fields from the job state. The export profile is reduced to
 * a summary ExportProfileAdto with the help of the Logic passed in, and shouldHideUrl decides
 * whether the destination URL is exposed.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJob.ExportJobState;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

public class ExportAdto
{
    @Schema(description="Unique Identifier")
    public Long id;
    
    @Schema(implementation = ExportProfileAdto.class, description="Export profile")
    public ExportProfileAdto exportProfile;

    @Schema(description="Time when the export is created")
    public Date creationTime;

    @Schema(description="Time when the export ")
    public Date completionTime;

    @Schema(description="Description")
    public String description;

    @Schema(description="Export job signature")
    public String signature;

    @Schema(implementation = UserNameAdto.class, description="Owner of the incident")
    public UserNameAdto owner;

    @Schema(implementation = ExportJob.ExportJobState.class, description="Current export job state")
    public ExportJob.ExportJobState state;

    @Schema(description="Is export currently running")
    public Boolean running;

    @Schema(description="Is export ready")
    public Boolean ready;

    @Schema(description="Does export have error")
    public Boolean hasError;

    @Schema(description="Status of export")
    public String status;

    /**
     * Left out of the generated API schema, but still a public field set from the caller's string.
     */
    @Hidden
    public String allowedActions;

    @Schema(description="Video file unique identification")
    public Long videoId;

    @Schema(description="Error message, if the export has failed")
    public String errorMessage;

    @Schema(description = "Stack trace of error, generated in some situations")
    public String errorStack;

    @Schema(description="Is export encrypted")
    public boolean encrypted;

    @Schema(description="URL in the destination system for this export. Only filled in for some exports.")
    public String url;
    
    public ExportSimulatedRunAdto log;

    /**
     * Leaves every field at its default, so ready, hasError and url are not derived from any state
     * here.
     */
    protected ExportAdto()
    {
    }

    public ExportAdto(
            Long id, 
            ExportProfile exportProfile,
            Date jobCreationTimeStamp,
            Date jobCompletionTimeStamp,
            String description,
            String signature,
            UserNameAdto owner,
            ExportJob.ExportJobState state,
            boolean running,
            String status,
            String allowedActions,
            Long videoId,
            String errorMessage,
            String errorStack,
            boolean encrypted,
            String url,
            Logic logic)
    {
        this.id = id;
        // Only the summary shape is built. A null profile gives a null exportProfile, and a null
        // logic leaves its offsite config null.
        this.exportProfile = ExportProfileAdto.fromProfile(exportProfile, logic);
        this.creationTime = jobCreationTimeStamp;
        this.completionTime = jobCompletionTimeStamp;
        this.description = description;
        this.signature = signature;
        this.owner = owner;
        this.state = state;
        // running is taken from the caller, not derived from state.
        this.running = running;
        // Both flags compare against the state, so a null state makes both false. Any state other
        // than SUCCEEDED or FAILED, such as CANCELLED, also makes both false.
        this.ready = state == ExportJobState.SUCCEEDED;
        this.hasError = state == ExportJobState.FAILED;
        this.status = status;
        this.allowedActions = allowedActions;
        this.videoId = videoId;
        this.errorMessage = errorMessage;
        this.errorStack = errorStack;
        this.encrypted = encrypted;
        // Cancelled and failed jobs get an empty url whatever value was passed. For other states,
        // a value that StringUtil.isEmpty reports as empty becomes null, and any other value is
        // kept.
        if (shouldHideUrl(state))
            this.url = "";
        else
            this.url = StringUtil.isEmpty(url) ? null : url;
    }
    
    /**
     * Calling equals on the constant means a null state returns false, so the URL is not hidden.
     */
    private boolean shouldHideUrl(ExportJobState state)
    {
        return ExportJobState.CANCELLED.equals(state) || ExportJobState.FAILED.equals(state);
    }

    public ExportAdto(ExportJob exportJob, String allowedActions, Logic logic)
    {
        // status is the error message when the job FAILED and the last status message otherwise,
        // while errorMessage is passed through for every state. owner and videoId become null when
        // the job has no owner or no video file.
        this(exportJob.getId(),
             exportJob.getProfile(),
             exportJob.getJobCreationTimeStamp(),
             exportJob.getJobCompletionTimeStamp(),
             exportJob.getDescription(),
             exportJob.getSignature(),
             exportJob.getOwner() != null ? new UserNameAdto(exportJob.getOwner()) : null,
             exportJob.getState(),
             exportJob.isRunning(),
             exportJob.getState() == ExportJobState.FAILED ? exportJob.getErrorMessage() : exportJob.getLastStatusMessage(),
             allowedActions,
             exportJob.getVideoFile() != null ? exportJob.getVideoFile().getId() : null,
             exportJob.getErrorMessage(),
             exportJob.getErrorStack(),
             exportJob.isEncryptedExport(),
             exportJob.getUrl(),
             logic);
    }
}
