/*
 * Tracks one touch-assign attempt started from a local reader and relays its outcome back to that
 * reader's controller. Each notification acts only while the controller still reports this object
 * as its current event, so a superseded event is ignored. Failure, badge removal or return, and
 * success each signal the controller and then clear its current event. An assign success signals
 * without clearing, which leaves the event current for a later notification.
 */
package com.albenex.pss.manager.rfid;

import com.albenex.pss.manager.rfid.device.Controller;
import com.albenex.pss.manager.rfid.device.RfidReaderController;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.time.Instant;

public class ScanEvent<E extends RfidReaderController<T>, T extends Controller> implements TouchAssignInitiator<T>
{

  private static final Log LOG = Log.makeLog();
  /**
   * Fifteen seconds in milliseconds, returned by getCollectBadgeTimeoutMs.
   */
  private static final long COLLECT_BADGE_TIMEOUT = 15000;
  
  private final RfidReaderController<T> controller;
  /**
   * Captured once at construction, so getStartTime reports when this attempt began.
   */
  private final Instant startTime = DateUtil.getNow().toInstant();
  
  public ScanEvent(E controller)
  {
    this.controller = controller;
  }

  @Override
  public String getName()
  {
    return "USB";
  }

  @Override
  public Instant getStartTime()
  {
    return startTime;
  }

  @Override
  public boolean isDeviceInScope(T device)
  {
    // Accepts every device, placing no limit on which one may answer this attempt.
    return true;
  }

  @Override
  public long getCollectBadgeTimeoutMs()
  {
    return COLLECT_BADGE_TIMEOUT;
  }

  @Override
  public boolean isLocal()
  {
    return true;
  }

  @Override
  public void notifyAssignSuccessful()
  {    
    // Unlike the other notifications this does not call eventFinished, so the event stays current
    // and a later removal, return or success notification still matches.
    if (controller.getCurrentEvent() == this)
    {
      LOG.info("Touch assign success");
      controller.success();
    }
  }

  @Override
  public void notifyFailed()
  {
    if (controller.getCurrentEvent() == this)
    {
      LOG.info("Touch assign failure");
      controller.failure();
      // Clearing follows the controller call; afterwards the identity check makes repeated
      // notifications for this event do nothing.
      eventFinished();
    }
  }

  @Override
  public void notifyBadgeRemoved(Controller device)
  {
    if (controller.getCurrentEvent() == this)
    {
      LOG.info("Device removed");
      controller.awaitTag();
      eventFinished();
    }
  }

  @Override
  public void notifyBadgeReturned(Controller device)
  {
    if (controller.getCurrentEvent() == this)
    {
      LOG.info("Device automatically returned");
      controller.awaitTag();
      eventFinished();
    }
  }

  @Override
  public void notifySuccess()
  {
    if (controller.getCurrentEvent() == this)
    {
      LOG.info("Notify success");
      controller.shortSuccess();
      eventFinished();
    }
  }

  /**
   * Clears the controller's current event, which turns every later notification on this object
   * into a no-op.
   */
  void eventFinished()
  {
    controller.setCurrentEvent(null);
  }

}
