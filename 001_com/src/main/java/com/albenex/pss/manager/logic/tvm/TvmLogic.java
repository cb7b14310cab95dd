/*
 * Manages walls of video panels: one global wall with four panels, plus walls created on demand
 * for each HTTP session, with one panel each. Callers put a device's live view into a panel,
 * change its stream selection, reset panels or resize walls, and each change fires a wall-updated
 * event. Device and streaming-control notifications, subscribed in start, are passed to every wall
 * so panels refresh their device data. One lock object guards all wall state. start must run
 * before walls are used, shutdown unsubscribes, and cleanupSession drops a session's walls.
 */
package com.albenex.pss.manager.logic.tvm;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.DeviceAvStreamController;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.webserver.api.dto.TvmLiveViewAdto;
import com.albenex.pss.util.Log;

import jakarta.servlet.http.HttpSession;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class TvmLogic extends BaseLogic
{
    private static final Log LOG = Log.makeLog();

    /**
     * findWall checks the global set first, so a session wall with this identifier is never
     * returned by findWall.
     */
    public static final String GLOBAL_CCTV_WALL_IDENT = "1";

    private final TvmWallSet globalWalls = new TvmWallSet();
    /**
     * Keyed by the session object itself, and emptied only by start or cleanupSession.
     */
    private final Map<HttpSession, TvmWallSet> sessionWalls = new HashMap<>();

    /**
     * Guards both wall sets and the panels inside them.
     */
    private final Object lock = new Object();

    private final TvmEventLog eventLog;

    private final DeviceGpioInterpretationRules gpioRules;
    private PssServerListener.DeviceListener deviceListener;
    private PssServerListener.DevicesStreamingControlsListener streamingControlsListener;

    public TvmLogic(Logic logic, PssServerListenerSet listeners)
    {
        super(logic, listeners);

        // The event log and GPIO rules live as long as this object. The rules are read once from
        // the init settings.
        eventLog = new TvmEventLog(listeners);
        gpioRules = new DeviceGpioInterpretationRules(logic.getInitSettings());
    }

    /**
     * Drops all session walls and rebuilds the global wall with four empty panels.
     */
    public void start()
    {
        synchronized(lock)
        {
            sessionWalls.clear();

            globalWalls.clear();
            // createWall resizes the new wall, which fires a wall-updated event before the wall is
            // in the set.
            globalWalls.add(createWall(GLOBAL_CCTV_WALL_IDENT, 4, false));

            // Kept in fields so shutdown can remove the same listener instances that were added.
            deviceListener = this::deviceUpdated;
            streamingControlsListener = this::deviceAvStreamingControlsChanged;

            listeners.addServerListener(deviceListener);
            listeners.addServerListener(streamingControlsListener);
        }
    }

    public void shutdown()
    {
        listeners.removeServerListener(deviceListener);
        listeners.removeServerListener(streamingControlsListener);
    }

    public TvmEventLog getEventLog()
    {
        return eventLog;
    }

    public DeviceGpioInterpretationRules getGpioRules()
    {
        return gpioRules;
    }

    public TvmWall getGlobalCctvWall()
    {
        return findWall(GLOBAL_CCTV_WALL_IDENT, null);
    }

    /**
     * Session walls are found or created only when a session is given. An unknown identifier with
     * a null session returns null.
     */
    public TvmWall findWall(String identifier, HttpSession session)
    {
        synchronized(lock)
        {
            TvmWall wall = globalWalls.get(identifier);
            if(wall == null && session != null)
            {
                wall = findOrAddSessionWall(identifier, session);
            }
            return wall;
        }
    }

    /**
     * A missing session wall is created with a single panel.
     */
    public TvmWall findOrAddSessionWall(String identifier, HttpSession session)
    {
        synchronized(lock)
        {
            TvmWallSet wallSet = getSessionWalls(session);
            return wallSet.computeIfAbsent(identifier,
                ident -> createWall(ident, 1, true));
        }
    }

    private TvmWall createWall(String identifier, int panelCount, boolean forUserSession)
    {
        TvmWall newWall = new TvmWall(identifier, forUserSession);
        updateWallPanelCount(newWall, panelCount);
        return newWall;
    }

    private TvmWallSet getSessionWalls(HttpSession session)
    {
        return sessionWalls.computeIfAbsent(session, s -> new TvmWallSet());
    }

    /**
     * An explicit index must be in range, or false is returned and nothing changes. Without an
     * index, the first empty panel is used, otherwise the one switched longest ago. For full
     * panels switched at times 100, 250 and 180, the one at 100 is replaced. orElseThrow throws
     * only when the wall has no panels.
     */
    public boolean addLiveView(TvmWall wall, Integer panelIndex, DeviceController device)
    {
        synchronized(lock)
        {
            String identifier = wall.getIdentifier();
            TvmPanel panel;
            if(panelIndex != null)
            {
                if(panelIndex < 0 || panelIndex >= wall.getPanelCount())
                {
                    LOG.error("addLiveView(%s, %s): panelIndex out of range", identifier, panelIndex);
                    return false;
                }

                panel = wall.getPanel(panelIndex);
            }
            else
            {
                // find a free panel, preferring the first one
                // use the oldest one as a last resort
                panel = wall.getPanels().stream().filter(TvmPanel::isEmpty).findFirst().orElse(null);
                if(panel == null)
                {
                    panel = wall.getPanels().stream().min(Comparator.comparingLong(TvmPanel::getLastSwitchTime)).orElseThrow();
                }
            }

            // update the panel's live view
            panel.switchToLiveView(device, getDeviceAvStreamController(device));

            // Returns true once the wall-updated event has fired.
            listeners.fireTvmWallUpdated(wall);
            return true;
        }
    }

    /**
     * An out-of-range index or an empty panel is ignored without an event.
     */
    public void updateLiveView(TvmWall wall, int panelIndex, TvmLiveViewAdto liveView)
    {
        synchronized(lock)
        {
            if(panelIndex >= 0 && panelIndex < wall.getPanelCount())
            {
                TvmPanel panel = wall.getPanel(panelIndex);
                if(panel.getDevice() != null)
                {
                    panel.switchStreamControl(liveView);
                    listeners.fireTvmWallUpdated(wall);
                }
            }
        }
    }

    public boolean resetWall(TvmWall wall)
    {
        return resetWallPanels(wall, null);
    }

    public boolean resetWallPanel(TvmWall wall, int panelIndex)
    {
        return resetWallPanels(wall, panelIndex);
    }

    /**
     * A null index empties every panel. An out-of-range index returns false and fires nothing.
     */
    public boolean resetWallPanels(TvmWall wall, Integer panelIndex)
    {
        synchronized(lock)
        {
            if(panelIndex == null)
            {
                wall.getPanels().forEach(TvmPanel::switchToEmpty);
            }
            else
            {
                if(panelIndex < 0 || panelIndex >= wall.getPanelCount())
                {
                    return false;
                }
                else
                {
                    wall.getPanel(panelIndex).switchToEmpty();
                }
            }

            listeners.fireTvmWallUpdated(wall);
            return true;
        }
    }

    /**
     * Trims panels from the end, then appends new ones whose indices continue from the current
     * count. Going from 4 to 2 removes indices 3 and 2, and going from 1 to 4 adds 1, 2 and 3.
     * Kept panels keep their content. The event fires even when the count is unchanged.
     */
    public void updateWallPanelCount(TvmWall wall, int newCount)
    {
        synchronized(lock)
        {
            for(int p = wall.getPanelCount(); p > newCount; --p)
            {
                wall.getPanels().remove(p - 1);
            }

            for(int p = wall.getPanelCount(); p < newCount; ++p)
            {
                wall.getPanels().add(new TvmPanel(p));
            }
            listeners.fireTvmWallUpdated(wall);
        }
    }

    /**
     * Device changes and streaming-control changes both lead to the same wall refresh.
     */
    private void deviceUpdated(DeviceController controller)
    {
        updateWallSetsForDevice(controller);
    }

    private void deviceAvStreamingControlsChanged(DeviceAvStreamController avStreamController)
    {
        updateWallSetsForDevice(avStreamController.getController());
    }

    /**
     * Refreshes the global walls first, then every session's walls.
     */
    private void updateWallSetsForDevice(DeviceController controller)
    {
        synchronized(lock)
        {
            updateWallSetForDevice(globalWalls, controller);

            sessionWalls.forEach((s, wallSet) -> updateWallSetForDevice(wallSet, controller));
        }
    }

    private void updateWallSetForDevice(TvmWallSet wallSet, DeviceController controller)
    {
        // Taking the lock again while already holding it is allowed because Java monitors are
        // reentrant. An event fires only for walls that report a change.
        synchronized(lock)
        {
            wallSet.forEach(
                (ident, wall) ->
                {
                    if(wall.deviceUpdated(controller))
                    {
                        listeners.fireTvmWallUpdated(wall);
                    }
                }
            );
        }
    }

    /**
     * Static entry point that does nothing when the session, logic or TVM logic is missing.
     */
    public static void cleanupSession(HttpSession session, Logic logic)
    {
        if(session != null && logic != null)
        {
            TvmLogic tvmLogic = logic.tvmLogic();
            if(tvmLogic != null)
            {
                tvmLogic.cleanupSession(session);
            }
        }
    }

    private void cleanupSession(HttpSession session)
    {
        synchronized(lock)
        {
            TvmWallSet previous = sessionWalls.remove(session);
            if(previous != null)
            {
                LOG.info("cleanupSession, removing previous=%s", previous);
            }
        }
    }

    /**
     * Looks up the live stream controller by the device's id.
     */
    private DeviceAvStreamController getDeviceAvStreamController(DeviceController controller)
    {
        return getLogic().deviceLogic().getLiveStreamManager().getDeviceStreamController(controller.getDid());
    }
}
