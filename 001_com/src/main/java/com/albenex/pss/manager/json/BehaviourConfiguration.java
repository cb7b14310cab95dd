/*
 * Pairs a connection with three flags for WebSocket streaming, docking and upload, all false until
 * set.
 */
package com.albenex.pss.manager.json;

import java.io.Serializable;

public class BehaviourConfiguration implements Serializable {
	private static final long serialVersionUID = 4180440216140586548L;
	
	private ConnectionHandle connection;
	private boolean wsStreamEnabled;
	private boolean dockingAllowed;
	private boolean uploadEnabled;
	
	/**
	 * Leaves connection null as well as all flags false.
	 */
	protected BehaviourConfiguration() {		
	}
	
	/**
	 * The connection is fixed at construction; only the flags have setters.
	 */
	public BehaviourConfiguration(ConnectionHandle connection) {
		this.connection = connection;
	}
	
	public ConnectionHandle getConnection() {
		return connection;
	}
	
	public boolean getWsStreamEnabled() {
		return wsStreamEnabled;
	}
	
	public void setWsStreamEnabled(boolean wsStreamEnabled) {
		this.wsStreamEnabled = wsStreamEnabled;
	}

	public boolean getDockingAllowed() {
		return dockingAllowed;
	}

	public void setDockingAllowed(boolean dockingAllowed) {
		this.dockingAllowed = dockingAllowed;
	}

	public boolean getUploadEnabled() {
		return uploadEnabled;
	}

	public void setUploadEnabled(boolean uploadEnabled) {
		this.uploadEnabled = uploadEnabled;
	}

}
