/*
 * Wraps one chunk queued for upload with the ordering data of its export job and the callback that
 * uploads it. Instances sort by job priority, then job creation time, then job id, so every chunk
 * of one job ranks level with the others of that job.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.ccvault.upload.Chunk;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.util.ObjectUtil;

import java.time.Instant;

public class CCVaultPrioritisedChunk implements Comparable<CCVaultPrioritisedChunk> {
	final public long jobId;
	final public Instant creationTimestamp;
	final public Chunk chunk;
	public CCVaultUploadController.ChunkProcess process;
	public ExportJob.ExportJobPriority  priority;
	public boolean abandoned;
	
	public CCVaultPrioritisedChunk( Chunk chunk, ExportJob job ) {
		this.chunk = chunk;
		jobId = job.getId();
		priority = job.getPriority();
		creationTimestamp = job.getJobCreationTimeStamp().toInstant();
	}
	
	public void setProcess( CCVaultUploadController.ChunkProcess process ) {
		this.process = process;
	}
	
	/**
	 * setProcess must have been called first, since process is otherwise null.
	 */
	public void run( Runnable completer ) {
		process.upload( completer );
	}
	
	@Override
	public int compareTo( CCVaultPrioritisedChunk other ) {		
		// The arguments are reversed, so the ExportJobPriority constant with the higher ordinal
		// sorts first. Ties go to the earlier-created job, then to the lower job id.
		int cmp = other.priority.compareTo(priority);
		if( cmp != 0 ) return cmp;
		
		cmp = creationTimestamp.compareTo(other.creationTimestamp);
		if( cmp != 0 ) return cmp;
		
		return Long.compare( this.jobId, other.jobId) ;
	}
	
	@Override
	public boolean equals(Object obj) {
		if( !(obj instanceof CCVaultPrioritisedChunk) )
			return false;

		CCVaultPrioritisedChunk other = (CCVaultPrioritisedChunk) obj;
		// The chunk itself is not compared, so two chunks of the same job are equal, matching
		// compareTo returning 0 for them.
		return priority == other.priority && creationTimestamp.equals( other.creationTimestamp ) && jobId == other.jobId ;
	}
	
	@Override
	public int hashCode() {
		return ObjectUtil.hashCode( jobId, priority, creationTimestamp );
	}
}
