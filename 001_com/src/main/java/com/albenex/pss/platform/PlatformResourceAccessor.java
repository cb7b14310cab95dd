/*
 * Gives change processing access to named files and writes upgrade image headers or sub-images,
 * chosen by image type and name, into a caller-supplied output stream.
 */
package com.albenex.pss.platform;

import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.deviceImages.ImageType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface PlatformResourceAccessor {
    File getFile(String name);
    void getUpgradeImageHeader(OutputStream out, DeviceImage.DeviceImageType type, String name) throws IOException;
    void getUpgradeSubImage(OutputStream out, DeviceImage.DeviceImageType type, String name, ImageType subImageType, String subImageName) throws IOException;
}
