/*
 * Specialises the download failure warning for connection problems during a device download, using
 * code DOWNLOAD_COMMS_WARNING. The device and the metadataOnly flag are passed up unchanged. Title
 * and description are filled from the inherited getDeviceName and getFilesDesc. The title calls
 * getFilesDesc with false and the description calls it with true.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.manager.clientserver.DeviceShim;

import java.util.ArrayList;
import java.util.List;

/**
 * Warning used when a device connection problem is detected during a download.
 */
public class DeviceDownloadCommsWarning extends DeviceDownloadFailWarning implements DeviceWarning
{
    private static final long serialVersionUID = 8315398148818849271L;

    public DeviceDownloadCommsWarning(DeviceShim device, boolean metadataOnly)
    {
        super(WarningCode.DOWNLOAD_COMMS_WARNING, device, metadataOnly);
    }

    @Override
    public MessageFormatArgs getTitle()
    {
        // The argument order differs between the two keys: the title takes the device name then
        // the files, the description takes the files then the device name.
        return Key.DeviceDownloadCommsWarningTitle.addArgs(getDeviceName(), getFilesDesc(false));
    }

    @Override
    public MessageFormatArgs getDescription()
    {
        return Key.DeviceDownloadCommsWarningDescription.addArgs(getFilesDesc(true), getDeviceName());
    }

    @Override
    public List<String> getSuggestions()
    {
        // Listed in order of escalation, from reconnecting to a factory reset, and built fresh on
        // each call.
        List<String> suggestions = new ArrayList<>();
        suggestions.add("Disconnect the device, wait a few seconds and reconnect it.");
        suggestions.add("Turn the device off for a few seconds and then turn it back on again.");
        suggestions.add("Factory reset the device.  Select it from the devices panel, click 'Configure' and choose 'Factory reset'");
        return suggestions;
    }
}
