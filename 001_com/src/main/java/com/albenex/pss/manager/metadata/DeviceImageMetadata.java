/*
 * Carries a device image record in two shapes. The current image type and hardware revisions are
 * the ones updateEntity writes back to an entity. The legacy forms are computed once in the
 * constructor. The legacy imageType maps pss3 and pss4 to fixed strings and otherwise uses the
 * enum's text, while the legacy hwRevisions goes through AuditDeviceType.downgradeHwRevs.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.DeviceImage;

public class DeviceImageMetadata {
    protected DeviceImageMetadata() {}
    public DeviceImageMetadata(DeviceImage image) {
        this.name = image.getName();
        this.imageVersion = image.getImageVersion();
        this.imageId = image.getImageId();
        this.imageType2 = image.getImageType();
        this.hwRevisions2 = image.getHwRevisions();
        this.isDefault = image.getIsDefault();
        this.capabilities = image.getCapabilities();
        this.requiredCapabilities = image.getRequiredCapabilities();

        // The image must have a type, because switching on a null enum throws
        // NullPointerException.
        switch(imageType2) {
        case pss3:
            this.imageType = "hipss";
            break;
        case pss4:
            this.imageType = "hipss2";
            break;
        default:
            this.imageType = imageType2.toString();
            break;
        }

        this.hwRevisions = AuditDeviceType.downgradeHwRevs(hwRevisions2);
    }

    /**
     * Overwrites eight fields on the given entity with this object's current values. The legacy
     * imageType and hwRevisions are not written back.
     */
    public void updateEntity(DeviceImage image) {
        image.setName(this.name);
        image.setImageVersion(this.imageVersion);
        image.setImageId(this.imageId);
        image.setImageType(this.imageType2);
        image.setHwRevisions(this.hwRevisions2);
        image.setIsDefault(this.isDefault);
        image.setCapabilities(this.capabilities);
        image.setRequiredCapabilities(this.requiredCapabilities);
    }

    private String name;

    private String imageVersion;
    public String imageId;
    public DeviceImage.DeviceImageType imageType2;
    private String[] hwRevisions2;
    private boolean isDefault;
    private String[] capabilities;
    private String[] requiredCapabilities;


    private String imageType;
    private String[] hwRevisions;
}
