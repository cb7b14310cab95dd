/*
 * Holds one batch of changes to be applied to a single dockcontroller, identified by did. A null
 * reference field or a false primitive flag means "leave unchanged", and Boolean wrappers give
 * three values so that false can still be sent. Callers fill the public fields directly or through
 * the grouped setters. Some setters also reset related fields: setTempState nulls cancelTempState,
 * and setConnected(true) marks the device visible. Because of this, the order of calls can change
 * the result. toString prints only the fields that carry a value.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.model.AgentConfiguration;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.model.DockControllerBasState;
import com.albenex.pss.manager.model.StaticNetworkOptions;
import com.albenex.pss.manager.model.TouchAssignChargeCriteria;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.util.DateUtil;

import java.net.InetAddress;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A status update to a dockcontroller. Fields that are non-null or true carry values to be applied.
 */
public class DockControllerStatusUpdate {
    /**
     * A single shared user-type PssUserOrGroup labelled CLEAR with new-user credentials, built
     * once at class load. Being one static instance, it is a non-null value that can be recognised
     * by identity, unlike null, which here means no change.
     */
    public static final PssUserOrGroup CLEAR_USER = new PssUserOrGroup (PssUserOrGroup.PssUserType.USER,Credentials.forNewUser(),"CLEAR");
    /**
     * A marker Date at epoch millisecond 0, built once. Like CLEAR_USER, it is non-null and so is
     * distinguishable from the null that means no change.
     */
    public static final Date CLEAR_DATE = DateUtil.toDate(Instant.ofEpochMilli(0));
    
    /**
     * The only final field and the only one the constructor sets. Every other field starts null or
     * false, so a fresh update requests nothing.
     */
    public final String did;
    public String shortId;
	public String serial;
	public String macAddress;
	public String rawHardwareRevision;
	public List<String> upgradeExtraHwRevs;
	public DockControllerController.Mode mode;
	public String basestationUuid;
	public String basestationHost;
	public Boolean connected;
	/**
	 * tempState asks for a temporary state, cancelTempState names a state to cancel (via
	 * clearTempState), and clearAnyTempState is the flag that setConnected writes.
	 */
	public DockControllerTempState tempState;
	public DockControllerTempState cancelTempState;
	public boolean clearAnyTempState;
	public InetAddress ipV4Address;
	public InetAddress ipV6Address;
	public String clientName;
	public DockControllerConfiguration.NetworkingType networkType;
	public StaticNetworkOptions staticNetworkOptions;
	public String svnUrlTail;
	public String imgUuid;
	public String agentId;
	public String apiHost;
	public Integer apiPort;
	public Boolean apiSsl;
	public String apiKey;
	public Boolean configureSupported;
	public Boolean restartSupported;
	public Boolean uploadLogsSupported;
	public Boolean upgradeSupported;
	public DockControllerExternalAgentController agent;
	/**
	 * A primitive flag like this one can only request something: its default, false, is the same
	 * as not asking.
	 */
	public boolean upgradeRequired;
	/**
	 * Paired with setBandwidthRule. toString shows the rule whenever that flag is true, even when
	 * the rule itself is null, so the flag, not nullness, marks it as carried.
	 */
	public VdsSiteBandwidthRule bandwidthRule;
	public boolean setBandwidthRule;
	public DeviceDeleted deleted;
	public boolean clearIPAddress;
	public AuditLocation location;
	public Date firstSeen;
	public Date lastSeen;
	public String hwRev;
	public DockControllerController.DockType type;
	public Date deletionTime;
	public Long maxUploadSpeed_bps;
	public Boolean highPriority;
	public String useRfidReaderFrom;
	public boolean setRfidConfig;
	public Boolean useDefaultDeviceSettings;
	public TouchAssignChargeCriteria touchAssignChargeCriteria;
	public PssUserOrGroup autoChangeOwner;
	public DockControllerBasState basState;
	public Date basBootstrapRequestTime;
	public Boolean basEnabled;
	public Date basDisableRequestTime;
	public Boolean basKeyInstalled;
	public String timeZone;
	public Map<CustomField,Variant> offloadDefaults;

	public DockControllerStatusUpdate(String did) {
        this.did = did;
    }



	/**
	 * Both fields are written on every call, so a later call replaces clearAnyTempState even with
	 * false. Only connected=true also sets deleted to VISIBLE. For example, setConnected(false,
	 * true) leaves deleted as it was.
	 */
	public void setConnected(boolean connected, boolean clearTempState) {
		this.connected = connected;
		this.clearAnyTempState = clearTempState;
		if (connected) {
			deleted = DeviceDeleted.VISIBLE;
		}
	}

	/**
	 * Nulls cancelTempState so the update does not also cancel a state. A later clearTempState
	 * call still sets it again, so call order decides the outcome.
	 */
	public void setTempState(DockControllerTempState tempState) {
		this.tempState = tempState;
		this.cancelTempState = null;
	}
	
	/**
	 * Records only which state to cancel and does not reset tempState, so a state set earlier in
	 * the same update travels alongside the cancel.
	 */
	public void clearTempState(DockControllerTempState tempState) {
		this.cancelTempState = tempState;
	}

	/**
	 * All five fields are overwritten together, so a null argument puts that field back to "no
	 * change".
	 */
	public void setDeviceInfo(String shortId, String serial, String rawHardwareRevision, List<String> upgradeExtraHwRevs, DockControllerController.Mode mode) {
		this.shortId = shortId;
		this.serial = serial;
		this.rawHardwareRevision = rawHardwareRevision;
		this.upgradeExtraHwRevs = upgradeExtraHwRevs;
		this.mode = mode;
	}

	public void setAssociation(String basestationUuid, String basestationHost) {
		this.basestationUuid = basestationUuid;
		this.basestationHost = basestationHost;
	}

	public void setSoftware(String svnUrlTail, String imgUuid) {
		this.svnUrlTail = svnUrlTail;
		this.imgUuid = imgUuid;
	}
	
	/**
	 * All seven fields are written unconditionally, including nulls, replacing anything from an
	 * earlier setConfig call.
	 */
	public void setConfig(DockControllerConfiguration.NetworkingType networkType, StaticNetworkOptions staticNetworkOptions, String agentId, String apiHost, Integer apiPort, Boolean apiSsl, String apiKey) {
		this.networkType = networkType;
		this.staticNetworkOptions = staticNetworkOptions;
		this.agentId = agentId;
		this.apiHost = apiHost;
		this.apiPort = apiPort;
		this.apiSsl = apiSsl;
		this.apiKey = apiKey;
	}

	/**
	 * agentId and staticNetworkOptions are always written, the four API fields only when
	 * agentConfig is non-null, and networkType never. For example, setConfig(id, opts, null) after
	 * a call that set apiPort 443 keeps 443.
	 */
	public void setConfig(String agentId, StaticNetworkOptions staticNetworkOptions, AgentConfiguration agentConfig) {
		this.agentId = agentId;
		this.staticNetworkOptions = staticNetworkOptions;
        if (agentConfig != null) {
            this.apiHost = agentConfig.getApiHost();
            this.apiPort = agentConfig.getApiPort();
            this.apiSsl = agentConfig.getApiSsl();
            this.apiKey = agentConfig.getApiKey();
        }
	}

	public void setCapabilities(Boolean configureSupported, Boolean restartSupported, Boolean uploadLogsSupported,
			Boolean upgradeSupported) {
		this.configureSupported = configureSupported;
		this.restartSupported = restartSupported;
		this.uploadLogsSupported = uploadLogsSupported;
		this.upgradeSupported = upgradeSupported;
	}

	public void setLocation(AuditLocation location) {
		this.location = location;
	}

	public void setMaxUploadSpeed_bps(Long maxUploadSpeed_bps) {
		this.maxUploadSpeed_bps = maxUploadSpeed_bps;
	}

	public void setBasState(DockControllerBasState basState) {
		this.basState = basState;
	}

    public void setBasBootstrapRequestTime(Date basBootstrapRequestTime) {
        this.basBootstrapRequestTime = basBootstrapRequestTime;
    }
    public void setBasEnabled(Boolean basEnabled) {
        this.basEnabled = basEnabled;
    }
    public void setBasKeyInstalled(Boolean basKeyInstalled) {
        this.basKeyInstalled = basKeyInstalled;
    }
    public void setBasDisableRequestTime(Date basDisableRequestTime) {
        this.basDisableRequestTime = basDisableRequestTime;
    }

    /**
     * Appends only fields that are non-null, or true for the primitive flags, so an update
     * changing two things prints two entries. apiKey appears only as *** so its value is not
     * printed.
     */
    @Override
    public String toString() {
        return "DockControllerStatusUpdate ["
                + (shortId != null ? " shortId=" + shortId : "")
                + (serial != null ? " serial=" + serial : "")
                + (rawHardwareRevision != null ? " rawHardwareRevision=" + rawHardwareRevision : "")
                + (upgradeExtraHwRevs != null ? " upgradeExtraHwRevs=" + upgradeExtraHwRevs : "")
                + (mode != null ? " mode=" + mode : "")
                + (basestationUuid != null ? " basestationUuid=" + basestationUuid : "")
                + (basestationHost != null ? " basestationHost=" + basestationHost : "")
                + (connected != null ? " connected=" + connected : "")
                + (tempState != null ? " state=" + tempState : "")
                + (cancelTempState != null ? " clearstate=" + cancelTempState : "")
                + (ipV4Address != null ? " ipV4Address=" + ipV4Address : "")
                + (ipV6Address != null ? " ipV6Address=" + ipV6Address : "")
                + (clientName != null ? " clientName=" + clientName : "")
                + (networkType != null ? " networkType=" + networkType : "")
                + (staticNetworkOptions != null ? " staticNetworkOptions=" + staticNetworkOptions : "")
                + (svnUrlTail != null ? " svnUrlTail=" + svnUrlTail : "")
                + (imgUuid != null ? " imgUuid=" + imgUuid : "")
                + (agentId != null ? " agentId=" + agentId : "")
                + (apiHost != null ? " apiHost=" + apiHost : "")
                + (apiPort != null ? " apiPort=" + apiPort : "")
                + (apiSsl != null ? " apiSsl=" + apiSsl : "")
                + (apiKey != null ? " apiKey=***" : "")
                + (configureSupported != null ? " configureSupported=" + configureSupported : "")
                + (restartSupported != null ? " restartSupported=" + restartSupported : "")
                + (uploadLogsSupported != null ? " uploadLogsSupported=" + uploadLogsSupported : "")
                + (upgradeSupported != null ? " upgradeSupported=" + upgradeSupported : "")
                + (agent != null ? " agent=" + agent : "")
                + (upgradeRequired ? " upgradeRequired=" + upgradeRequired : "")
                + (setBandwidthRule ? " bandwidthRule=" + bandwidthRule : "")
                + (deleted != null ? " deleted=" + deleted : "")
                + (clearIPAddress ? " clearIPAddress=" + clearIPAddress : "")
                + (maxUploadSpeed_bps != null ? " maxUploadSpeed_bps=" + maxUploadSpeed_bps : "")
                + (highPriority != null ? " highPriority=" + highPriority : "")
                + (useDefaultDeviceSettings != null ? " useDefaultDeviceSettings=" + useDefaultDeviceSettings : "")
                + (touchAssignChargeCriteria != null ? " touchAssignChargeCriteria=" + touchAssignChargeCriteria : "")
                + (autoChangeOwner != null ? " autoChangeOwner=" + autoChangeOwner : "")
                + (basState != null ? " basState=" + basState : "")
                + (basBootstrapRequestTime != null ? " basBootstrapRequestTime=" + basBootstrapRequestTime : "")
                + (basDisableRequestTime != null ? " basDisableRequestTime=" + basDisableRequestTime : "")
                + (timeZone != null ? " timZone=" + timeZone : "")
                + (macAddress != null ? " macAddress=" + macAddress : "")
                + "]";
    }
}
