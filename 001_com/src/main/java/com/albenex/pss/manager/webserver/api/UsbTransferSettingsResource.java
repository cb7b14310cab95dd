/*
 * Serves the USB transfer settings and two generated configuration downloads. The settings
 * endpoints read and write UsbTransferConfig through SettingsResource. The download endpoints
 * build JSON or agent config text and return it as an audited file download. Generation failures
 * carry an enum reason, which is mapped to a fixed error code and thrown as
 * PssWebApplicationException. The injected collaborators are used only by the transfer-agent
 * download and its enabled check.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.logic.usbtransfer.ecms.EcmsAppSettings;
import com.albenex.pss.manager.logic.usbtransfer.ecms.EcmsConfigGenerationException;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentConfigFormatter;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentConfigGenerationException;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentConfiguration;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentManager;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.webserver.api.dto.UsbTransferConfigAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.spring.ProvidersConfiguration;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@PssPermissionRequired(PssPermission.USB_TRANSFER_SETTINGS_VIEW)
public class UsbTransferSettingsResource extends PssSubResource {

    private SettingsController settingsController;
    private InitSettings initSettings;
    private TransferAgentManager transferAgentManager;
    private TransferAgentConfigFormatter transferAgentConfigFormatter;
    private ProvidersConfiguration.UsernameProvider usernameProvider;


    @Autowired
    protected UsbTransferSettingsResource(SettingsController settingsController, InitSettings initSettings, TransferAgentManager transferAgentManager, TransferAgentConfigFormatter transferAgentConfigFormatter, ProvidersConfiguration.UsernameProvider usernameProvider, PssResourceContext resourceContext) {
        super(resourceContext);
        this.settingsController = settingsController;
        this.initSettings = initSettings;
        this.transferAgentManager = transferAgentManager;
        this.transferAgentConfigFormatter = transferAgentConfigFormatter;
        this.usernameProvider = usernameProvider;
    }

    /**
     * This constructor leaves all five collaborator fields null, so the transfer-agent download
     * needs an instance built with the autowired constructor.
     */
    protected UsbTransferSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public UsbTransferConfigAdto getConfig() {
        boolean readOnly = !hasPermission(PssPermission.USB_TRANSFER_SETTINGS_EDIT);
        // Export rights are checked separately from edit rights, so a read-only caller can still
        // be allowed to export.
        boolean canExport = hasPermission(PssPermission.USB_TRANSFER_SETTINGS_EXPORT);
        return SettingsResource.withLocked(this, s -> new UsbTransferConfigAdto(s, readOnly, canExport));
    }

    @PUT
    @PssPermissionRequired(PssPermission.USB_TRANSFER_SETTINGS_EDIT)
    public UsbTransferConfigAdto updateSettings(UsbTransferConfigAdto data) {
        validateRequest(data);
        UsbTransferConfig config = new UsbTransferConfig();
        // Enabling builds a whole new config from the request, replacing any stored URLs and
        // connection string.
        if(data.enabled) updateConfigEnabled(config, data);
        else {
            UsbTransferConfigAdto existingConfig = getConfig();
            // Disabling something already disabled returns the current state without writing
            // settings at all.
            if(!existingConfig.enabled) return existingConfig;
        }
        updateSettingsInResource(data, config);
        return getConfig();
    }

    private void updateConfigEnabled(UsbTransferConfig config, UsbTransferConfigAdto data) {
        config.enabled = true;
        config.ecmsUrl = data.ecmsUrl;
        config.ecmsInternalUrl = data.ecmsInternalUrl;
        config.ecmsConnectionString = data.ecmsConnectionString;
    }

    private void validateRequest(UsbTransferConfigAdto data) {
        if(data == null) throw noData();
        // An ECMS URL is required only when enabling; a disable request may leave it empty.
        if(data.enabled && StringUtil.isEmpty(data.ecmsUrl)) throw badRequest("No ECMS URL provided");
    }

    private void updateSettingsInResource(UsbTransferConfigAdto data, UsbTransferConfig newConfig) {
        SettingsResource.updateSettings(this, data, settings -> {
           // On disable only the flag is cleared. For example, a stored config with enabled true
           // and some ecmsUrl ends up with enabled false and the same ecmsUrl, ready for
           // re-enabling.
           if(data.enabled) settings.setUsbTransferConfig(newConfig);
           else settings.getUsbTransferConfig().enabled = false;
        });
    }

    @GET
    @Path("ecms-config-download")
    public Response getEcmsConfigFile()  {
        Logic logic = getLogic();
        try {
            EcmsAppSettings config = getLogic().usbTransferLogic().getEcmsAppSettings();
            String jsonString = MetadataGsonBuilder.createPrettyWebApiGson(false).toJson(config);
            // The file name comes from init settings, and the download is audited under the ECMS
            // config template type.
            return createFileDownloadResponse(jsonString, logic.getInitSettings().getUsbTransferEcmsConfigFileName(), AuditTemplateType.USB_TRANSFER_ECMS_CONFIG_DOWNLOAD);
        } catch (EcmsConfigGenerationException e) {
            // This switch expression must name every reason, so adding a reason to the exception
            // means adding a case here.
            String errorCode = switch (e.getReason()) {
                case NO_EMAPI_URL -> "errorEcmsConfigNoEmapiUri";
                case USB_TRANSFER_DISABLED -> "errorEcmsConfigUsbTransferDisabled";
                case ROOT_CERTIFICATE_FAILURE -> "errorEcmsRootCertificateFailure";
                case CLIENT_CERTIFICATE_FAILURE -> "errorEcmsClientCertificateFailure";
            };
            throw new PssWebApplicationException(errorCode);
        }
    }

    @GET
    @Path("transfer-agent-config-download")
    public Response getTransferAgentConfigFile()  {
        try {
            // A missing or disabled config is reported through the same exception type as
            // generation failures, so it takes the same error-code mapping below.
            if(!isUsbTransferConfigured()) throw new TransferAgentConfigGenerationException(TransferAgentConfigGenerationException.TransferAgentConfigGenerationExceptionReason.USB_TRANSFER_DISABLED);
            // The agent config is built for the username supplied by the request's username
            // provider.
            TransferAgentConfiguration config = transferAgentManager.createAgentConfig(usernameProvider.get());
            String content = transferAgentConfigFormatter.format(config);
            return createFileDownloadResponse(content, initSettings.getUsbTransferAgentConfigFileName(), AuditTemplateType.USB_TRANSFER_AGENT_CONFIG_DOWNLOAD);
        } catch (TransferAgentConfigGenerationException e) {
            // Each generation failure reason maps to its own UI error code, including the disabled
            // case raised above.
            String errorCode = switch (e.getReason()) {
                case NO_ECMS_URL -> "errorTransferAgentConfigNoEcmsUrl";
                case MALFORMED_ECMS_URL -> "errorTransferAgentConfigMalformedEcmsUrl";
                case NO_BASE_URI -> "errorTransferAgentConfigNoBaseUri";
                case MALFORMED_BASE_URI -> "errorTransferAgentConfigMalformedBaseUri";
                case NO_CSR_TEMPLATE -> "errorTransferAgentConfigNoCsrTemplate";
                case NO_REGISTRATION_CODE -> "errorTransferAgentConfigNoRegistrationCode";
                case USB_TRANSFER_DISABLED -> "errorTransferAgentConfigUsbTransferDisabled";
            };
            throw new PssWebApplicationException(errorCode);
        }
    }

    private boolean isUsbTransferConfigured() {
        UsbTransferConfig usbTransferConfig = settingsController.getUsbTransferConfig();
        // A null stored config counts as not configured, the same as one with enabled false.
        return usbTransferConfig != null && usbTransferConfig.enabled;
    }

}
