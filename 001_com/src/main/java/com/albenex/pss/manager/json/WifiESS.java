/*
 * Describes one saved WiFi network on a given interface. It is identified by interface MAC plus
 * SSID, and carries a data event marking it as added or changed. The main constructor stores
 * either a plain key or PEAP credentials, depending on security. The copy constructor reuses every
 * field but swaps in a new event.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.util.DataEvent;

import java.io.Serializable;

public class WifiESS implements Serializable { // extended service set

	private static final long serialVersionUID = 5346979785228495927L;

	private String interfaceMac;
	private WifiSSID ssid;
	private DataEvent event;
	
	private WifiMode mode;
	private boolean hidden;
	private int priority;
	private WifiSecurity security;
	
	// for PEAP-MSCHAPv2 only eap_credentials is set, otherwise only key
	private WifiKey key;
	private ExtensibleAuthAdto eap_credentials;
	
	private WifiSignalThreshold signalThreshold;
	
	private boolean ignore_24xx_mhz; // don't connect on 2.4xx MHz channels
	private boolean ignore_5xxx_mhz; // don't connect on 5.xxx MHz channels
	private boolean only_off_charger; // enable WiFi only when the unit is off its charger

	protected WifiESS() {}
	
	/**
	 * pss4DockingAllowed is stored inverted as only_off_charger, and identity is used only for
	 * wpa2_peap_mschapv2.
	 */
	public WifiESS(String interfaceMac, WifiSSID ssid,
		WifiMode mode, boolean hidden, int priority, WifiSecurity security, WifiKey key, String identity,
		WifiSignalThreshold signalThreshold, boolean ignore24xxMhz, boolean ignore5xxxMhz, boolean pss4DockingAllowed) {
		
		this.interfaceMac = interfaceMac;
		this.ssid = ssid;
		// New entries always start marked as added.
		this.event = DataEvent.add;
		
		this.mode = mode;
		this.hidden = hidden;
		this.priority = priority;
		this.security = security;
		this.signalThreshold = signalThreshold;
		this.ignore_24xx_mhz = ignore24xxMhz;
		this.ignore_5xxx_mhz = ignore5xxxMhz;

		// Example: pss4DockingAllowed true gives only_off_charger false.
		this.only_off_charger = !pss4DockingAllowed;
		
		if (security == WifiSecurity.wpa2_peap_mschapv2) {
			// For PEAP the key's text becomes the EAP password and key stays null; this requires
			// key to be non-null.
			this.eap_credentials = new ExtensibleAuthAdto(identity, key.getText());
			this.key = null;
		} else this.key = key;
	}
	
	// shallow copy
	public WifiESS(WifiESS ess, DataEvent event) {
		this.interfaceMac = ess.interfaceMac;
		this.ssid = ess.ssid;
		this.event = event;
		
		this.mode = ess.mode;
		this.hidden = ess.hidden;
		this.priority = ess.priority;
		this.security = ess.security;
		this.key = ess.key;
		this.eap_credentials = ess.eap_credentials;
		this.signalThreshold = ess.signalThreshold;
		this.ignore_24xx_mhz = ess.ignore_24xx_mhz;
		this.ignore_5xxx_mhz = ess.ignore_5xxx_mhz;
		this.only_off_charger = ess.only_off_charger;
	}

	@Override
	public int hashCode() {
		// Needs non-null interfaceMac and ssid; equal entries differ at most in settings other
		// than MAC and SSID.
		return interfaceMac.hashCode() + ssid.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this ||
			obj instanceof WifiESS && ((WifiESS)obj).interfaceMac.equals(interfaceMac) && ((WifiESS)obj).ssid.equals(ssid);
	}
	
	@Override
	public String toString() {
		// Shows only the event, MAC and SSID, so no key material is printed.
		return event + " " + interfaceMac + "/" + ssid;
	}
	
	public String getInterfaceMac() {
		return interfaceMac;
	}

	public WifiSSID getSsid() {
		return ssid;
	}

	public void setSsid(WifiSSID ssid) {
		this.ssid = ssid;
	}

	public DataEvent getEvent() {
		return event;
	}

	public void setEvent(DataEvent event) {
		this.event = event;
	}

	public WifiMode getMode() {
		return mode;
	}

	public void setMode(WifiMode mode) {
		this.mode = mode;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public WifiSecurity getSecurity() {
		return security;
	}

	public void setSecurity(WifiSecurity security) {
		this.security = security;
	}

	public WifiKey getKey() {
		return key;
	}

	public void setKey(WifiKey key) {
		this.key = key;
	}
	
	/**
	 * Inverse of the docking flag passed to the main constructor.
	 */
	public boolean getOnlyOffCharger() {
		return only_off_charger;
	}
	
}
