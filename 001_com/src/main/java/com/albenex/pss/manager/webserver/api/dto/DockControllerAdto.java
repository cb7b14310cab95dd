/*
 * Builds a flat snapshot of one dock controller for the web API, with public fields. Most values
 * are copied from a DockControllerController when the object is constructed. The caller supplies
 * the permissions string, bandwidth rule, RFID reader source, localized text accessor and offload
 * defaults. Some fields are derived rather than copied: last-seen time, upgrade eligibility, the
 * crossgrade flag, owner username, public agent address and location. Equality compares only a
 * chosen subset of fields, so two snapshots can be equal while differing in serial, versions or
 * last-seen time.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerConfiguration;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerStatus;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.AgentConfiguration;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DockControllerBasState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.UpgradeStatusAdto;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.UriUtil;

import java.util.Date;
import java.util.List;

public class DockControllerAdto {
    public String id;
    public String name;
    public String serial;
    public boolean connected;
    public DockControllerStatus status;
    public Date lastSeenTime;
    public DockControllerController.DockType type;
    public DockControllerController.DockFamily family;
    public DockControllerController.Mode mode;
    public String allowedActions;
    public String softwareVersion;
    public String hardwareVersion;
    public String vmHost;
    public String address;
    public BandwidthRuleAdto bandwidthRule;
    public long upgradeDownloadProgress;
    public boolean highPriority;
    public DockControllerController.DcAutoUpgradeStatus autoUpgradeStatus;
    public boolean canInitiateUpgrade;
    public DockControllerRfidConfigAdto dockControllerRfidConfig;
    public String location;
    public boolean remote;
    public Long remoteSiteId;
    public boolean useDefaultDeviceSettings;
    public boolean touchAssignFullBatteryRequired;
    public int touchAssignMinChargeTimeMinutes;
    public String autoChangeOwner;
    public DockControllerBasState basState;
    public boolean basEnabled;
    public String timeZone;
    public boolean hasCrossgradeImage;
    public UpgradeStatusAdto upgradeStatus;
    public String macAddress;
    public List<CustomFieldAdto> offloadDefaults;

    /**
     * Address of public agent API which this Dock is connected to
     */
    public String connectedPublicAddress;

    /**
     * Leaves every field at its Java default; only the full constructor below fills the fields
     * from a controller.
     */
    protected DockControllerAdto() {
    }

    /**
     * Reads each value from dc once, so the result does not follow later changes to the
     * controller; ui is used only to pick the localized location text.
     */
    public DockControllerAdto(DockControllerController dc,
                              String allowedActions,
                              BandwidthRuleAdto bandwidthRule,
                              String getRfidReaderFrom,
                              UiBundle.Accessor ui,
                              List<CustomFieldAdto> offloadDefaults) {
        this.id = dc.getDid();
        this.softwareVersion = dc.getSvnUrlTail();
        this.hardwareVersion = dc.getHardwareRevision();
        this.address = dc.getDisplayAddress();
        this.name = dc.getShortId();
        this.connected = dc.isConnected();
        this.status = dc.getStatus();
        // Last-seen time is reported only for a disconnected dock; a connected one gets null even
        // if the controller holds a timestamp.
        this.lastSeenTime = connected ? null : dc.getLastSeenTime();
        this.type = dc.getType();
        this.family = dc.getFamily();
        this.mode = dc.getMode();
        this.allowedActions = allowedActions;
        this.vmHost = dc.getBasestationHost();
        this.serial = dc.getSerial();
        this.bandwidthRule = bandwidthRule;
        this.upgradeDownloadProgress = dc.getUpgradeDownloadProgress();
        this.highPriority = dc.isHighPriorityDownload();
        this.autoUpgradeStatus = dc.getAutoUpgradeStatus(true);
        this.dockControllerRfidConfig = new DockControllerRfidConfigAdto(getRfidReaderFrom);
        this.useDefaultDeviceSettings = dc.useDefaultDeviceSettings();
        // Touch-assign rules are split out of the controller's charge criteria into two scalar
        // fields: the full-battery flag and the minimum charge time in minutes.
        this.touchAssignFullBatteryRequired = dc.getTouchAssignChargeCriteria().fullChargeRequired;
        this.touchAssignMinChargeTimeMinutes = dc.getTouchAssignChargeCriteria().minChargeTimeMins;
        // A dock without an auto-change owner yields null here instead of a username.
        this.autoChangeOwner = dc.getAutoChangeOwner() != null ? dc.getAutoChangeOwner().getUsername() : null;
        this.basState = dc.getBasState();
        this.basEnabled = dc.getBasEnabled();
        this.timeZone = dc.getTimeZone();
        // An upgrade can be started only when status is exactly ConfiguredConnected; a null status
        // compares false.
        canInitiateUpgrade = DockControllerStatus.ConfiguredConnected.equals(status);
        // Every family except SMART_DOCK is marked as having a crossgrade image, and that includes
        // a null family.
        hasCrossgradeImage = dc.getFamily() != DockControllerController.DockFamily.SMART_DOCK;
        this.upgradeStatus = dc.getUpgradeStatus();
        this.macAddress = dc.getMacAddress();
        this.offloadDefaults = offloadDefaults;
        // Null when the dock has no configuration or no agent configuration; see the helper below.
        this.connectedPublicAddress = getPublicAddressToWhichDockIsConnected(dc.getConfiguration());

        // A local dock gets the localized Local text and keeps remote false and remoteSiteId null.
        // Any other dock is flagged remote and shows its last known audit location, or the
        // localized Unknown text when there is none. Its site id is set only when a remote site
        // controller exists.
        if (dc.isLocal()) {
            this.location = ui.getString(UiBundle.Key.DockControllerLocationLocal);
        } else {
            AuditLocation location = dc.getLastKnownLocation();
            this.location = (location != null) ? location.toString() : ui.getString(UiBundle.Key.DockControllerLocationUnknown);
            this.remote = true;
            VdsSiteController site = dc.getRemoteSiteController();
            this.remoteSiteId = (site != null) ? Long.valueOf(site.getId()) : null;
        }
    }

    /**
     * Builds the agent API URI from the agent configuration's host, SSL flag and port through
     * UriUtil. Returns null without calling UriUtil when either the configuration or its agent
     * part is absent.
     */
    private String getPublicAddressToWhichDockIsConnected(DockControllerConfiguration configuration) {
        String address = null;
        if (configuration != null && configuration.getAgentConfiguration() != null) {
            AgentConfiguration agentConfig = configuration.getAgentConfiguration();
            address = UriUtil.toUri(agentConfig.getApiHost(), agentConfig.getApiSsl(), agentConfig.getApiPort());
        }
        return address;
    }

    @Override
    public boolean equals(Object obj) {
        // The pattern match rejects null and any non-DockControllerAdto object, and binds other
        // for the comparisons below.
        if (!(obj instanceof DockControllerAdto other)) {
            return false;
        }
        // Compares identity, status, type, upgrade, RFID, location, BAS, MAC and offload fields.
        // Serial, lastSeenTime, mode, versions, vmHost, bandwidthRule, highPriority, remote, the
        // device-setting fields, timeZone, upgradeStatus and connectedPublicAddress are not
        // compared. Address and location use StringUtil.areEqual, and enums and primitives use ==.
        return ObjectUtil.areEqual(this.id, other.id) &&
                ObjectUtil.areEqual(this.name, other.name) &&
                StringUtil.areEqual(this.address, other.address) &&
                ObjectUtil.areEqual(this.allowedActions, other.allowedActions) &&
                this.connected == other.connected &&
                this.status == other.status &&
                this.type == other.type &&
                this.family == other.family &&
                this.upgradeDownloadProgress == other.upgradeDownloadProgress &&
                this.autoUpgradeStatus == other.autoUpgradeStatus &&
                ObjectUtil.areEqual(this.dockControllerRfidConfig, other.dockControllerRfidConfig) &&
                StringUtil.areEqual(this.location, other.location) &&
                ObjectUtil.areEqual(this.remoteSiteId, other.remoteSiteId) &&
                this.basEnabled == other.basEnabled &&
                this.basState == other.basState &&
                this.canInitiateUpgrade == other.canInitiateUpgrade &&
                ObjectUtil.areEqual(this.macAddress, other.macAddress) &&
                ObjectUtil.areEqual(this.offloadDefaults, other.offloadDefaults);
    }
}
