/*
 * Works out which site actions a user may take. Each action depends on the user's permissions and,
 * for some actions, on the state of a VdsSiteController that may be null. The visibility and
 * site-list permissions are read once in the constructor, while the other permission and site
 * checks run on each call. asString packs the granted actions into a letter code.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.BasestationType;

public class VdsSiteAccountAllowedActions {
	private VdsSiteController site;
	private UserPermissionProvider visit;
	private boolean visible;
	private boolean canListSites;
	/**
	 * Never reassigned, so asString always includes x.
	 */
	private boolean canDeleteFootageAfterUpload = true;
	
	public VdsSiteAccountAllowedActions(VdsSiteController site, UserPermissionProvider visit) {
		this.visit = visit;
		this.site = site;
		// The site-list or login-settings-view permission makes the actions visible, but every
		// action except footage deletion also needs site-list.
		visible = visit.hasPermission(PssPermission.VDS_SITE_LIST) || visit.hasPermission(PssPermission.LOGIN_SETTINGS_VIEW);
		canListSites = visit.hasPermission(PssPermission.VDS_SITE_LIST);
	}

	public boolean isVisible() {
		return visible;
	}
	
	public boolean canEdit() {
		return canListSites;
	}
	
	public boolean allowVisit() {
		return canListSites;
	}
	public boolean canVisitByWeb() {
		return allowVisit() && visit.hasPermission(PssPermission.VDS_SITE_ACCESS) && site != null && site.canVisitByWeb();
	}
	public boolean canVisitByProxy() {
		return allowVisit() && visit.hasPermission(PssPermission.VDS_SITE_ACCESS) && site != null && site.canVisitByProxy();
	}
	public boolean allowUpgrade() {
		return canListSites && visit.hasPermission(PssPermission.EDGE_CONTROLLER_IMAGES_EDIT);
	}
	public boolean canUpgrade() {
		return allowUpgrade() && site != null && site.canUpgrade();
	}

	public boolean canDelete() {
		return canListSites;
	}
	
	public boolean canEditIdentifier() {
		// The identifier is editable for a null site or for a site without a basestation.
		return canListSites && (site == null || ! site.hasBasestation());
	}
	
	public boolean canDeleteFootageAfterUpload() {
		return canDeleteFootageAfterUpload;
	}
	
	public boolean allowEditNetworkConfiguration() {
		return canListSites && visit.hasPermission(PssPermission.VDS_SITE_EDIT_NETWORK_CONFIG);
	}
	
	public boolean canEditNetworkConfiguration() {
		return allowEditNetworkConfiguration() && isEdgeController() && isSiteOnline();
	}

	public boolean allowGenerateNetworkConfiguration() {
		return canListSites && visit.hasPermission(PssPermission.VDS_SITE_GENERATE_NETWORK_CONFIG);
	}
	
	/**
	 * An online site must be an EC, while an offline site may also have UNKNOWN type. So an
	 * offline UNKNOWN site qualifies and an online UNKNOWN site does not.
	 */
	public boolean canGenerateNetworkConfiguration() {
		return allowGenerateNetworkConfiguration() && (
				isSiteOnline() && isEdgeController() ||
				(! isSiteOnline()) && mayBeEdgeController()
				);
	}

	public String asString() {
		// Letters are added in check order. A user with only site-list, on a null site, gets
		// "edix".
		StringBuilder sb = new StringBuilder(8);
		if (canEdit())
			sb.append("e");
		if (canVisitByWeb())
			sb.append("v");
		if (canVisitByProxy())
			sb.append("p");
		if (canUpgrade())
			sb.append("u");
		if (canDelete())
			sb.append("d");
		if (canEditIdentifier())
			sb.append("i");
		if (canDeleteFootageAfterUpload())
			sb.append("x");
		if (canEditNetworkConfiguration())
			sb.append("n");
		if (canGenerateNetworkConfiguration())
			sb.append("g");
		return sb.toString();
	}

	private boolean isEdgeController() {
		return site != null && site.getBasestationType() == BasestationType.EC;
	}
	
	private boolean mayBeEdgeController() {
		return site != null && (site.getBasestationType() == BasestationType.EC || site.getBasestationType() == BasestationType.UNKNOWN);
	}
	
	private boolean isSiteOnline() {
		return site != null && site.checkSynced();
	}
}
