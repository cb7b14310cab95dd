/*
 * Specialises the download failure warning for a device download that lacks disk space, using code
 * DOWNLOAD_SPACE. It passes the device and the metadataOnly flag up unchanged. Its title and
 * description reuse the inherited device name and file description in the same way as the other
 * download warnings.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.manager.clientserver.DeviceShim;

import java.util.ArrayList;
import java.util.List;

/**
 * Warning used when there is too little disk space available to perform a download from a device.
 */
public class DeviceDownloadDiskSpaceWarning extends DeviceDownloadFailWarning implements DeviceWarning
{
    private static final long serialVersionUID = 7128209187732494760L;

    public DeviceDownloadDiskSpaceWarning(DeviceShim device, boolean metadataOnly)
    {
        super(WarningCode.DOWNLOAD_SPACE, device, metadataOnly);
    }

    @Override
    public MessageFormatArgs getTitle()
    {
        return Key.DeviceDownloadDiskSpaceWarningTitle.addArgs(getDeviceName(), getFilesDesc(false));
    }

    @Override
    public MessageFormatArgs getDescription()
    {
        // The files description with argument true comes first and the device name second, the
        // reverse of the title's order.
        return Key.DeviceDownloadDiskSpaceWarningDescription.addArgs(getFilesDesc(true), getDeviceName());
    }

    @Override
    public List<String> getSuggestions()
    {
        // One suggestion that points to the Resolve Issue action, in a new list on each call.
        List<String> suggestions = new ArrayList<>();
        suggestions.add("Select the device from the Devices page and click 'Resolve Issue'");
        return suggestions;
    }
}
