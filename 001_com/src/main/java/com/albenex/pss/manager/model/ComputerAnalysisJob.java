/*
 * Persists one analysis job over a device's video files for a given time window, along with its
 * state, type, timestamps, owner, incident and an optional result record. Hibernate reads the
 * mapping from the getters, so persistence uses property access. The @Transient members (running
 * flag, progress and the per-video upload list) live only in memory, and an instance loaded from
 * the database starts with their initial values. The constructor queues a new job stamped with the
 * current time. resetUploads then rebuilds the upload list from videoFiles, which must already be
 * set.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.hibernate.UuidUserType;
import com.albenex.pss.manager.logic.Job;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

@Entity
public class ComputerAnalysisJob extends SerializableHibernateEntity implements OwnedItem, Job
{

	public enum AnalysisState
	{
		/**
		 * ComputerAnalysisJobFilter groups these states: the six before SUCCEEDED count as pending
		 * or running depending on isRunning, and CANCELLED and DELETED count as ended. A new
		 * constant must be added to that switch, or it maps to 0 and fails any state filter other
		 * than ALL_STATES.
		 */
		QUEUED, UPLOADING, UPLOADED, TRANSCODING, READY, ANALYSING, SUCCEEDED, FAILED, CANCELLED, DELETED;
	}

	public enum AnalysisType
	{
		FACE_TRACKING, FULL_BODY_TRACKING, PERSON_TRACKING, VULCAN_TRACKING;
	}

	private static final long serialVersionUID = 1L;

	private UUID signature;

	private AnalysisState state;

	private AnalysisType type;
	/**
	 * Only creation time is set by the constructor; completion and deletion stay null until a
	 * caller sets them.
	 */
	private Date jobCreationTimeStamp;
	private Date jobCompletionTimeStamp;
	private Date jobDeletionTimeStamp;

	private String errorMessage;

	private ComputerAnalysisData analysisResult;

	private boolean requiresTranscoding;

	private PssUserOrGroup owner;

	private Incident incident;
	private Device device;

	private Date startTimeStamp;
	private Date endTimeStamp;

	private List<VideoFile> videoFiles;

	// Not a DB field - whether the job is currently running
	private boolean running;

	// Not DB fields either

	private JobProgress progress = new JobProgress();
	/**
	 * Starts empty so a new instance never returns null from getUploadFiles unless the setter
	 * passes null.
	 */
	private List<ComputerAnalysisJobUploadFile> uploadFiles = new ArrayList<>();

	public ComputerAnalysisJob()
	{

	}

	/**
	 * The video list is copied, so later changes to the caller's list do not reach the job, and a
	 * null list throws NullPointerException. Signature is left null here even though its column is
	 * non-null, so it must be set before the job is saved.
	 */
	public ComputerAnalysisJob(Date startTimeStamp, Date endTimeStamp, Device device, List<VideoFile> videoFiles,
			AnalysisType type, PssUserOrGroup owner, Incident incident)
	{

		this.state = AnalysisState.QUEUED;
		this.type = type;
		this.jobCreationTimeStamp = DateUtil.getNow();

		this.startTimeStamp = startTimeStamp;
		this.endTimeStamp = endTimeStamp;
		this.device = device;
		this.videoFiles = new ArrayList<>(videoFiles);

		this.owner = owner;
		this.incident = incident;

	}

	@Override
	public String toString()
	{
		// Goes through the getters, so the text includes whatever JobProgress.toString produces.
		return "ComputerAnalysisJob{ " + getSignature() + "/" + getType() + "/" + getState() + " progress="
				+ getProgress() + " }";
	}

	public AnalysisState getState()
	{
		return state;
	}

	public void setState(AnalysisState state)
	{
		this.state = state;
	}

	@NotNull
	public AnalysisType getType()
	{
		return type;
	}

	public void setType(AnalysisType type)
	{
		this.type = type;
	}

	@NotNull
	public Date getJobCreationTimeStamp()
	{
		return jobCreationTimeStamp;
	}

	public void setJobCreationTimeStamp(Date jobCreationTimeStamp)
	{
		this.jobCreationTimeStamp = jobCreationTimeStamp;
	}

	public Date getJobCompletionTimeStamp()
	{
		return jobCompletionTimeStamp;
	}

	public void setJobCompletionTimeStamp(Date jobCompletionTimeStamp)
	{
		this.jobCompletionTimeStamp = jobCompletionTimeStamp;
	}

	public Date getJobDeletionTimeStamp()
	{
		return jobDeletionTimeStamp;
	}

	public void setJobDeletionTimeStamp(Date jobDeletionTimeStamp)
	{
		this.jobDeletionTimeStamp = jobDeletionTimeStamp;
	}

	/**
	 * Stored as a CLOB, so long error text is not cut to a column length.
	 */
	@JdbcTypeCode(Types.CLOB)
	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	/**
	 * Cascade ALL makes the result record follow the job when it is saved or deleted; LAZY means
	 * it is fetched only on first access.
	 */
	@OneToOne(optional = true, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	@JoinColumn(name = "analysis_result")
	public ComputerAnalysisData getAnalysisResult()
	{
		return analysisResult;
	}

	public void setAnalysisResult(ComputerAnalysisData analysisResult)
	{
		this.analysisResult = analysisResult;
	}

	@Transient
	public String getAnalysisData()
	{
		ComputerAnalysisData result = getAnalysisResult();
		// Returns null when no result record exists yet.
		return result == null ? null : result.getAnalysisData();
	}

	@Transient
	public void setAnalysisData(String analysisData)
	{
		ComputerAnalysisData result = getAnalysisResult();
		if (result == null)
		{
			// Creates the result record on first write, and the cascade then saves it along with
			// the job.
			setAnalysisResult(result = new ComputerAnalysisData());
		}
		result.setAnalysisData(analysisData);
	}

	@NotNull
	public boolean getRequiresTranscoding()
	{
		return requiresTranscoding;
	}

	public void setRequiresTranscoding(boolean requiresTranscoding)
	{
		this.requiresTranscoding = requiresTranscoding;
	}

	@Type(UuidUserType.class)
	@Column(nullable = false)
	public UUID getSignature()
	{
		return signature;
	}

	public void setSignature(UUID signature)
	{
		this.signature = signature;
	}

	/**
	 * The idx order column keeps the list order across loads, so videos come back in the order
	 * given to the constructor.
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "computer_analysis_job_video_file", joinColumns = @JoinColumn(name = "computer_analysis_job_id", nullable = false) ,
		inverseJoinColumns = @JoinColumn(name = "video_file_id", nullable = false) )
	@OrderColumn(name = "idx", nullable = false)
	public List<VideoFile> getVideoFiles()
	{
		return videoFiles;
	}

	public void setVideoFiles(List<VideoFile> videoFiles)
	{
		this.videoFiles = videoFiles;
	}

	@Transient
	public void setRunning(boolean running)
	{
		this.running = running;
	}

	@Transient
	public boolean isRunning()
	{
		return running;
	}

	@Override
	@Transient
	public JobProgress getProgress()
	{
		return progress;
	}

	@Transient
	public boolean updateProgress(String message, int percentComplete)
	{
		// Returns whatever JobProgress.update reports for this message and percentage.
		return progress.update(message, percentComplete);
	}

	@Transient
	public void resetUploads()
	{
		// Clearing first keeps repeated calls from adding duplicate entries; each video gets one
		// QUEUED entry, in list order.
		uploadFiles.clear();
		videoFiles.forEach(video -> uploadFiles.add(new ComputerAnalysisJobUploadFile(video,
				ComputerAnalysisJobUploadFile.UploadState.QUEUED)));
	}

	@Transient
	public boolean isDeleted()
	{
		// Reads only the deletion timestamp, so a job in the DELETED state whose timestamp is null
		// still reports false.
		return jobDeletionTimeStamp != null;
	}

	@NotNull
	public Date getStartTimeStamp()
	{
		return startTimeStamp;
	}

	public void setStartTimeStamp(Date startTimeStamp)
	{
		this.startTimeStamp = startTimeStamp;
	}

	@NotNull
	public Date getEndTimeStamp()
	{
		return endTimeStamp;
	}

	public void setEndTimeStamp(Date endTimeStamp)
	{
		this.endTimeStamp = endTimeStamp;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "device_id")
	public Device getDevice()
	{
		return device;
	}

	public void setDevice(Device device)
	{
		this.device = device;
	}

	@Override
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "owner_id", nullable = true)
	public PssUserOrGroup getOwner()
	{
		return owner;
	}

	public void setOwner(PssUserOrGroup owner)
	{
		this.owner = owner;
	}

	@Override
	@Transient
	public Map<PssUserOrGroup, ShareDetails> getShares()
	{
		// Callers using the OwnedItem contract must handle a null shares map for jobs.
		return null;
	}

	@Override
	@Transient
	public int getUserRelationship()
	{
		// Always 0, whatever the user.
		return 0;
	}

	@Transient
	public List<ComputerAnalysisJobUploadFile> getUploadFiles()
	{
		return this.uploadFiles;
	}

	@Transient
	public void setUploadFiles(List<ComputerAnalysisJobUploadFile> uploadFiles)
	{
		this.uploadFiles = uploadFiles;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "incident_id")
	public Incident getIncident()
	{
		return incident;
	}

	public void setIncident(Incident incident)
	{
		this.incident = incident;
	}

	@Transient
	public String getComputerAnalysisAuditDescription()
	{
		// Produces text like "job=<uuid>, type=FACE_TRACKING, start=<date>, end=<date>", with
		// dates rendered by Date.toString.
		return "job=" + getSignature()
				+ ", type=" + getType()
				+ ", start=" + getStartTimeStamp()
				+ ", end=" + getEndTimeStamp();
	}

}
