/*
 * Holds one wall's identifier, session flag and ordered panel list, and passes device changes on
 * to the panels that show that device.
 */
package com.albenex.pss.manager.logic.tvm;

import com.albenex.pss.manager.logic.device.DeviceController;

import java.util.ArrayList;
import java.util.List;

public class TvmWall {
    private String identifier;
    private boolean isSessionWall;
    /**
     * getPanels returns this list without copying, so callers and clear() work on the same live
     * list.
     */
    private List<TvmPanel> panels = new ArrayList<>();

    public TvmWall(String identifier, boolean isSessionWall) {
        this.identifier = identifier;
        this.isSessionWall = isSessionWall;
    }

    public String getIdentifier() {
        return identifier;
    }

    public List<TvmPanel> getPanels() {
        return panels;
    }

    public boolean isSessionWall() {
        return isSessionWall;
    }

    public TvmPanel getPanel(int index) {
        return panels.get(index);
    }

    public int getPanelCount() {
        return panels.size();
    }

    public boolean isGlobalCctvWall() {
        return identifier.equals("1");
    }

    public boolean deviceUpdated(DeviceController controller) {
        boolean updated = false;
        // Panels are matched by reference. The non-short-circuit |= refreshes every matching panel
        // and returns true if any of them reported a change.
        for (TvmPanel panel: panels) {
            if (panel.getDevice() == controller)
                updated |= panel.updateFromDevice();
        }
        return updated;
    }

    /**
     * Empties the shared panel list and returns this wall so the call can be chained.
     */
    public TvmWall clear() {
        panels.clear();
        return this;
    }

}
