/*
 * Pushes server-state snapshots to a feed: frozen state, connection alert state, global licence
 * expiry, health-check message and result, and whether a restart is required. Listener callbacks
 * record state, set the send flag and trigger the feed; createEvent builds one ServerState only
 * while the flag is set and then clears it, so several changes before a read produce one event.
 * The alert listener is registered only when settings enable the connection and a VdsClient
 * exists, and close removes it.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener.ConfigChangeListener;
import com.albenex.pss.manager.clientserver.PssServerListener.GlobalLicenceExpiryStateListener;
import com.albenex.pss.manager.clientserver.PssServerListener.ServiceStatusListener;
import com.albenex.pss.manager.clientserver.PssServerListener.SystemHealthCheckStateListener;
import com.albenex.pss.manager.logic.licence.GlobalLicenceExpiryState;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.logic.vds.VdsClientAlertStatusListener;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.util.Log;

import java.util.Date;

public class ServerStateSubscription extends FeedLogicSubscription implements VdsClientAlertStatusListener, ServiceStatusListener, GlobalLicenceExpiryStateListener, SystemHealthCheckStateListener, ConfigChangeListener {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    /**
     * Starts true so the first createEvent delivers the initial state.
     */
    private boolean send;
    private VdsClient vdsClient;
    private final UiBundle.Accessor ui;

    /**
     * Stays false until the first alert callback; events report it as null when there is no
     * VdsClient.
     */
    private boolean cvmConnectionOk;
    private GlobalLicenceExpiryState globalLicenceState;
    
    public ServerStateSubscription(FeedController feed, Logic logic, UiBundle.Accessor ui) {
        super(feed);
        this.logic = logic;
        this.send = true;

        if (logic.getSettings().getVdsConnectToServer()) {
            vdsClient = logic.getVdsClient();
            if (vdsClient != null) {
                vdsClient.addAlertListener(this);
            }
        }

        // Read once here; later values arrive through globalLicenceExpiryStateChanged.
        globalLicenceState = logic.licenceLogic().getGlobalLicenceExpiryState();
        
        this.ui = ui;
    }
    
    @Override
    public void close() {
        super.close();

        // vdsClient is null whenever no listener was added, so nothing needs removing then.
        if (vdsClient != null) {
            vdsClient.removeAlertListener(this);
        }
    }

    @Override
    public synchronized FeedEventAdto createEvent() {
        if (send) {
            send = false;
            return new FeedEventAdto.ServerState(logic.isServerFrozen(), vdsClient != null ? cvmConnectionOk : null, globalLicenceState,
                    logic.systemHealthCheckLogic().getMessage() == null ? null : this.ui.formatString(logic.systemHealthCheckLogic().getMessage()), logic.systemHealthCheckLogic().getResult(),
                    logic.gridLogic().isRestartRequired());
        } else {
            return null;
        }
    }

    @Override
    public synchronized void serviceStatusUpdated(boolean isFrozen) {
        this.send = true;
        triggerEvent();
    }

    @Override
    public synchronized void vdsConnectionAlertState(boolean connectionOkay, Date lastConnectedTime) {
        this.cvmConnectionOk = connectionOkay;
        this.send = true;
        triggerEvent();
    }

    @Override
    public synchronized void globalLicenceExpiryStateChanged(GlobalLicenceExpiryState state) {
        globalLicenceState = state;
        this.send = true;
        triggerEvent();
    }
    

    @Override
    public synchronized void systemHealthCheckStateChanged() {
        this.send = true;
        triggerEvent();
    }
    
    /**
     * Only grid core settings changes cause an event, and the log line is written only under
     * JUnit.
     */
    @Override
    public void configurationChanged(ConfigChangeInfo changes) {
        if (changes.gridCoreSettingsUpdated) {
            if (OsUtil.RUNNING_IN_JUNIT) {
                LOG.info("gridCoreSettingsUpdated is true, firing an event");
            }

            send = true;
            triggerEvent();
        }
    }

}
