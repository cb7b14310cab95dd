/*
 * Reply about one device and camera; responseData is a string whose meaning follows responseType.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

public class StreamCommandResponseAdto {
	public String customerId;
	public String deviceId;
	public String cameraId;
	public StreamCommandReponseType responseType;
	public String responseData; 
}
