/*
 * Turns VDS status updates into a plain callback: the given Runnable runs on each update that
 * reports SITE_CONNECTED, and shutdown is ignored.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.vds.VdsListener;
import com.albenex.pss.manager.model.vds.VdsStatus;

public class ExternalAgentVdsMonitor implements VdsListener {

    private final Runnable callback;

    public ExternalAgentVdsMonitor(Runnable vdsCvmConnected) {

        this.callback = vdsCvmConnected;
    }

    @Override
    public void vdsStatusUpdated(VdsStatus newStatus, VdsFailWarning failWarning) {

        // The callback runs on every SITE_CONNECTED update, not just the first, so it must cope
        // with repeats.
        if (newStatus != VdsStatus.SITE_CONNECTED) {
            return;
        }

        this.callback.run();
    }

    @Override
    public void vdsShutdown() {
        // not interested
    }
}
