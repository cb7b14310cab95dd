package com.albenex.pss.discovery.external_agent.rfid;

import io.netty.channel.Channel;

/** Not thread-safe.
 *
 */
public abstract class RfidReaderController {

  /** The length of time AFTER an ASSIGN event is received, after which the physical RFID failure
   * is faked, so the RFID controller compares the actual tag with the assigned tag (if any).
   * This value should be higher than the 'short' success time, as it won't have to wait
   * for that, but should not be more than the RFID scan 'measurement' time, so that any cached
   * RFID is detected/compared due to the fake 'fail'.
   */
  public static final long ASSIGN_COLLECT_TIMEOUT_DELAY_MS = 3 * 5000;

  /** The length of time in ms for the 'success lock out' after RFID physical failure. */
  protected static final long FAILURE_LOCK_OUT_MS = 5000;
  /** The length of time in ms for the 'success lock out' after RFID physical success. */
  protected static final long SHORT_SUCCESS_LOCK_OUT_MS = 2000;

  protected Channel channel;
  private RfidReaderControllerListener listener;

  /**
   * The listener is never checked for null, so a null one fails on the first callback.
   */
  public RfidReaderController(Channel channel, RfidReaderControllerListener listener) {
    this.channel = channel;
    this.listener = listener;
  }

  /** Call from subclasses when the device is connected. */
  protected void started() {
    listener.rfidDeviceConnected(this);
  }

  public abstract void messageReceived(String message);

  public abstract void success();

  public abstract void failure();

  public abstract void awaitTag();

  public abstract void shortSuccess();

  public abstract void enableDevice(boolean enable);

  /**
   * Closing the channel is the only shutdown step here, and the listener is not told by this
   * method.
   */
  public void shutdown() {
    channel.close();
  }

  /** Call from subclasses when a tag is discovered. */
  protected void tagDiscovered(String rfidUid) {
    listener.rfidDeviceTagDiscovered(rfidUid);
  }

  /** Call from subclasses when the device is disconnected. */
  protected void deviceDisconnected() {
    listener.rfidDeviceDisconnected(this);
  }

}
