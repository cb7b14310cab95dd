/*
 * Pairs an AttachedFile with an optional DeviceImageFile so that both can be passed around as one
 * value.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;

public class AttachedFileWithMetadata {
    private AttachedFile attachedFile;

    /**
     * Stays null when the single-argument constructor is used, and it has no setter, so it can
     * only be given at construction.
     */
    private DeviceImageFile deviceImageFile;

    public AttachedFileWithMetadata(AttachedFile attachedFile) {
        this.attachedFile = attachedFile;
    }

    /**
     * Delegates to the one-argument constructor for the file, then sets the image file.
     */
    public AttachedFileWithMetadata(AttachedFile attachedFile, DeviceImageFile deviceImageFile) {
        this(attachedFile);
        this.deviceImageFile = deviceImageFile;
    }

    public AttachedFile getAttachedFile() {
        return attachedFile;
    }

    public void setAttachedFile(AttachedFile attachedFile) {
        this.attachedFile = attachedFile;
    }

    public DeviceImageFile getDeviceImageFile() {
        return deviceImageFile;
    }
}
