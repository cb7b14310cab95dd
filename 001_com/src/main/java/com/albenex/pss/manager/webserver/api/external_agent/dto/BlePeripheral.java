package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.util.ObjectUtil;

import java.time.Instant;

/**
 * A Bluetooth Low Energy peripheral paired with a device, as held in the pairing database.
 * Equality is by identity fields only (address, type, serial, firmware), so an entry read back
 * with its timestamps equals the same peripheral named by a client.
 */
public class BlePeripheral {
    public String address;
    public String type;
    public String serial;
    public String firmware;
    public Instant pairingTimestamp;
    public Instant connectionTimestamp;

    public BlePeripheral() {
    }

    /**
     * Timestamps stay null here, so getLatestActivityTimestamp returns null until one is set.
     */
    public BlePeripheral(String address, String type, String serial, String firmware) {
        this.address = address;
        this.type = type;
        this.serial = serial;
        this.firmware = firmware;
    }

    /**
     * The later of the pairing and connection times; null when neither is known.
     */
    public Instant getLatestActivityTimestamp() {
        return latest(pairingTimestamp, connectionTimestamp);
    }

    /**
     * A null time counts as unknown, not earliest: latest(null, t) is t and latest(null, null) is
     * null. Equal instants return b.
     */
    static Instant latest(Instant a, Instant b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.isAfter(b) ? a : b;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BlePeripheral)) {
            return false;
        }
        BlePeripheral other = (BlePeripheral) obj;
        return ObjectUtil.areEqual(address, other.address) &&
                ObjectUtil.areEqual(type, other.type) &&
                ObjectUtil.areEqual(serial, other.serial) &&
                ObjectUtil.areEqual(firmware, other.firmware);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so a peripheral is found in a hash set whatever its
        // timestamps. Keep the two in step.
        return ObjectUtil.hashCode(address, type, serial, firmware);
    }
}
