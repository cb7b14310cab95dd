/*
 * Base for RFID readers bound to a Netty channel: each one registers itself with RfidLogic on
 * construction and removes itself when the device disconnects. Each discovered tag replaces the
 * current scan event with a new one and submits it as a USB scan with no dock controller, and
 * shutdown closes the channel.
 */
package com.albenex.pss.manager.logic.rfid;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.rfid.ScanEvent;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.rfid.device.RfidReaderController;

import io.netty.channel.Channel;

public abstract class AbstractRfidReaderController implements RfidReaderController<DeviceController> {
    private final RfidLogic logic;
    protected Channel channel;
    private ScanEvent<RfidReaderController<DeviceController>, DeviceController> currentEvent;

    protected AbstractRfidReaderController(RfidLogic logic, Channel channel) {
        this.logic = logic;
        this.channel = channel;
        logic.addRfidReaderController(this);
    }

    @Override
    public ScanEvent<RfidReaderController<DeviceController>, DeviceController> getCurrentEvent() {
        return currentEvent;
    }

    @Override
    public void setCurrentEvent(ScanEvent<RfidReaderController<DeviceController>, DeviceController> newEvent) {
        this.currentEvent = newEvent;
    }

    @Override
    public void shutdown() {
        channel.close();
    }

    @Override
    public void tagDiscovered(String id) {
        // A fresh event is stored for each tag before processing, so getCurrentEvent reflects the
        // latest scan, and the event itself is passed on as the initiator.
        currentEvent = new ScanEvent<>(this);
        logic.processScanEvent(id, currentEvent, "USB", null);
    }

    @Override
    public void deviceDisconnected() {
        currentEvent = null;
        logic.removeRfidReaderController(this);
    }

    public void updateConfig(@SuppressWarnings("unused") RfidReaderConfigAdto ignored) {
        // nothing to do
    }
}
