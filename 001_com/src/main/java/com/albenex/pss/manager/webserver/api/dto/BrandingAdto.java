/*
 * Snapshot of brand-specific display text: the caller supplies the login text and video flag, and
 * every other string is read from static Brand getters. The names fall into three groups: product
 * and app names, per-model device names, and device family names. Values are captured once at
 * construction, so an existing instance does not see later changes in Brand.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.Brand;

public class BrandingAdto {
	
	/**
	 * Caller-supplied, unlike the title beside it, which comes from Brand.
	 */
	public String loginText;
	public String title;
	public boolean hasLoginVideo;

	/**
	 * Product and app names; each maps to one Brand getter, though not always under the same name,
	 * for example cvmName comes from getCentralManagerName and streamName from getStreamingName.
	 */
	public String managerName;
	public String cvmName;
	public String videoBadgeName;
	public String videoTagName;
	public String pss4Name;
	public String videoBadgePss4Name;
	public String dockControllerName;
	public String smartDockName;
	/**
	 * Fields with a leading capital, such as V200SmartDockName, keep that exact spelling in any
	 * field-based serialization, so renaming them changes the property name clients see.
	 */
	public String V200SmartDockName;
	public String V500SmartDockName;
	public String edgeControllerName;
	public String streamName;
	public String externalAppName;
	public String companionAppName;
	public String companionServicesAppName;

	/**
	 * Per-model device names; the constructor assigns them in a different order from this
	 * declaration, which has no effect.
	 */
	public String VB100Name;
	public String VB200Name;
	public String VB300Name;
	public String VB301Name;
	public String VB321Name;
	public String VB400Name;
	public String VB400NName;
	public String V500Name;
	public String VT50Name;
	public String VT100Name;
	public String X100Name;
	public String X200Name;
	public String M500Name;
	public String M500EName;
	public String V700Name;
	public String V200Name;
	public String SVXName;

	/**
	 * Device family names, each read from the matching getDeviceFamily...Name getter.
	 */
	public String deviceFamilyVB;
	public String deviceFamilyVB400;
	public String deviceFamilyVT;
	public String deviceFamilyBW;
	public String deviceFamilyGeneric;
	public String deviceFamilyM500;
	public String deviceFamilyM500E;
	public String deviceFamilyV700;
	public String deviceFamilyV500;
	public String deviceFamilyV200;
	public String deviceFamilySVX;

	/**
	 * Every field is assigned here; a new field needs its own assignment, or it stays null in
	 * every instance.
	 */
	public BrandingAdto(String loginText, boolean hasLoginVideo) {
		this.loginText = loginText;
		this.title = Brand.getPssWebTitle();
		this.hasLoginVideo = hasLoginVideo;

		this.managerName = Brand.getManagerName();
		this.cvmName = Brand.getCentralManagerName();
		this.videoBadgeName = Brand.getVideoBadgeName();
		this.videoTagName = Brand.getVideoTagName();
		this.pss4Name = Brand.getPss4Name();
		this.dockControllerName = Brand.getDockControllerName();
		this.smartDockName = Brand.getSmartDockName();
		this.V200SmartDockName = Brand.getV200SmartDockName();
		this.V500SmartDockName = Brand.getV500SmartDockName();
		this.edgeControllerName = Brand.getEdgeControllerName();
		this.VB100Name = Brand.getVb100Name();
		this.VB200Name = Brand.getVb200Name();
		this.VB300Name = Brand.getVb300Name();
		this.VB301Name = Brand.getVb301Name();
		this.VB321Name = Brand.getVb321Name();
		this.videoBadgePss4Name = Brand.getVideoBadgePss4Name();
		this.VB400Name = Brand.getVb400Name();
		this.VB400NName = Brand.getVb400NName();
		this.V500Name = Brand.getV500Name();
		this.VT50Name = Brand.getVt50Name();
		this.VT100Name = Brand.getVt100Name();
		this.X100Name = Brand.getX100Name();
		this.X200Name = Brand.getX200Name();
		this.M500Name = Brand.getM500Name();
		this.M500EName = Brand.getM500EName();
		this.V700Name = Brand.getV700Name();
		this.SVXName = Brand.getSvxName();
		this.V200Name = Brand.getV200Name();
		this.streamName = Brand.getStreamingName();
		this.externalAppName = Brand.getExternalAppName();
		this.companionAppName = Brand.getCompanionAppName();
		this.companionServicesAppName = Brand.getCompanionServicesAppName();

		this.deviceFamilyVB = Brand.getDeviceFamilyVbName();
		this.deviceFamilyVB400 = Brand.getDeviceFamilyVb400Name();
		this.deviceFamilyVT = Brand.getDeviceFamilyVtName();
		this.deviceFamilyBW = Brand.getDeviceFamilyBwName();
		this.deviceFamilyGeneric = Brand.getDeviceFamilyGenericName();
		this.deviceFamilyM500 = Brand.getDeviceFamilyM500Name();
		this.deviceFamilyM500E = Brand.getDeviceFamilyM500EName();
		this.deviceFamilyV700 = Brand.getDeviceFamilyV700Name();
		this.deviceFamilyV500 = Brand.getDeviceFamilyV500Name();
		this.deviceFamilyV200 = Brand.getDeviceFamilyV200Name();
		this.deviceFamilySVX = Brand.getDeviceFamilySvxName();
	}
}
