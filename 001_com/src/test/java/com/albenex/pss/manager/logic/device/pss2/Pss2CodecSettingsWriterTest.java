/*
 * Checks that the PSS2 codec settings text for an external composite input gives a video standard
 * and frame height that follow the profile's frame rate: 30 gives vstd=2 with vheight=240, and 25
 * gives vstd=1 with vheight=288.
 */
package com.albenex.pss.manager.logic.device.pss2;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.logic.device.ConfigApi;
import com.albenex.pss.manager.model.deviceprofile.VBDeviceProfileConfiguration;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class Pss2CodecSettingsWriterTest {

    /**
     * Starts from the default profile with only the frame rate changed, uses capabilities with no
     * DeviceCapability and a mock provider, and returns the encoded text.
     */
    private static String composite(int frameRate) {
        VBDeviceProfileConfiguration profile = VBDeviceProfileConfiguration.getDefault();
        profile.frameRate = frameRate;
        Pss2DeviceCapabilities caps = new Pss2DeviceCapabilities("pss2", EnumSet.noneOf(DeviceCapability.class), null);
        return Pss2CodecSettingsWriter.encode(mock(ConfigApi.ConfigurationProvider.class), caps, new DeviceInput.Pss2External(), profile, null, false, false, null, null, null);
    }

    @Test
    void compositeFrameHeightFollowsTheVideoStandard() {
        String ntsc = composite(30), pal = composite(25);
        // Each entry is matched with a newline on both sides, so a longer value such as
        // vheight=2400 or a key that only ends in vstd does not count; on failure the full text is
        // shown.
        assertTrue(ntsc.contains("\nvstd=2\n") && ntsc.contains("\nvheight=240\n"), ntsc);
        assertTrue(pal.contains("\nvstd=1\n") && pal.contains("\nvheight=288\n"), pal);
    }
}
