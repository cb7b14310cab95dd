package com.albenex.pss.manager.logic.vds;

import java.util.Date;

/**
 * Used to listen for when the VDSClient unexpectedly fails to connect to the Vault Server.
 */
public interface VdsClientAlertStatusListener {
    /**
     * Notify the listener that the connection state has changed.
     * @param connectionOkay true, if the connection is okay, false, if the connection has failed with an unrecoverable error.
     * @param lastConnectedTime the date when the client last successfully connected to the server.
     */
    void vdsConnectionAlertState(boolean connectionOkay, Date lastConnectedTime);
}
