/*
 * Pairs one video file with its upload state. ComputerAnalysisJob.resetUploads creates one of
 * these per video, each starting QUEUED.
 */
package com.albenex.pss.manager.model;

public class ComputerAnalysisJobUploadFile
{
	public enum UploadState
	{
		QUEUED, UPLOADING, UPLOADED, FAILED;

	}

	private UploadState state;

	private VideoFile file;

	public ComputerAnalysisJobUploadFile()
	{

	}

	public ComputerAnalysisJobUploadFile(VideoFile file, UploadState state)
	{
		this.file = file;
		this.state = state;
	}

	public UploadState getState()
	{
		return state;
	}

	public void setState(UploadState state)
	{
		this.state = state;
	}

	public VideoFile getFile()
	{
		return file;
	}

	public void setFile(VideoFile file)
	{
		this.file = file;
	}

}
