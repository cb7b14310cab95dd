/*
 * Keeps the ECMS HTTP client in step with the USB-transfer settings: a client exists while the
 * feature is enabled and is torn down otherwise. The constructor evaluates the settings once and
 * then registers for config changes, which trigger a new evaluation only when the USB-transfer
 * section changed. configLock guards client replacement and public-key requests. The class also
 * builds ECMS app settings from the current web server and USB-transfer configs.
 */
package com.albenex.pss.manager.logic.usbtransfer;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.vmaclient.VmaClientCertificateRepositoryImpl;
import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.logic.usbtransfer.ecms.EcmsAppSettings;
import com.albenex.pss.manager.logic.usbtransfer.ecms.EcmsAppSettingsBuilder;
import com.albenex.pss.manager.logic.usbtransfer.ecms.EcmsConfigGenerationException;
import com.albenex.pss.manager.logic.usbtransfer.http.EcmsClientException;
import com.albenex.pss.manager.logic.usbtransfer.http.EncryptedContentManagementServiceClient;
import com.albenex.pss.manager.logic.usbtransfer.http.api.EcmPublicKeyAdto;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;

public class UsbTransferLogic extends BaseLogic implements PssServerListener.ConfigChangeListener {
    private static final Log LOG = Log.makeLog();

    private final Object configLock = new Object();
    private final EcmsAppSettingsBuilder ecmsAppSettingsBuilder;
    private boolean enabled;

    private EncryptedContentManagementServiceClient ecmsClient;

    public UsbTransferLogic(Logic logic, EcmsAppSettingsBuilder ecmsAppSettingsBuilder, PssServerListenerSet listeners) {
        super(logic, listeners);

        this.ecmsAppSettingsBuilder = ecmsAppSettingsBuilder;
        evaluateConfiguration();

        listeners.addServerListener(this);
    }

    public void shutdown() {
        this.teardownEcmsClient();
    }

    private void evaluateConfiguration() {
        UsbTransferConfig config = this.logic.getSettings().getUsbTransferConfig();
        synchronized (configLock) {
            // A missing USB-transfer section counts as disabled.
            if (config == null || !config.enabled) {
                enabled = false;
                teardownEcmsClient();
            } else {
                enabled = true;
                // Each evaluation that finds the feature enabled builds a new client, replacing
                // any existing one.
                createClient();
            }
        }
    }

    private void createClient() {
        // The previous client is stopped before the new one is built, so at most one client is
        // live.
        if (ecmsClient != null) {
            teardownEcmsClient();
        }

        // If construction throws, the error is logged and ecmsClient stays null. enabled can then
        // be true while getPublicKey returns null.
        try {
            // The repository is given a function that returns the read-only context when passed
            // true and the writable context otherwise.
            VmaClientCertificateRepositoryImpl clientCertificateRepository =
                    new VmaClientCertificateRepositoryImpl(ro -> ro ? logic.getReadOnlyContext() : logic.getContext());
            ecmsClient = new EncryptedContentManagementServiceClient(logic, clientCertificateRepository);
        } catch (Exception e) {
            LOG.error(e, "Failed to create new HTTP client, ECMS integration will not work");
        }
    }

    private void teardownEcmsClient() {
        if (this.ecmsClient != null) {
            try {
                this.ecmsClient.stop();
            } catch (Exception e) {
                LOG.error(e, "Failed to stop HTTP client");
            }
            // The field is cleared even when stop fails, so a new client can still be created.
            this.ecmsClient = null;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public EcmPublicKeyAdto getPublicKey() throws EcmsClientException {
        // The lock is held across the remote call, so a configuration change waits until the call
        // finishes. With no client, null is returned instead of an exception.
        synchronized (configLock) {
            if (ecmsClient != null) {
                return ecmsClient.getPublicKey();
            }
        }
        return null;
    }

    @Override
    public void configurationChanged(ConfigChangeInfo changes) {
        if (changes.usbTransferUpdated) {
            evaluateConfiguration();
        }
    }

    public EcmsAppSettings getEcmsAppSettings() throws EcmsConfigGenerationException {
        // Reads the settings again on every call and does not check whether the feature is
        // enabled.
        final var webServerConfig = logic.getSettings().get().getWebServerConfig();
        final var usbTransferConfig = logic.getSettings().getUsbTransferConfig();

        return ecmsAppSettingsBuilder.build(webServerConfig, usbTransferConfig);
    }
}
