/*
 * Warning for downloads from a device that could not be verified, under the
 * DOWNLOAD_UNVERIFIED_ERROR code, with text built from the shared device name and file
 * description.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.DeviceShim;

import java.util.Collections;
import java.util.List;

public class DeviceDownloadUnverifiedWarning extends DeviceDownloadFailWarning implements DeviceWarning {

    private static final long serialVersionUID = -795828695630571088L;

    public DeviceDownloadUnverifiedWarning(DeviceShim device, boolean metadataOnly) {
        super(Warning.WarningCode.DOWNLOAD_UNVERIFIED_ERROR, device, metadataOnly);
    }

    @Override
    public UiBundle.MessageFormatArgs getTitle() {
        return UiBundle.Key.DeviceDownloadUnverifiedErrorTitle.addArgs(getDeviceName(), getFilesDesc(false));
    }

    @Override
    public UiBundle.MessageFormatArgs getDescription() {
        return UiBundle.Key.DeviceDownloadUnverifiedErrorDescription.addArgs(getFilesDesc(true), getDeviceName());
    }

    @Override
    public List<String> getSuggestions() {
        // No suggestions are offered, and the returned list is immutable, so callers cannot add to
        // it.
        return Collections.emptyList();
    }
}
