/*
 * View of a ComputerAnalysisJob for the API. The constructor flattens the job's fields, adds the
 * incident id and signature only when the incident is loaded, and copies the analysis data only on
 * request. equals and hashCode compare these flattened values, so two views of one job differ once
 * its state or progress changes.
 */
package com.albenex.pss.manager.webserver.api.dto;

import static com.albenex.pss.util.ObjectUtil.areEqual;
import static org.hibernate.Hibernate.isInitialized;

import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.ComputerAnalysisJob.AnalysisState;
import com.albenex.pss.manager.model.ComputerAnalysisJob.AnalysisType;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.util.ObjectUtil;

import java.util.Date;

public class ComputerAnalysisAdto {
	
	public Long id;
	public Date creationTime;
	public Date completionTime;
	public String signature;
	
	public AnalysisState state;
	public AnalysisType type;
	public String analysisData;
	public String allowedActions;
	
	public Date startTimeStamp;
	public Date endTimeStamp;
	
	public Long incidentId;
	public String incidentSig;
	
	public String typeText;
	
	public String progressMessage;
	public int progressPercent;

	public ComputerAnalysisAdto(
			ComputerAnalysisJob job,
			String allowedActions,
			boolean includeData, 
			String localisedTypeDescription) {
		this.id = job.getId();
		this.creationTime = job.getJobCreationTimeStamp();
		this.completionTime = job.getJobCompletionTimeStamp();
		// getSignature must return non-null; only its string form is kept.
		this.signature = job.getSignature().toString();
		this.state = job.getState();
		this.type = job.getType();
		this.allowedActions = allowedActions;
		
		Incident incident = job.getIncident();
		// isInitialized keeps this from touching an unloaded Hibernate proxy: an uninitialized
		// incident leaves both incident fields null and triggers no load.
		if((incident != null) && (isInitialized(incident))) {
			this.incidentId = incident.getId();
			this.incidentSig = incident.getSignature();
		}
		
		this.startTimeStamp = job.getStartTimeStamp();
		this.endTimeStamp = job.getEndTimeStamp();
		
		// When includeData is false, analysisData stays null, so equals sees this view as
		// different from one built with data.
		if(includeData) {
			this.analysisData = job.getAnalysisData();
		}
		
		this.typeText = localisedTypeDescription;
		
		// Without progress, the message stays null and the percent stays 0.
		if(job.getProgress() != null) {
			this.progressMessage = job.getProgress().getStatusMessage();
			this.progressPercent = job.getProgress().getPercentComplete();
		}
	}
	
	// this.analysisData isn't considered here.
	@Override
	public int hashCode() {
		// Hashes a subset of the fields that equals compares, which keeps equal objects hashing
		// alike.
		return ObjectUtil.hashCode(id, state, progressMessage, progressPercent);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof ComputerAnalysisAdto)) {
			return false;
		}
		ComputerAnalysisAdto other = (ComputerAnalysisAdto)o;
		
		// startTimeStamp, endTimeStamp, the incident fields and typeText are not compared, so
		// views that differ only in those are equal.
		return 	areEqual(other.id, this.id) &&
				areEqual(other.creationTime, this.creationTime) &&
				areEqual(other.completionTime, this.completionTime) &&
				areEqual(other.signature, this.signature) &&
				areEqual(other.state, this.state) &&
				areEqual(other.type, this.type) &&
				areEqual(other.allowedActions, this.allowedActions) &&
				areEqual(other.analysisData, this.analysisData) &&
				areEqual(other.progressMessage, this.progressMessage) &&
				areEqual(other.progressPercent, this.progressPercent);
	}

}
