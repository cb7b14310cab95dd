/*
 * Transfer object for an APN record that copies its network codes and user name but not its
 * password.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Apn;

public class ApnAdto {
	public long id;
	public String mcc;
	public String mnc;
	public String apn;
	public String user;
	public String password;
	
	public ApnAdto() {
		
	}
	public ApnAdto(Apn apn) {
		this.id = apn.getId();
		this.mcc = apn.getMobileCountryCode();
		this.mnc = apn.getMobileNetworkCode();
		this.apn = apn.getApn();
		this.user = apn.getUserName();
		// The password is always the "-(noChange)-" marker, whatever is stored.
		this.password = "-(noChange)-";
	}
}
