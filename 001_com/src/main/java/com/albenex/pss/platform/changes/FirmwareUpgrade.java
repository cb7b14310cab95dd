package com.albenex.pss.platform.changes;

import com.albenex.pss.manager.model.DeviceImage.DeviceImageType;
import com.albenex.pss.platform.PlatformCapability;
import com.albenex.pss.platform.PlatformChangeException;
import com.albenex.pss.platform.PlatformChangeVisitor;

import java.util.Collections;
import java.util.Set;

/**
 * Upgrade firmware. The image specified by 'imageId' will be applied.
 */
public class FirmwareUpgrade extends PlatformChange {
    public DeviceImageType imageType;
    public String imageId;
    /**
     * When imgFileName is set, imgSha256, verifyimgFileName and verifyimgSha256 must also be set,
     * because the upgrader verifies both files against these hashes.
     */
    public String imgFileName;  // If specified, this is the image file to install.
                                // Otherwise, image parts are fetched.
    public String imgSha256;
    public String verifyimgFileName; // Image verification tool, used with imgFileName.
    public String verifyimgSha256;
    
    public FirmwareUpgrade(DeviceImageType imageType, String imageId, String imgFileName, String imgSha256, String verifyimgFileName, String verifyimgSha256) {
        // The description includes only the image ID, not its type.
        super("Firmware upgrade: "+imageId, false);
        this.imageType    = imageType;
        this.imageId      = imageId;
        this.imgFileName  = imgFileName;
        this.imgSha256    = imgSha256;
        this.verifyimgFileName = verifyimgFileName;
        this.verifyimgSha256   = verifyimgSha256;
    }
    
    /** Fetch this firmware image instead of using local files */
    public FirmwareUpgrade(DeviceImageType imageType, String imageId) {
        this(imageType,imageId,null,null,null,null);
    }
    
    /** Constructor for deserialisation */
    protected FirmwareUpgrade() {
        // Ok
    }

    @Override
    public Set<PlatformCapability> getRequiredCapabilities() {
        return Collections.singleton(PlatformCapability.modify_platform);
    }

    @Override
    public void apply(PlatformChangeVisitor visitor) throws PlatformChangeException {
        visitor.apply(this);
    }
}
