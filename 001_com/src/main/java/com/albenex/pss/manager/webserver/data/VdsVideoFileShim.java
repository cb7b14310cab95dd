package com.albenex.pss.manager.webserver.data;

import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.io.Serializable;
import java.util.Date;

import org.hibernate.Hibernate;

/**
 * This is a class to record some of the useful details of a video from within the 
 * context of an export request - but preventing any or excessive lazy-loading from
 * an undecorated videoFile
 */
public class VdsVideoFileShim implements Serializable 
{
	private static final long serialVersionUID = -8842646761823236544L;
	private Long id;
	private String urn;
	private Date startTimeStamp;
	private Date recordingEndTimeStamp;
	private String deviceOperatorName;
	
	@SuppressWarnings("unused")
	private VdsVideoFileShim()
	{
	}
	
	/**
	 * Copies the fields now so later reads never touch the VideoFile. The operator name is taken
	 * only if Hibernate already loaded it; otherwise it stays null, avoiding a lazy load. id is
	 * never set here.
	 */
	public VdsVideoFileShim(VideoFile vid)
	{
		assert vid != null;
		this.urn = vid.getUrn();
		this.startTimeStamp = vid.getStartTimeStamp();
		this.recordingEndTimeStamp = vid.getEndTimeStamp();
		PssUserOrGroup operator = vid.getOperator();
		if (operator != null && Hibernate.isInitialized(operator))
		{
			this.deviceOperatorName = operator.getUsername();
		}
	}
	
	public Date getStartTimeStamp() {
		return startTimeStamp;
	}
	
	
	public Date getRecordingEndTimeStamp() {
		return recordingEndTimeStamp;
	}
	
	
	public String getUrn() {
		return urn;
	}
	
	public Long getId() {
		return this.id;
	}
	
	public String getDeviceOperatorName()
	{
		return this.deviceOperatorName;
	}
	
}
