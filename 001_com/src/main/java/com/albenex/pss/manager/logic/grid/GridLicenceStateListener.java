package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.LicenceStateMsg;
import com.albenex.pss.manager.logic.licence.LicenceLogic;

/**
 * Listens for licence changes which are resultant from a dynamic licence load and forwards
 * those changes to the associated worker(s)
 */
public class GridLicenceStateListener implements PssServerListener.DynamicLicenceStateListener {

    /**
     * Supplies the current worker licence state each time licensed features change.
     */
    private final LicenceLogic licenceLogic; 
    private final GridWebSocket webSocket;
    
    /**
     * Creates a new instance of {@link GridLicenceStateListener}
     *
     * @param licenceLogic the licence logic containing the licence that should be forwarded to the associated worker(s)
     * @param webSocket the websocket connected to the associated worker(s)
     */
    public GridLicenceStateListener(LicenceLogic licenceLogic, GridWebSocket webSocket) {
        this.licenceLogic = licenceLogic;
        this.webSocket = webSocket;
    }

    @Override
    public void licensedFeaturesChanged() {
        // The full current licence state is sent on every change, not just the difference, so each
        // message is complete on its own.
        LicenceStateMsg msg = new LicenceStateMsg();
        msg.licence = licenceLogic.getWorkerLicenceState();
        webSocket.sendJson(GridMessageType.LICENCE_STATE, msg);
    }

}
