/*
 * Describes a site account for the API, combining stored account data with live state from its
 * controller. The private constructor always fills the name and identifier and stops there for
 * summaries. Otherwise it adds the account settings, then controller fields only when a controller
 * exists, and session fields only when that controller has a session. makeTemplate reuses the same
 * path without a controller to produce defaults for a new account. The copy constructor keeps only
 * summary-level fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.webserver.api.VdsSiteAccountAllowedActions;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.Date;

public class VdsSiteAccountAdto {

	public Long id;
	public String name;
	public String identifier;
	public Date lastSeen;
	public Boolean synced;
	public Integer uploading;
	public Date oldestJobDate;
	public VdsSiteAccount.VdsSiteState state;
	public String password;
	public Settings.AutoFetchFootageMode autoFetchFootageMode;
	public Settings.AutoFetchFootageMode defaultAutoFetchFootageMode;
	public Boolean deleteFootageAfterUpload;
	public Long bandwidthRuleId;
	public String bandwidthRuleName;
	public byte[] siteSecret;
	public String version;
	public Boolean incompatibleConfig;
	public boolean congested;
	public String publicAddress;
	public String allowedActions;
	public String upgradeStatus;
	public Long siteClockOffsetSec;
	public VdsSiteController.EcAutoUpgradeStatus autoUpgradeStatus;

	protected VdsSiteAccountAdto() { }

	public VdsSiteAccountAdto(VdsSiteController controller,
			Settings.AutoFetchFootageMode defaultAutoFetchFootageMode,
			VdsSiteAccountAllowedActions allowedActions,
			boolean summaryOnly) {
		// controller must be non-null here, because its account is read before delegating.
		this(controller, controller.getAccount(), defaultAutoFetchFootageMode, allowedActions, summaryOnly);
	}
	
	private VdsSiteAccountAdto(VdsSiteController controller,
			VdsSiteAccount acc,
			Settings.AutoFetchFootageMode defaultAutoFetchFootageMode,
			VdsSiteAccountAllowedActions allowedActions,
			boolean summaryOnly) {
		this.name = acc.getName();
		this.identifier = acc.getIdentifier();
		
		// A summary leaves every other field unset, including allowedActions, which stays null
		// rather than becoming an empty string.
		if (summaryOnly)
			return;
		
		this.state = acc.getState();
		this.autoFetchFootageMode = acc.getAutoFetchFootageMode();
		this.defaultAutoFetchFootageMode = defaultAutoFetchFootageMode;
		this.deleteFootageAfterUpload = acc.getDeleteFootageAfterUpload();
		// Without a bandwidth rule, both the rule id and the rule name stay null.
		if (acc.getBandwidthRule() != null) {
			this.bandwidthRuleId = acc.getBandwidthRule().getId();
			this.bandwidthRuleName = acc.getBandwidthRule().getName();
		}
		this.siteSecret = acc.getSiteSecret();

		if (controller != null) {
			this.id = controller.getId();
			this.lastSeen = controller.getLastSeen();

			this.version = controller.getVersion();
			this.uploading = controller.getActiveJobCount();
			this.oldestJobDate = controller.getOldestJobDate();
			// Integer division truncates toward zero, for example 2500 ms becomes 2 s and -2500 ms
			// becomes -2 s.
			this.siteClockOffsetSec = controller.siteClockOffsetMs() / 1000L;
			this.congested = controller.isCongested();
			
			VdsClientSession session = controller.getSession();
			// synced becomes true only when a session exists; otherwise it stays null, not false.
			// The same goes for incompatibleConfig, publicAddress and upgradeStatus.
			if (session != null) {
				this.synced = true;
				this.incompatibleConfig = controller.isIncompatible();
				
				// The public address is included only when the allowed actions permit a web visit.
				if (allowedActions != null && allowedActions.canVisitByWeb())
					this.publicAddress = controller.getSitePublicAddress();
				this.upgradeStatus = session.getUpgradeStatus();
			}
			// This field never holds the stored password, only this fixed marker string. For
			// template accounts it stays null.
			this.password = "-(noChange)-";
			this.autoUpgradeStatus = controller.getAutoUpgradeStatus(true);
		}
		
		// Missing allowed actions become an empty string in every full, non-summary build.
		this.allowedActions = allowedActions != null ? allowedActions.asString() : "";
	}

	public static VdsSiteAccountAdto makeTemplate(Settings.AutoFetchFootageMode autoFetchFootage, VdsSiteAccountAllowedActions allowedActions) {
		VdsSiteAccount acc = new VdsSiteAccount(null, "", "", Credentials.forAppUser(""), VdsSiteAccount.VdsSiteState.ENABLED);
		// Passing no controller means that only account-derived fields, the default fetch mode and
		// the allowed actions are filled.
		return new VdsSiteAccountAdto(null, acc, autoFetchFootage, allowedActions, false);
	}

	/**
	 * Copies only id, name, identifier, synced and lastSeen; all other fields keep their defaults.
	 */
	public VdsSiteAccountAdto(VdsSiteAccountAdto src) {
		this.id = src.id;
		this.name = src.name;
		this.identifier = src.identifier;
		this.synced = src.synced;
		this.lastSeen = src.lastSeen;
	}
	
	@Override
	public String toString() {
		return StringUtil.f("VdsSiteAccountAdto { id: %s, ident: '%s', name: '%s', lastSeen: '%s', synced: %s }",
				id, identifier, name, lastSeen, synced);
	}

	@Override
	public int hashCode() {
		// The hash covers a subset of the fields that equals compares, so equal objects still hash
		// alike.
		return ObjectUtil.hashCode(id, name, identifier, lastSeen, synced, uploading, oldestJobDate, incompatibleConfig, congested);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		VdsSiteAccountAdto other = (VdsSiteAccountAdto) obj;
		// state, password, the fetch modes, the bandwidth fields, siteSecret, publicAddress and
		// siteClockOffsetSec take no part in equality.
		return ObjectUtil.areEqual(id, other.id) &&
				ObjectUtil.areEqual(name, other.name) &&
				ObjectUtil.areEqual(identifier, other.identifier) &&
				ObjectUtil.areEqual(synced, other.synced) &&
				ObjectUtil.areEqual(lastSeen, other.lastSeen) &&
				ObjectUtil.areEqual(uploading, other.uploading) &&
				ObjectUtil.areEqual(oldestJobDate, other.oldestJobDate) &&
				ObjectUtil.areEqual(version, other.version) &&
				ObjectUtil.areEqual(upgradeStatus, other.upgradeStatus) &&
				ObjectUtil.areEqual(allowedActions, other.allowedActions) &&
				ObjectUtil.areEqual(incompatibleConfig, other.incompatibleConfig) &&
				ObjectUtil.areEqual(autoUpgradeStatus, other.autoUpgradeStatus) &&
				ObjectUtil.areEqual(deleteFootageAfterUpload, other.deleteFootageAfterUpload) &&
				congested == other.congested;
	}	
}
