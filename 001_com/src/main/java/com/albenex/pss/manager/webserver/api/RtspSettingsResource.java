/*
 * Serves the RTSP streaming settings. A GET combines the configured outputs, IP outputs, edit
 * permission and ONVIF port with a locked Settings read. A PUT converts the DTO lists into model
 * objects, rejecting malformed entries, applies them through SettingsResource.updateSettings, and
 * then re-reads the configuration for the response. Output and IP listings are empty when the
 * streaming feature is not licensed. Addresses are translated through the configured RTSP IP
 * mappings: reads pass the mappings to OnvifRtspUtil, and saves reverse them so a mapped address
 * is stored under its original key.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.onvif.OnvifRtspUtil;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.RtspOutputIp;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.RtspOutputAdto;
import com.albenex.pss.manager.webserver.api.dto.RtspOutputIpAdto;
import com.albenex.pss.manager.webserver.api.dto.RtspSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@PssPermissionRequired(PssPermission.STREAMING_SETTINGS_VIEW)
public class RtspSettingsResource extends PssSubResource {

    protected RtspSettingsResource(PssResourceContext resourceContext) { super(resourceContext); }

    @GET
    public RtspSettingsAdto getRtspConfig() {
        // Each list is read under its own withLocked call, separately from the Settings read that
        // builds the DTO below.
        List<RtspOutputAdto> outputAdtos = getRtspOutputs();
        List<RtspOutputIpAdto> outputIpAdtos = getRtspOutputIps();
        // GET needs only the view permission, so the client is told whether edits would be
        // accepted.
        boolean readOnly = !hasPermission(PssPermission.STREAMING_SETTINGS_EDIT);
        return SettingsResource.<RtspSettingsAdto>withLocked(this, s -> new RtspSettingsAdto(s, readOnly,
                outputAdtos, outputIpAdtos, getLogic().getInitSettings().getOnvifPort()));
    }

    @PUT
    @PssPermissionRequired({PssPermission.STREAMING_SETTINGS_EDIT})
    public RtspSettingsAdto setRtspConfig(RtspSettingsAdto adto) {
        // The lists are converted before the licence check, so a malformed output or IP entry is
        // reported with 400 ahead of a licence error.
        List<RtspOutput> outputs = sanitizeRtspOutputFromDtos(adto.rtspOutputs);
        List<RtspOutputIp> outputIps = sanitizeRtspOutputIpFromDtos(adto.rtspOutputIps);
        // Only the BASIC_WITH_ONVIF_AUTH mode depends on a licence feature; every other auth mode
        // passes this check.
        if (adto.rtspAuthMode == Settings.RtspAuthMode.BASIC_WITH_ONVIF_AUTH && !PssOptionalFeature.hasOnvifPssAuth()) {
            throw badRequest("BASIC_WITH_ONVIF_AUTH is not licensed");
        }
        // Every RTSP field is applied in a single updateRtspSettings call inside updateSettings.
        SettingsResource.updateSettings(this, adto, s -> s.updateRtspSettings(adto.rtspServerEnabled, adto.rtspAuthMode,
                adto.rtspServerUser, adto.rtspServerPass, adto.rtspVideoCodec, adto.rtspAudioCodec, outputs, outputIps,
                adto.rtspMultiDeviceMode, adto.rtspServerPort, adto.rtspHistoricFootage,
                adto.rtspAutoChannelAssignmentEnabled, adto.rtspAutoChannelAssignmentEnabled,
                adto.rtspBackChannelAudioEnabled, adto.rtspBackChannelAudioCodec));
        // Re-reading after the update makes the response show the stored values rather than echo
        // the request.
        return getRtspConfig();
    }

    @GET
    @Path("/outputs")
    public List<RtspOutputAdto> getRtspOutputs() {
        // Without the streaming feature the result is empty, which also leaves getRtspConfig with
        // no outputs.
        if (PssOptionalFeature.hasStreaming()){
            return SettingsResource.<List<RtspOutputAdto>>withLocked(this, settings -> getLogic().onvifLogic()
                    .getRtspOutputs(settings));
        }
        return Collections.emptyList();
    }

    /**
     * Like setRtspConfig but only updates the rtsp output configs
     */
    @PUT
    @Path("/outputs")
    @PssPermissionRequired({PssPermission.STREAMING_SETTINGS_EDIT})
    public void updateRtspOutputs(List<RtspOutputAdto> outputAdtos) {
        // The current configuration is passed as the DTO argument that updateSettings requires;
        // the lambda replaces only the outputs and leaves the other settings unchanged.
        RtspSettingsAdto adto = getRtspConfig();
        SettingsResource.updateSettings(this, adto, s -> s.setRtspOutputs(sanitizeRtspOutputFromDtos(outputAdtos)));
    }

    private List<RtspOutput> sanitizeRtspOutputFromDtos(List<RtspOutputAdto> outputAdtos) {
        List<RtspOutput> outputs = new ArrayList<>();
        // A null list is treated as no outputs, so a PUT without rtspOutputs saves an empty output
        // list.
        if (outputAdtos == null) return Collections.emptyList();
        for (RtspOutputAdto adto : outputAdtos) {
            PssUserOrGroup operator = null;
            Device device = null;
            Integer panelIndex = null;
            // Counts how many target fields are set. An output may name at most one of operator,
            // device or panel index, so operator plus device gives 2 and a 400. An output with
            // none of them set is accepted with all three left null.
            if (((adto.operator != null ? 1 : 0) +
                    (adto.device != null ? 1 : 0) +
                    (adto.tvmPanelIndex != null ? 1 : 0)) > 1) {
                throw badRequest("Output has multiple types");
            }
            if (adto.operator != null)
                operator = sanitizeUserFromDto(adto.operator, true, "errorOperatorIsGroup");
            if (adto.device != null)
                device = sanitizeDevices(Collections.singletonList(adto.device), true).get(0);
            if (adto.tvmPanelIndex != null)
                panelIndex = adto.tvmPanelIndex;
            // The locked timestamp is copied from the DTO as sent.
            outputs.add(new RtspOutput(operator, device, panelIndex, adto.lockedTimeStamp));
        }
        return outputs;
    }

    private List<RtspOutputIp> sanitizeRtspOutputIpFromDtos(List<RtspOutputIpAdto> outputIpAdtos) {
        List<RtspOutputIp> outputIps = new ArrayList<>();
        if (outputIpAdtos == null) return Collections.emptyList();
        //we make sure that any ip output including the mappings already configured can still be saved.
        Map<String, String> reverseMappings = getLogic().getInitSettings().getRtspIpMappings().entrySet()
                .stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        // The reversed map is built once before the loop. Collectors.toMap throws
        // IllegalStateException if two mapping keys share the same value.
        for (RtspOutputIpAdto adto : outputIpAdtos) {
            //nothing strange to check here we can save whatever as long as it isn't null
            if (adto.address == null) throw badRequest("Missing address in IP output");
            // For a mapping A to B, a client sending B has A stored; an address with no mapping is
            // stored exactly as sent.
            String mappedAddress = reverseMappings.get(adto.address);
            if (mappedAddress == null) mappedAddress = adto.address;
            String address = mappedAddress;
            String mac = adto.mac;
            int assignedStart = adto.assignedStart;
            int assignedEnd = adto.assignedEnd;
            String parentMac = adto.parentMac;
            // mac, parentMac and the assigned range are copied without further checks.
            outputIps.add(new RtspOutputIp(address, mac, assignedStart, assignedEnd, parentMac));
        }
        return outputIps;
    }

    @GET
    @Path("/latest-domains/{count:\\d+}")
    public List<RtspOutputIpAdto> getRtspLatestOutputDomainsCount(@PathParam("count") long count) {
        // The path pattern limits count to digits. Any exception from OnvifRtspUtil becomes a 400
        // whose message is the exception text.
        return SettingsResource.<List<RtspOutputIpAdto>>withLocked(this, settings -> {
            try {
                // The current number of outputs and the per-IP capacity from the init settings
                // bound how many domains are produced.
                return OnvifRtspUtil.getRtspLatestOutputDomains(count, settings, settings.getRtspOutputs().size(),
                        getLogic().getInitSettings().getRtspOutputsPerIp());
            } catch (Exception e) {
                throw badRequest(e.toString());
            }
        });
    }

    @GET
    @Path("/latest-ips/{count:\\d+}")
    public List<RtspOutputIpAdto> getRtspLatestOutputIpsCount(@PathParam("count") long count) {
        return SettingsResource.<List<RtspOutputIpAdto>>withLocked(this, settings -> {
            try {
                Map<String, String> mappings = getLogic().getInitSettings().getRtspIpMappings();
                // Unlike the domain variant, this also takes the currently mapped IP outputs and
                // the mappings themselves.
                return OnvifRtspUtil.getRtspLatestOutputIps(count, settings, settings.getRtspOutputs().size(),
                        OnvifRtspUtil.getRtspOutputIps(settings, mappings),
                        getLogic().getInitSettings().getRtspOutputsPerIp(), mappings);
            } catch (Exception e) {
                throw badRequest(e.toString());
            }
        });
    }

    @GET
    @Path("/latest-ips")
    public List<RtspOutputIpAdto> getRtspLatestOutputIps() {
        // MULTI_DOMAIN mode lists domains and any other mode lists IPs; both branches pass 0 as
        // the count.
        if (SettingsResource.<Boolean>withLocked(this,
                s -> s.getRtspMultiDeviceMode() == Settings.RtspMultiDeviceMode.MULTI_DOMAIN)) {
            return SettingsResource.<List<RtspOutputIpAdto>>withLocked(this, settings -> {
                try {
                    return OnvifRtspUtil.getRtspLatestOutputDomains(0, settings,
                            settings.getRtspOutputs().size(), getLogic().getInitSettings().getRtspOutputsPerIp());
                } catch (Exception e) {
                    throw badRequest(e.toString());
                }
            });
        } else {
            return SettingsResource.<List<RtspOutputIpAdto>>withLocked(this, settings -> {
                try {
                    Map<String, String> mappings = getLogic().getInitSettings().getRtspIpMappings();
                    return OnvifRtspUtil.getRtspLatestOutputIps(0, settings, settings.getRtspOutputs().size(),
                            OnvifRtspUtil.getRtspOutputIps(settings, mappings),
                            getLogic().getInitSettings().getRtspOutputsPerIp(), mappings);
                } catch (Exception e) {
                    throw badRequest(e.toString());
                }
            });
        }
    }

    @GET
    @Path("/ips")
    public List<RtspOutputIpAdto> getRtspOutputIps() {
        // Without the streaming feature no IP outputs are returned; otherwise addresses are
        // reported through the RTSP IP mappings.
        if (PssOptionalFeature.hasStreaming()) {
            return SettingsResource.<List<RtspOutputIpAdto>>withLocked(this,
                    settings -> OnvifRtspUtil.getRtspOutputIps(settings,
                            getLogic().getInitSettings().getRtspIpMappings()));
        }
        return Collections.emptyList();
    }
}
