package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.model.DeviceBluetoothRadioType;
import com.albenex.pss.util.ObjectUtil;

import java.time.Instant;

/**
 * A classic Bluetooth peer (such as a radio) paired with a device, as held in the pairing
 * database. Equality is by address and alias, so an entry read back with its timestamps equals
 * the same peer named by a client.
 */
public class BluetoothPeer {

    public enum BluetoothPeerType {
        radio,
        other
    }

    public BluetoothPeerType type;
    public DeviceBluetoothRadioType radioType;
    public String address;
    public String alias;
    public Instant pairingTimestamp;
    public Instant connectionTimestamp;

    public BluetoothPeer() {
    }

    /**
     * type and radioType stay null, and neither takes part in equality, so peers differing only in
     * type are equal.
     */
    public BluetoothPeer(String address, String alias) {
        this.address = address;
        this.alias = alias;
    }

    /**
     * The later of the pairing and connection times; null when neither is known.
     */
    public Instant getLatestActivityTimestamp() {
        // Same rule as BlePeripheral: a null time is skipped, and both null gives null.
        return BlePeripheral.latest(pairingTimestamp, connectionTimestamp);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BluetoothPeer)) {
            return false;
        }
        BluetoothPeer other = (BluetoothPeer) obj;
        return ObjectUtil.areEqual(address, other.address) && ObjectUtil.areEqual(alias, other.alias);
    }

    @Override
    public int hashCode() {
        // Same two fields as equals; change them together.
        return ObjectUtil.hashCode(address, alias);
    }
}
