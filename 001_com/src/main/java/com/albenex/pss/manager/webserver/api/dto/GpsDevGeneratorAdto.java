/*
 * Holds nullable request fields: a start position, a time range, an interval, a method, a device
 * id and an operator.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.Date;

public class GpsDevGeneratorAdto {
	public Double latitude;
	public Double longitude;
	
	public Date startTime;
	public Date endTime;
	public Integer interval;
	public String method;
	public String deviceId;
	public String operator;
}
