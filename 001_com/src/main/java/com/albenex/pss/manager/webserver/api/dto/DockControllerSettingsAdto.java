/*
 * Extends the shared settings DTO with dock controller settings read from Settings. These are the
 * timeouts for switching to BAS mode and to VM mode, and the offload defaults identifier. The base
 * class receives the settings and the read-only flag first.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.DockControllerSettings;
import com.albenex.pss.manager.model.Settings;

public class DockControllerSettingsAdto extends BaseSettingsAdto {
    public int switchToBasModeTimeout;
    public int switchToVmModeTimeout;
    public String offloadDefaultsIdentifier;
    public Integer basDownloadChunkDelayMs;
    public Integer basMaxDownloadChunkSize;
    public AcsConnectorPolicy acsConnectorPolicy;

    public DockControllerSettingsAdto() {
    }

    /**
     * Copies only the two timeouts and the identifier from the dock controller settings. The chunk
     * delay, chunk size and ACS connector policy stay null unless they are set afterwards.
     */
    public DockControllerSettingsAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);
        DockControllerSettings dcSettings = settings.getDockControllerSettings();

        this.switchToBasModeTimeout = dcSettings.switchToBasModeTimeout;
        this.switchToVmModeTimeout = dcSettings.switchToVmModeTimeout;
        this.offloadDefaultsIdentifier = dcSettings.offloadDefaultsIdentifier;
    }

    /**
     * Prints the two timeouts and the connector policy only.
     */
    @Override
    public String toString() {
        return "switchToBasModeTimeout=" + switchToBasModeTimeout
                + ", switchToVmModeTimeout=" + switchToVmModeTimeout
                + ", acsConnectorPolicy=" + acsConnectorPolicy;
    }
}
