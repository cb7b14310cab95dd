package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * Reported information about a WB's connected to network 
 */
public class ConnectedNetworkConfig implements Serializable {
	private static final long serialVersionUID = -935333635010921215L;
	
	/**
	 * Used whenever no priority has been set.
	 */
	public static final int DEFAULT_NETWORK_PRIORITY = 10;
	
	private WifiMode mode;
	private boolean hidden;
	private WifiSecurity security;
	private WifiKey key;
	/**
	 * No setter exists, so a priority only comes in through deserialisation.
	 */
	private Integer priority;
	
	protected ConnectedNetworkConfig() {		
	}
	
	public ConnectedNetworkConfig(WifiMode mode, boolean hidden, WifiSecurity security, WifiKey key) {
		this.mode = mode;
		this.hidden = hidden;
		this.security = security;
		this.key = key;
	}
	
	/**
	 * @return the wifiMode
	 */
	public WifiMode getMode() {
		return mode;
	}
	/**
	 * @param mode the wifiMode to set
	 */
	public void setMode(WifiMode mode) {
		this.mode = mode;
	}
	
	/**
	 * @return the hidden
	 */
	public boolean isHidden() {
		return hidden;
	}
	/**
	 * @param hidden the hidden to set
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	/**
	 * @return the security
	 */
	public WifiSecurity getSecurity() {
		return security;
	}
	/**
	 * @param security the security to set
	 */
	public void setSecurity(WifiSecurity security) {
		this.security = security;
	}
	/**
	 * @return the key
	 */
	public WifiKey getKey() {
		return key;
	}
	/**
	 * @param key the key to set
	 */
	public void setKey(WifiKey key) {
		this.key = key;
	}
	
	/**
	 * @return the priority
	 */
	public Integer getPriority() {
		// Never returns null; an absent priority gives 10.
		return priority != null ? priority : DEFAULT_NETWORK_PRIORITY;
	}

}
