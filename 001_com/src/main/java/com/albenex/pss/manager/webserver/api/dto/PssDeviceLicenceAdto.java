package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.licence.model.PssDeviceLicenceGroup;
import com.albenex.pss.licence.model.PssDeviceLicenceGroupName;
import com.albenex.pss.manager.logic.device.DeviceLicenceManager;
import com.albenex.pss.manager.logic.licence.DeviceLicenceWarning;
import com.albenex.pss.manager.logic.licence.PssDeviceLicenceCount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PssDeviceLicenceAdto {
    public String deviceLicenceName;

    public int licenceCount;

    public int usedCount;

    public DeviceLicenceWarning warning;

    public DeviceLicenceManager.DeviceLicenceBreachType breach;

    private PssDeviceLicenceAdto(String name, int licenceCount, int usedCount, DeviceLicenceManager.DeviceLicenceBreachType breach, DeviceLicenceWarning warning) {
        this.deviceLicenceName = name;
        this.licenceCount = licenceCount;
        this.usedCount = usedCount;
        this.breach = breach;
        // A warning is kept only when its show() is true. Otherwise the field stays null and the
        // UI shows nothing.
        if (warning != null && warning.show()) {
            this.warning = warning;
        }
    }

    /**
     * Picks which of the licence's counts getNumberOfLicences returns.
     */
    public enum GetDeviceLicenceCountReason {
        // This should be used to provide a count to the UI that is used to limit how many devices can be added of this type
        EFFECTIVE_IN_CONNECT,
        // This should be used to provide a count to the UI that is used to limit how many devices can be in standard mode
        EFFECTIVE_IN_STANDARD,
        // This should be used to provide a count to the UI that is used to display what is currently declared in the licence
        DECLARED_IN_LICENCE
    }

    public static List<PssDeviceLicenceAdto> fromDeviceLicences(
        Map<PssDeviceLicenceGroup, PssDeviceLicenceCount> deviceLicences,
        Map<String, PssDeviceLicenceCount> unknownDeviceLicences,
        DeviceLicenceManager deviceLicenceManager,
        GetDeviceLicenceCountReason reason
    ) {
        List<PssDeviceLicenceAdto> result = new ArrayList<>();
        // Every known group is listed, even with no licence entry. A missing entry gives a licence
        // count of 0 and no warning.
        for (PssDeviceLicenceGroup group: PssDeviceLicenceGroup.values()) {
            PssDeviceLicenceCount count =  deviceLicences.get(group);
            result.add(
                new PssDeviceLicenceAdto(
                    PssDeviceLicenceGroupName.getDisplayName(group),
                    count == null?0:count.getNumberOfLicences(reason),
                    (deviceLicenceManager == null?0:deviceLicenceManager.getUsed(group)),
                    (deviceLicenceManager != null?deviceLicenceManager.getBreachType(group):null),
                    (count == null?null:count.warning)
                )
            );
        }
        // Licence names the product does not recognise are listed after the known groups, under
        // their raw name. They always have 0 used and no breach or warning.
        if (unknownDeviceLicences != null) {
            for (Map.Entry<String, PssDeviceLicenceCount> e: unknownDeviceLicences.entrySet()) {
                result.add(new PssDeviceLicenceAdto(e.getKey(), e.getValue().getNumberOfLicences(reason), 0, null, null));
            }
        }
        return result;
    }
}
