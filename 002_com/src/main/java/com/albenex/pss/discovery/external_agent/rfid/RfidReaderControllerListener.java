package com.albenex.pss.discovery.external_agent.rfid;

public interface RfidReaderControllerListener {

  /** Called when the device is connected. */
  public void rfidDeviceConnected(RfidReaderController controller);

  /** Called when the device has a tag discovered. */
  public void rfidDeviceTagDiscovered(String id);

  /** Called when the device is disconnected. */
  public void rfidDeviceDisconnected(RfidReaderController controller);

}
