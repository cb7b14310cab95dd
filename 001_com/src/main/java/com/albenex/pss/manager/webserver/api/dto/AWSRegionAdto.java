/*
 * Holds an AWS region name plus a display key made from it. For example, eu-west-1 gives
 * awsRegion_eu_west_1.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class AWSRegionAdto {
	public String name;
	public String display; 
	public AWSRegionAdto(String regionName) {
		this.display = String.format("awsRegion_%s", regionName.replaceAll("-", "_"));
		this.name = regionName;
	}

}
