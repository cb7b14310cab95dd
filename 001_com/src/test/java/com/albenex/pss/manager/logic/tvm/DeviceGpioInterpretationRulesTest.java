/*
 * Checks the GPIO rule built from one alert config entry, a device id pattern and a name separated
 * by a comma. getRule for "door1", which matches door.*, gives status details named Door, with a
 * high state of "active" and a low state that differs from it.
 */
package com.albenex.pss.manager.logic.tvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.albenex.pss.manager.logic.tvm.DeviceGpioInterpretationRules.DeviceStatusDetails;
import com.albenex.pss.manager.model.InitSettings;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The GPIO rules read from the tvm.alertConfig setting.
 */
class DeviceGpioInterpretationRulesTest {

    @Test
    void aStatusWithNoStateTextsTellsHighFromLow() {
        InitSettings settings = mock(InitSettings.class);
        // The entry carries no state texts, so the high and low texts checked below do not come
        // from it.
        when(settings.getTvmAlertConfig()).thenReturn(List.of("door.*,Door"));
        DeviceStatusDetails status = new DeviceGpioInterpretationRules(settings).getRule("door1").statusDetails;
        assertEquals("Door", status.name);
        assertEquals("active", status.highState);
        assertNotEquals(status.highState, status.lowState);
    }
}
