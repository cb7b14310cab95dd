/*
 * Merges a device's BLE peripheral list and Bluetooth peer list into one API object, along with
 * the host and Bluetooth MAC addresses and the device id. Both lists are created empty first, and
 * then each source entry is converted in order.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.webserver.api.external_agent.dto.BlePairingDatabase;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BlePeripheral;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BluetoothPairingDatabase;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BluetoothPeer;

import java.util.ArrayList;
import java.util.List;

public class UserBluetoothPairingDatabaseAdto {
    public String hostMacAddress;
    public String bluetoothMacAddress;
    public List<BlePeripheralAdto> peripherals;
    public List<BluetoothPeerAdto> peers;
    public String deviceId;

    public UserBluetoothPairingDatabaseAdto(String hostMacAddress, String bluetoothMacAddress, BlePairingDatabase bleDb, BluetoothPairingDatabase bluetoothDb, String deviceId) {
        this.hostMacAddress = hostMacAddress;
        this.bluetoothMacAddress = bluetoothMacAddress;
        // Created before the loops, so both lists are never null. A missing database, or a
        // database whose list is null, simply leaves its list empty.
        this.peripherals = new ArrayList<>();
        this.peers = new ArrayList<>();
        this.deviceId = deviceId;

        if (bleDb != null && bleDb.peripherals != null) {
            for (BlePeripheral p : bleDb.peripherals) {
                // Copies each peripheral field by field into a BlePeripheralAdto, keeping the
                // source order.
                peripherals.add(new BlePeripheralAdto(p.address, p.type, p.serial, p.firmware, p.pairingTimestamp, p.connectionTimestamp));
            }
        }

        if (bluetoothDb != null && bluetoothDb.peers != null) {
            for (BluetoothPeer p : bluetoothDb.peers) {
                // Converts each peer through the BluetoothPeerAdto constructor, which takes the
                // whole peer object.
                peers.add(new BluetoothPeerAdto(p));
            }
        }
    }

}
