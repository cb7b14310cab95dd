/*
 * Turns a DeviceImage model into an API view of a firmware image: its identity, type, version,
 * compatible hardware revisions and file id. Dock-controller images also get three crossgrade
 * flags, and the static factory adds an auto-upgrade flag by comparing the image with a given
 * auto-upgrade image. The other boolean flags (warnings, read-only, default-edit permission) are
 * not set by this class and stay false until a caller assigns them. Fields marked @Hidden are left
 * out of the generated API schema.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.device.DeviceImageLogic;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;

public class DeviceImageAdto {
    @Schema(description = "Unique identifier for this device image.")
    public Long id;

    @Schema(description = "Simple readable name for this device image.")
    public String name;

    @Schema(description = "Target device type for the image.")
    public DeviceImage.DeviceImageType imageType;

    @Schema(description = "Version of the image.")
    public String imageVersion;

    @Schema(description = "List of all hardware revisions compatible with this image.")
    public ArrayList<String> hwRevisions;

    @Hidden
    public Long fileId;

    @Schema(description = "Describes if this is the default image for the image type.")
    public boolean isDefault;

    @Hidden
    public boolean showUpgradeWarning;

    @Schema(description = "Flag to indicate that selecting this device image will result in the device being downgraded. This is"
            + " only set when upgrading a single device.")
    public boolean showDowngradeWarning;

    @Schema(description = "Flag to indicate that the user has read only permissions of the device image.")
    public boolean readOnly;

    @Schema(description = "Flag to indicate that the user has permission to mark this image as the default image.")
    public boolean canEditDefault;

    @Hidden
    public boolean willAutoUpgrade;

    @Hidden
    public boolean isAfterCrossgrade;

    @Hidden
    public boolean isCrossgrade;

    @Hidden
    public boolean isBeforeCrossgrade;

    /**
     * No-argument constructor used by subclasses and deserialization; it leaves every field at its
     * Java default.
     */
    protected DeviceImageAdto() {}

    public DeviceImageAdto(final DeviceImage i) {
        this.id = i.getId();
        this.name = i.getName();
        this.imageType = i.getImageType();
        // Uses the display form of the version, not the bare software version that the
        // auto-upgrade check compares.
        this.imageVersion = i.getDisplayImageVersion();
        // Copies the revisions into a new ArrayList, so later changes to this list do not touch
        // the model.
        this.hwRevisions = CollectionUtil.list(i.getHwRevisions());
        // A missing image file gives a null fileId instead of failing.
        this.fileId = (i.getImageFile() == null) ? null : i.getImageFile().getId();
        this.isDefault = i.getIsDefault();

        // Only dock-controller images compute crossgrade flags; for any other type all three
        // remain false. For a dock controller exactly one is true in practice: for example,
        // isCrossgrade true and isAfterCrossgrade false gives isBeforeCrossgrade false, and both
        // false gives isBeforeCrossgrade true.
        if (this.imageType == DeviceImage.DeviceImageType.dock_controller) {
            this.isAfterCrossgrade = i.isAfterCrossgrade();
            this.isCrossgrade = i.isCrossgrade();
            this.isBeforeCrossgrade = !(this.isAfterCrossgrade || this.isCrossgrade);
        }
    }

    /**
     * Flags the image as auto-upgrading when a different auto-upgrade image exists that this image is not newer than.
     */
    public static DeviceImageAdto fromImageCheckingAutoUpgrade(final DeviceImage i, final DeviceImage autoUpgradeImage) {
        final var result = new DeviceImageAdto(i);

        // A null auto-upgrade image, or one equal to this image, leaves willAutoUpgrade false.
        // Otherwise the flag is set unless isNewerFirmwareVersion reports this image's bare
        // version as newer than the auto-upgrade image's.
        if (autoUpgradeImage != null //
                && !ObjectUtil.areEqual(autoUpgradeImage, i) //
                && !DeviceImageLogic.isNewerFirmwareVersion(i.getBareSoftwareVersion(), autoUpgradeImage.getBareSoftwareVersion())) {
            result.willAutoUpgrade = true;
        }
        return result;
    }
}
