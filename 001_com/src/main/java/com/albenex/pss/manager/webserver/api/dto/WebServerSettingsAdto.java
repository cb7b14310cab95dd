/*
 * Describes the web server configuration for the API. The constructor converts each configured
 * listen address and public address into its own DTO, which gives new lists. It copies the
 * connection flags from the settings. It also asks PssOptionalFeature which optional features are
 * available when it is built.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.WebServerConfig;

import java.util.List;
import java.util.stream.Collectors;

public class WebServerSettingsAdto extends BaseSettingsAdto {
	
	public boolean webServerUseCentralVideoManager;
	public List<ListenAddressConfigAdto> listenAddresses;
	public List<PublicAddressConfigAdto> publicAddresses;
	public boolean licenceHasWebAddressScope;
    public boolean webServerUseWebSocketFeeds;

    /**
     * The four flags below are fixed at construction, so later changes to settings or features
     * don't reach an existing instance.
     */
    public boolean connectToServer;
    public boolean allowCentral;
    public boolean allowMiddleTier;
    public boolean silosEnabled;

	public WebServerSettingsAdto() {
	}
	
	public WebServerSettingsAdto(Settings settings, boolean readOnly, boolean licenceHasWebAddressScope) {
		super(settings, readOnly);
		this.webServerUseCentralVideoManager = settings.isVdsCentralManager();
		WebServerConfig webServerConfig = settings.getWebServerConfig();
		// The source address lists must be non-null; each element is wrapped by its DTO
		// constructor in the same order.
		this.listenAddresses = webServerConfig.listenAddresses.stream().map(ListenAddressConfigAdto::new).collect(Collectors.toList());
		this.publicAddresses = webServerConfig.publicAddresses.stream().map(PublicAddressConfigAdto::new).collect(Collectors.toList());
		this.webServerUseWebSocketFeeds = settings.getServerUseWebSocketFeeds();
		this.licenceHasWebAddressScope = licenceHasWebAddressScope;

        this.connectToServer = settings.getVdsConnectToServer();
        this.allowCentral = PssOptionalFeature.hasCentralManager();
        this.allowMiddleTier = PssOptionalFeature.hasMiddleTier();
        this.silosEnabled = PssOptionalFeature.hasSilos();
	}

}
