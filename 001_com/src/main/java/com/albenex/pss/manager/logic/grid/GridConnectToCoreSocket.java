package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import java.io.IOException;

/**
 * WebSocket used to connect to a grid core.
 */
public abstract class GridConnectToCoreSocket extends GridWebSocket
{
  private static final Log LOG = Log.makeLog();

  protected final Logic logic;
  protected final GridLogic gridLogic;
  protected final String wsAddress;
  protected final ClosedCallback closeCallback;

  protected Thread keepAliveThread;

  protected GridConnectToCoreSocket(Logic logic, GridLogic gridLogic, ClosedCallback closeCallback, String wsAddress)
  {
    this.logic = logic;
    this.gridLogic = gridLogic;
    this.closeCallback = closeCallback;
    this.wsAddress = wsAddress;
  }

  /**
   * Close and error both mark the socket failed, stop keep-alives and fail pending requests before
   * telling the owner. The owner sees error=false here and error=true on an error.
   */
  public void onWebSocketClose(int statusCode, String reason)
  {
    LOG.info("WebSocket %s unexpected close. %s: %s. %s", wsAddress, statusCode, reason, getStatsStr());
    error = true;
    cleanupKeepalive();
    abortAllRequests();
    closeCallback.closed(this, false, null);
  }

  @Override
  public void onWebSocketError(Throwable cause)
  {
    LOG.error(cause, "WebSocket %s error %s", wsAddress, getStatsStr());
    error = true;
    cleanupKeepalive();
    abortAllRequests();
    closeCallback.closed(this, true, cause.getMessage());
  }

  /**
   * Send an immediate out of schedule keep alive.
   */
  public void sendKeepAlive()
  {
    // Nothing is sent before a session exists.
    if(session != null)
    {
      sendJson(GridMessageType.KEEP_ALIVE, gridLogic.getWorkerKeepAliveMessage());
    }
  }

  /**
   * Uses close code 4000, from the range reserved for application use, then restarts the logic as
   * a whole, so an I/O failure is treated as fatal to this connection.
   */
  protected void handleIOException(IOException e, String during)
  {
    LOG.error(e, "Error while %s", during);
    error = true;
    session.close(4000, String.format("Error while %s: %s", during, e.getMessage()));
    logic.restart();
  }

  private void cleanupKeepalive()
  {
    if(keepAliveThread != null)
    {
      // Only interrupts the thread; the reference is kept, so calling this again re-interrupts a
      // thread that may have already stopped.
      keepAliveThread.interrupt();
    }
  }

  public interface ClosedCallback
  {
    /**
     * Called when a core WebSocket closes.
     * @param socket The websocket that was closed.
     * @param error true if websocket was closed due to error.
     * @param errorMsg The error message
     */
    void closed(GridConnectToCoreSocket socket, boolean error, String errorMsg);
  }
}
