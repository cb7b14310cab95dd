/*
 * Warning raised when downloads from a device fail, under the DOWNLOAD_ERROR code. Title and
 * description come from the shared device name and file description, and one suggestion names the
 * manager service by brand.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.clientserver.DeviceShim;

import java.util.ArrayList;
import java.util.List;

public class DeviceDownloadFailuresWarning extends DeviceDownloadFailWarning implements DeviceWarning {

    private static final long serialVersionUID = -1166018745882711332L;

    public DeviceDownloadFailuresWarning(DeviceShim device, boolean metadataOnly) {
        super(Warning.WarningCode.DOWNLOAD_ERROR, device, metadataOnly);
    }

    @Override
    public UiBundle.MessageFormatArgs getTitle() {
        // The title uses the short file description; the description below uses the verbose one
        // and puts it before the device name.
        return UiBundle.Key.DeviceDownloadFailuresWarningTitle.addArgs(getDeviceName(), getFilesDesc(false));
    }

    @Override
    public UiBundle.MessageFormatArgs getDescription() {
        return UiBundle.Key.DeviceDownloadFailuresWarningDescription.addArgs(getFilesDesc(true), getDeviceName());
    }

    @Override
    public List<String> getSuggestions() {
        // A new mutable list is built on each call.
        List<String> suggestions = new ArrayList<>();
        suggestions.add("Disconnect the device, wait a few seconds and reconnect it.");
        suggestions.add("Restart the " + Brand.getManagerName() + " service.");
        return suggestions;
    }
}
