/*
 * Declares read-only queries about a device discovery route: its network address, USB driver
 * details, dock controller and management-access flags, with no state or behaviour of its own.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.comms.UsbDriverDevice;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;

import java.net.InetAddress;

public interface DeviceDiscoveryPath {

    InetAddress getAddress();

    boolean isFromManagementInterface();

    boolean providesFullDiscoveryData();

    boolean isDetachExplicit();

    boolean isUsb();

    String getUsbDriver();

    UsbDriverDevice getPssUsb();

    DockControllerController getDockController();

    boolean isManagementAccessExclusive();

}
