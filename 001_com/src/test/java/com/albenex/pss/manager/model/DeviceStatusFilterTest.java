/*
 * Checks DeviceStatusFilter.matches against stubbed DeviceControllers, one condition at a time:
 * device type, name search, a single chosen device, the allocated and docked flags, silo,
 * visibility of devices held elsewhere, and the unverified-only switch. A filter built with only a
 * type matches every device of that type. Each field the test sets narrows the result, and all set
 * conditions must hold together. The nested ChargeStatus tests check how charge statuses fall into
 * the three ChargeStatusFilter groups.
 */
package com.albenex.pss.manager.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.albenex.pss.manager.json.BatteryStatus.SimpleWebChargeStatus;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.DeviceStatusFilter.ChargeStatusFilter;
import com.albenex.pss.manager.model.DeviceStatusFilter.DeviceType;
import com.albenex.pss.manager.model.users.Silo;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class DeviceStatusFilterTest {

    /**
     * Stub of a body-worn device with only its filter type and id given, so every other getter
     * returns Mockito's default of false or null.
     */
    private static DeviceController bodyWorn(String did) {
        DeviceController dc = mock(DeviceController.class);
        when(dc.getFilterType()).thenReturn(DeviceType.BW);
        when(dc.getDid()).thenReturn(did);
        return dc;
    }

    /**
     * Stub of a vehicle that also answers true to isVehicle, so code asking either that or the
     * filter type sees a vehicle.
     */
    private static DeviceController vehicle(String did) {
        DeviceController dc = mock(DeviceController.class);
        when(dc.getFilterType()).thenReturn(DeviceType.VEHICLE);
        when(dc.isVehicle()).thenReturn(true);
        when(dc.getDid()).thenReturn(did);
        return dc;
    }

    @Nested
    class Matches {

        @Test
        void aNewFilterSeesEveryDeviceOfItsType() {
            DeviceController camera = bodyWorn("0001"), car = vehicle("CAR-1");
            // BW turns the vehicle away, while ANY lets it through along with every other type.
            assertTrue(new DeviceStatusFilter(null, DeviceType.BW).matches(camera));
            assertFalse(new DeviceStatusFilter(null, DeviceType.BW).matches(car));
            assertTrue(new DeviceStatusFilter(null, DeviceType.VEHICLE).matches(car));
            assertTrue(new DeviceStatusFilter(null, DeviceType.ANY).matches(car));
        }

        @Test
        void theNameIsFoundInTheIdTheDisplayIdOrTheSerialNumberWhateverItsCase() {
            // The three fields searched are given different texts, so each name in the loop can
            // only be found in one of them.
            DeviceController dc = bodyWorn("VB400-0042");
            when(dc.getDisplayId()).thenReturn("Front Desk");
            when(dc.getSerialNumber()).thenReturn("SN123ABC");
            DeviceStatusFilter filter = new DeviceStatusFilter(null, DeviceType.ANY);
            for (String name : new String[] { "vb400", "desk", "123abc" }) {
                // forMatching is given upper-case text padded with spaces, so the search must trim
                // and ignore case: " VB400 " still finds "VB400-0042", and " DESK " finds "Front
                // Desk".
                filter.name = DeviceStatusFilter.forMatching(" " + name.toUpperCase() + " ");
                assertTrue(filter.matches(dc), name);
            }
            // vt100 appears in none of the three fields, so the filter fails.
            filter.name = DeviceStatusFilter.forMatching("vt100");
            assertFalse(filter.matches(dc));
        }

        @Test
        void aSingleDeviceFilterSeesOnlyThatDevice() {
            DeviceController wanted = bodyWorn("1"), other = bodyWorn("2");
            DeviceStatusFilter filter = new DeviceStatusFilter(null, DeviceType.ANY);
            // Setting device restricts the filter to that one controller; "other" has the same
            // type but is rejected.
            filter.device = wanted;
            assertTrue(filter.matches(wanted));
            assertFalse(filter.matches(other));
        }

        @Test
        void everyConditionSetMustHold() {
            DeviceController dc = bodyWorn("1");
            when(dc.isAllocated()).thenReturn(true);
            when(dc.isDocked()).thenReturn(false);
            DeviceStatusFilter filter = new DeviceStatusFilter(null, DeviceType.ANY);
            // The allocated device passes with allocated TRUE. Adding docked TRUE fails because
            // the stub is not docked, and docked FALSE passes again; a null Boolean had set no
            // condition.
            filter.allocated = Boolean.TRUE;
            assertTrue(filter.matches(dc));
            filter.docked = Boolean.TRUE;
            assertFalse(filter.matches(dc));
            filter.docked = Boolean.FALSE;
            assertTrue(filter.matches(dc));
            filter.allocated = Boolean.FALSE;
            assertFalse(filter.matches(dc));
        }

        @Test
        void noSiloFindsTheDevicesOutsideEverySilo() {
            Silo north = new Silo();
            north.setId(1L);
            DeviceController inNorth = bodyWorn("1"), inNone = bodyWorn("2");
            when(inNorth.getSilo()).thenReturn(north);
            DeviceStatusFilter filter = new DeviceStatusFilter(null, DeviceType.ANY);
            // NO_SILO matches only the device whose getSilo is null, the reverse of choosing the
            // real silo north.
            filter.silo = Silo.NO_SILO;
            assertFalse(filter.matches(inNorth));
            assertTrue(filter.matches(inNone));
            filter.silo = north;
            assertTrue(filter.matches(inNorth));
            assertFalse(filter.matches(inNone));
        }

        @Test
        void theVisibilityOfDevicesAndOfVehiclesAreSeparate() {
            DeviceController camera = bodyWorn("1"), car = vehicle("2");
            when(camera.isElsewhere()).thenReturn(true);
            when(car.isElsewhere()).thenReturn(true);
            DeviceStatusFilter filter = new DeviceStatusFilter(null, DeviceType.ANY);
            // With these visibility settings a body-worn device held elsewhere is hidden while a
            // vehicle held elsewhere stays visible, so the two kinds are judged separately.
            filter.deviceVisibility = new DeviceVisibility(null, OwnedItemVisibility.ALL, OwnedItemVisibility.ALL,
                    false, true, true);
            assertFalse(filter.matches(camera));
            assertTrue(filter.matches(car));
        }

        @Test
        void unverifiedOnlyHidesTrustedDevices() {
            DeviceController trusted = bodyWorn("1"), untrusted = bodyWorn("2");
            when(trusted.isTrustedBySecurity()).thenReturn(true);
            DeviceStatusFilter filter = new DeviceStatusFilter(null, DeviceType.ANY);
            // The untrusted stub returns Mockito's default false from isTrustedBySecurity, so only
            // the trusted device is hidden.
            filter.unverifiedOnly = true;
            assertFalse(filter.matches(trusted));
            assertTrue(filter.matches(untrusted));
        }
    }

    @Nested
    class ChargeStatus {

        @Test
        void chargeStatusesFallIntoThreeGroups() {
            // ChargedReducedHighTemp counts as charged and ChargingNotReady as charging.
            // BadBattery and a missing status count as not charging, and plain Charged is outside
            // the charging group.
            assertTrue(ChargeStatusFilter.CHARGED.matches(SimpleWebChargeStatus.ChargedReducedHighTemp));
            assertTrue(ChargeStatusFilter.CHARGING.matches(SimpleWebChargeStatus.ChargingNotReady));
            assertTrue(ChargeStatusFilter.NOT_CHARGING.matches(SimpleWebChargeStatus.BadBattery));
            assertTrue(ChargeStatusFilter.NOT_CHARGING.matches(null));
            assertFalse(ChargeStatusFilter.CHARGING.matches(SimpleWebChargeStatus.Charged));
        }
    }
}
