/*
 * Holds the SSID and key fields shared by WiFi network DTOs. The SSID is stored as UTF-8 text. The
 * raw bytes are kept only when they don't survive a UTF-8 round trip, and getSsidBytes chooses
 * between the two. The key is either copied or replaced by a fixed marker.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.StringUtil;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.Arrays;

public abstract class WifiNetworkAdtoBase {
	public String ssid;
	public byte[] ssidBytes;
	public String keyText;
	public boolean isHidden;
	public boolean isNew;
	
	public WifiNetworkAdtoBase() {
		
	}
	
	public WifiNetworkAdtoBase(byte[] ssid, boolean isHidden, String keyText, boolean includePassword) {
		this.ssid = new String(ssid, StandardCharsets.UTF_8);
		// At this point ssidBytes is null, so getSsidBytes re-encodes the decoded text. Bytes that
		// are not valid UTF-8 decode to replacement characters, re-encode differently and are
		// kept.
		if(!Arrays.areEqual(ssid, getSsidBytes())){
			this.ssidBytes = ssid;
		}
		this.isHidden = isHidden;
		if(includePassword) {
			this.keyText = keyText;
		} else if (!StringUtil.isEmpty(keyText)){
			this.keyText = "-(noChange)-";
		}
	}

	public byte[] getSsidBytes(){
		// Stored bytes win only when the text is empty or still decodes to the same text. If a
		// client edits ssid, the text wins.
		if(ssidBytes != null && (StringUtil.isEmpty(ssid) || StringUtil.areEqual(new String(ssidBytes, StandardCharsets.UTF_8), ssid))){
			return ssidBytes;
		} else if(ssid == null){
			return null;
		} else {
			return ssid.getBytes(StandardCharsets.UTF_8);
		}
	}
}
