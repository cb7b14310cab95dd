/*
 * Base for warnings about one device whose download failed, holding the device and whether only
 * metadata was affected. Subclasses supply the warning code and build their title and description
 * from getDeviceName and getFilesDesc, so they share the wording for the device and the kind of
 * file. Identity is the runtime class plus the device, so each subclass has at most one distinct
 * warning per device.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.util.ObjectUtil;

public abstract class DeviceDownloadFailWarning extends AbstractWarning implements DeviceWarning {

    private static final long serialVersionUID = 6857388092811219995L;

    private final DeviceShim device;

    /**
     * Not final and not part of equals or hashCode, so it can change on a stored warning without
     * changing that warning's identity.
     */
    private boolean metadataOnly;

    public DeviceDownloadFailWarning(Warning.WarningCode warningCode, DeviceShim device, boolean metadataOnly) {
        super(warningCode);
        this.device = device;
        this.metadataOnly = metadataOnly;
    }

    protected UiBundle.MessageFormatArgs getDeviceName() {
        return UiBundle.Key.DeviceDownloadFailWarningDeviceName.addArgs(device.getDisplayId());
    }

    public boolean isMetadataOnly() {
        return metadataOnly;
    }

    public void setMetadataOnly(boolean metadataOnly) {
        this.metadataOnly = metadataOnly;
    }

    /**
     * verbose only matters for metadata failures; footage failures return the same key either way.
     */
    public UiBundle.MessageFormatArgs getFilesDesc(boolean verbose) {
        if (metadataOnly) {
            if (verbose) {
                return UiBundle.Key.DeviceDownloadFailWarningFilesDescMetadataVerbose.noArgs();
            } else {
                return UiBundle.Key.DeviceDownloadFailWarningFilesDescMetadata.noArgs();
            }
        } else {
            return UiBundle.Key.DeviceDownloadFailWarningFilesDescFootage.noArgs();
        }
    }

    @Override
    public int hashCode() {
        return this.getClass().hashCode() * 13 + device.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same runtime class, so a failures warning and an unverified warning
        // for the same device are never equal.
        return o instanceof DeviceDownloadFailWarning && o.getClass() == this.getClass() && ObjectUtil.areEqual(device, ((DeviceDownloadFailWarning)o).device);
    }
}
