package com.albenex.pss.manager.model;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 *         Filters computer analysis jobs based on various criteria specified by the user.
 */
public class ComputerAnalysisJobFilter implements CollectionUtil.Filter<ComputerAnalysisJob>
{
	/**
	 * State flags are distinct bits so several can be ORed into states; ALL_STATES is 1+2+4+8+16 =
	 * 31.
	 */
	public static final int PENDING = 1;
	public static final int RUNNING = 2;
	public static final int SUCCEEDED = 4;
	public static final int FAILED = 8;
	public static final int ENDED = 16;
	public static final int ALL_STATES = 31;

	public String signatureLike;

	public OwnedItemVisibility visibility = OwnedItemVisibility.FILTER_INCLUDE_NON_DELETED;

	public int states = ALL_STATES;

	public Long id;

	/**
	 * Range of job creation times, and latest job completion time.
	 */
	public Instant createStartDateTime;

	public Instant createEndDateTime;

	public Instant completeEndDateTime;

	/**
	 * The types of analysis jobs to select.
	 */
	public List<ComputerAnalysisJob.AnalysisType> analysisType;

	/**
	 * Start and end times of the video files to be included in the search.
	 */
	public Instant videoStartDateTime;

	public Instant videoEndDateTime;

	public ComputerAnalysisJobFilter withAnalysisTypes(ComputerAnalysisJob.AnalysisType... types)
	{
		analysisType = new ArrayList<>();
		for (ComputerAnalysisJob.AnalysisType type : types)
		{
			analysisType.add(type);
		}
		return this;
	}

	public ComputerAnalysisJobFilter withVideoStartEndTime(Instant startTime, Instant endTime)
	{
		videoStartDateTime = startTime;
		videoEndDateTime = endTime;
		return this;
	}

	/**
	 * All set criteria must hold; null or default fields are skipped, and the video times are not
	 * checked, as the query does not apply them either. When states is ALL_STATES the state check
	 * is skipped entirely, so a state mapping to 0 still passes.
	 */
	public boolean matches(ComputerAnalysisJob job)
	{
		if (id != null && !id.equals(job.getId()))
		{
			return false;
		}

		if (states != ALL_STATES && (getState(job) & states) == 0)
		{
			return false;
		}

		// Needs a non-null signature on the job whenever signatureLike is set.
		if (signatureLike != null && !SqlUtil.sqlLike(job.getSignature().toString(), signatureLike))
		{
			return false;
		}

		if (visibility != null && !visibility.isItemVisible(job, job.isDeleted(), false))
		{
			return false;
		}

		if (analysisType != null && !analysisType.contains(job.getType()))
		{
			return false;
		}

		// As in the query, the creation range is half open and the completion time must be before
		// its end.
		if (createStartDateTime != null && DateUtil.isBefore(job.getJobCreationTimeStamp(), DateUtil.toDate(createStartDateTime)))
		{
			return false;
		}

		if (createEndDateTime != null && !DateUtil.isBefore(job.getJobCreationTimeStamp(), DateUtil.toDate(createEndDateTime)))
		{
			return false;
		}

		if (completeEndDateTime != null && (job.getJobCompletionTimeStamp() == null
				|| !DateUtil.isBefore(job.getJobCompletionTimeStamp(), DateUtil.toDate(completeEndDateTime))))
		{
			return false;
		}
		return true;
	}

	/**
	 * Maps a job state to one flag bit. Active states split on the in-memory running flag, so a
	 * READY job counts as RUNNING only while isRunning is true.
	 */
	private int getState(ComputerAnalysisJob job)
	{
		switch (job.getState())
		{
			case QUEUED:
			case UPLOADING:
			case UPLOADED:
			case ANALYSING:
			case TRANSCODING:
			case READY:
				return job.isRunning() ? RUNNING : PENDING;
			case SUCCEEDED:
				return SUCCEEDED;
			case FAILED:
				return FAILED;
			case DELETED:
			case CANCELLED:
				return ENDED;
			default:
				return 0;
		}
	}

	/**
	 * Returns the job itself when it matches, otherwise null.
	 */
	@Override
	public ComputerAnalysisJob filter(ComputerAnalysisJob oldJob)
	{
		if (matches(oldJob))
		{
			return oldJob;
		}
		return null;
	}

	/**
	 * If owned and/or supervised is set, only owned and/or supervised items are visible; otherwise any item the
	 * user's permissions allow. Live items are only visible if includeLive is set.
	 */
	public void setVisibility(boolean includeLive, boolean owned, boolean supervised,
			UserPermissionProvider permissions)
	{
		// Builds a bit mask: MANAGE_ALL sets 0x1f (bits 1, 2, 4, 8 and 16), MANAGE_OWN sets bit 1
		// and MANAGE_SUPERVISED bit 8. Example: OWN plus SUPERVISED gives 9.
		int visibility = 0;
		if (permissions.hasPermission(PssPermission.COMPUTER_ANALYSIS_MANAGE_ALL))
		{
			visibility |= 0x1f;
		}
		if (permissions.hasPermission(PssPermission.COMPUTER_ANALYSIS_MANAGE_OWN))
		{
			visibility |= 1;
		}
		if (permissions.hasPermission(PssPermission.COMPUTER_ANALYSIS_MANAGE_SUPERVISED))
		{
			visibility |= 8;
		}

		// Without includeLive no live item is visible, while deleted visibility keeps the
		// permission mask.
		int liveVisibility = includeLive ? visibility : 0;
		int deletedVisibility = visibility;
		// owned/supervised narrow the permitted mask and never widen it. Example: permissions 0x1f
		// with only owned set give 0x1f & 1 = 1.
		if (owned || supervised)
		{
			int filter = 0;
			if (owned)
			{
				filter |= 1;
			}
			if (supervised)
			{
				filter |= 8;
			}
			liveVisibility &= filter;
			deletedVisibility &= filter;
		}

		this.visibility = new OwnedItemVisibility(permissions.getLoggedInUser(),
				liveVisibility, deletedVisibility, false);
	}

}
