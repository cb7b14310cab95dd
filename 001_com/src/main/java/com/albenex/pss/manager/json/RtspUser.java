/*
 * Describes one RTSP user whose identity for equality, hashing and ordering is the username alone.
 * Password and ha1 are kept as redacted fields, and the event tags the entry with a data change.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.util.DataEvent;

import java.io.Serializable;

public class RtspUser implements Serializable, Comparable<RtspUser> {

	private static final long serialVersionUID = -2642278815739503938L;

	private String username;
	private DataEvent event;

	@JsonRedact
	private String ha1;
	
	@JsonRedact
	private String password;
	
	private boolean autoGenerateHa1;

	protected RtspUser() {}

	public RtspUser(String username) {
		this.username = username;
	}
	
	public RtspUser(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public int hashCode() {
		// Requires a non-null username; two users with the same name but different passwords count
		// as equal.
		return username.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this
		    || obj instanceof RtspUser && username.equals(((RtspUser) obj).username);
	}

	@Override
	public int compareTo(RtspUser u) {
		// Ordering is String.compareTo on usernames, so uppercase names sort before lowercase
		// ones.
		return username.compareTo(u.username);
	}
	
	@Override
	public String toString() {
		// Shows only the event and username, keeping ha1 and password out of logs.
		return event + " " + username;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}

	public DataEvent getEvent() {
		return event;
	}
	
	public void setEvent(DataEvent event) {
		this.event = event;
	}
	
	public String getHa1() {
		return ha1;
	}
	
	public void setHa1(String ha1) {
		this.ha1 = ha1;
	}

	public boolean getAutoGenerateHa1() {
		return autoGenerateHa1;
	}

	public void setAutoGenerateHa1(boolean autoGenerateHa1) {
		this.autoGenerateHa1 = autoGenerateHa1;
	}
}
