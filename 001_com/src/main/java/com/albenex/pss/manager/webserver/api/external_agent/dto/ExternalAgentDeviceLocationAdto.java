/*
 * Describes where a device is and how it is connected: docking state, dock controller, transfer
 * station, USB base, USB, WiFi and LTE links, plus upload limits. The class offers three kinds of
 * comparison. equals compares every field. areSameLocation compares only the placement fields.
 * areSameSpecificLocation also requires both sides to be at a physical attachment point.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.metadata.JsonElementUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.util.ObjectUtil;

public class ExternalAgentDeviceLocationAdto {
    public Boolean docked;
    public Integer dockingCount;
    public DockControllerLocationAdto dockController;
    public TransferStationLocationAdto transferStation;
    public UsbBaseLocationAdto usbBase;
    public UsbLocationAdto usb;
    public Long maxUploadSpeed_bps;
    public WifiLocationAdto wifi;
    public LteLocationAdto lte;
    public Boolean uploadEnabled;

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ExternalAgentDeviceLocationAdto)) {
            return false;
        }

        ExternalAgentDeviceLocationAdto other = (ExternalAgentDeviceLocationAdto)obj;
        return ObjectUtil.areEqual(docked, other.docked) &&
                ObjectUtil.areEqual(dockingCount, other.dockingCount) &&
                ObjectUtil.areEqual(dockController, other.dockController) &&
                ObjectUtil.areEqual(transferStation, other.transferStation) &&
                ObjectUtil.areEqual(usbBase, other.usbBase) &&
                ObjectUtil.areEqual(usb, other.usb) &&
                ObjectUtil.areEqual(maxUploadSpeed_bps, other.maxUploadSpeed_bps) &&
                ObjectUtil.areEqual(wifi, other.wifi) &&
                ObjectUtil.areEqual(lte, other.lte) &&
                ObjectUtil.areEqual(uploadEnabled, other.uploadEnabled);
    }

    public boolean isDocked() {
        // A null docked counts as docked, so only an explicit false returns false. For example,
        // null gives true, TRUE gives true and FALSE gives false.
        return docked == null || Boolean.TRUE.equals(docked);
    }

    public boolean isSpecificLocation() {
        // WiFi and LTE do not count. A device known only by its wifi or lte block is not at a
        // specific location.
        return dockController != null ||
                usb != null ||
                transferStation != null ||
                usbBase != null;
    }

    public static boolean areSameSpecificLocation(ExternalAgentDeviceLocationAdto a, ExternalAgentDeviceLocationAdto b) {
        // Two null or WiFi-only locations give false here, even though areSameLocation would
        // return true for two nulls.
        if (a == null || !a.isSpecificLocation()) return false;
        if (b == null || !b.isSpecificLocation()) return false;
        return areSameLocation(a, b);
    }

    public static boolean areSameLocation(ExternalAgentDeviceLocationAdto a, ExternalAgentDeviceLocationAdto b) {
        if (a == null && b == null) return true;
        // Ignores dockingCount, maxUploadSpeed_bps, lte and uploadEnabled. WiFi is compared
        // through WifiLocationAdto.areSameLocation rather than equals, so two locations can match
        // here while equals returns false.
        return a != null && b != null &&
                ObjectUtil.areEqual(a.dockController, b.dockController) &&
                ObjectUtil.areEqual(a.usb, b.usb) &&
                ObjectUtil.areEqual(a.transferStation, b.transferStation) &&
                ObjectUtil.areEqual(a.usbBase, b.usbBase) &&
                ObjectUtil.areEqual(a.docked, b.docked) &&
                WifiLocationAdto.areSameLocation(a.wifi, b.wifi);
    }

    @Override
    public int hashCode() {
        // Hashes only a subset of the fields that equals compares, leaving out maxUploadSpeed_bps
        // and uploadEnabled. Objects equal under equals therefore still hash alike.
        return ObjectUtil.hashCode(docked, dockingCount, dockController, usb, wifi, lte, transferStation, usbBase);
    }

    @Override
    public String toString() {
        // Renders the object as JSON through the simple metadata Gson.
        return JsonElementUtil.toString(MetadataGsonBuilder.createSimpleGson(), this);
    }
}
