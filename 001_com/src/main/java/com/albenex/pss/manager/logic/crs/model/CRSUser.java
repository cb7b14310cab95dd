/*
 * Username and password pair filled from the constructor's two arguments.
 */
package com.albenex.pss.manager.logic.crs.model;

public class CRSUser {

	public String Username;
	public String Password;

	public CRSUser(String user, String password) {
		this.Username = user;
		this.Password = password;
	}

}
