/*
 * Tracks a device's status as either a disconnected reason or an in-session step, with the current
 * mode derived from whether a session status is set. The mutators lock on a sync object supplied
 * by the owner, so code holding the same object is serialized with them, and changes made with
 * updateUi set notify a listener that refreshes the UI. The listener is transient, so a
 * deserialized copy has none and any UI-updating call on it throws. updateDisconnectedStatus
 * handles periodic reports and clears a stale session status either at once or after a ten-second
 * grace period.
 */
package com.albenex.pss.javaagent.external_agent;

import com.albenex.pss.manager.logic.device.BuildConfigurationException;
import com.albenex.pss.util.DateUtil;

import java.io.Serializable;
import java.time.Instant;

public class DeviceStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Grace period in ms before a session status that reports say has ended is dropped; see
     * updateDisconnectedStatus.
     */
    private static final long SESSION_STATE_TIMEOUT_MS = 10000;
    
    private enum StatusType { Disconnected, Session, LegacyUpgrade, Remote }

    public enum Disconnected {
        /**
         * device was previously associated with another basestation - has never
         * been associated with this one, so must be directly configured
         */
        WrongBasestation,
        /**
         * device incorrectly configured from this basestation
         */
        WrongKey,
        /**
         * device has been configured, but is not associated
         */
        NotAssociated,
        /**
         * device is currently in Unconfigured mode: locked, but unable to switch to Field Mode by itself.
         */
        Unconfigured,
        /**
         * device is off or unusable for some other reason
         */
        InUse,
        /**
         * device just discovered via directory but we haven't yet received any data from it
         */
        DiscoveredWithoutData,
        /**
         * device marked as deleted
         */
        Deleted,
        /**
         * factory reset requested but hasn't started
         */
        FactoryResetRequested,
        /**
         * device is rebooting into fresh firmware
         */
        NewFirmwareBoot
    }
    
    public enum Session {
        Connecting, Authenticating, Starting, Disconnecting, AuthenticationFailure, FactoryResetRequest, FactoryResetRequestFailed, FactoryResetRequested, ShareableKeyRequest, ShareableKeyError, ShareableKeySet, AwaitingDeviceStartUp, ReadyForUse, AwaitingOperatorAssignment, ReassigningOperator, Error, LockFailed, RequestAtBaseState, RequestInFieldState, Associating, AssociateError, Associated, NewFirmwareBoot, UnknownDeviceState, DeviceShuttingDown, FindingFiles, FindingFilesError, OutOfSpace, BrokenFileSpace, DownloadsFailed, GeneratingCryptoKey, SendingCryptoKey, SendingCodecSettings, SendingAssignedOperator, SendingShortId, ReadingSdCardIds, SendingTimeZone, Download, SynchronisingClock, SteppingClock, Recovery, UpgradeQueued, UpgradeRequested, UpgradeRequestFailed, SendingUpgradeImage, UpgradeImageSent, Upgrading, UpgradeComplete, RemovingDuplicateMetadataFiles, ProcessingCompletedDownloads, Saving, ManagedByAnotherBasestation, CannotConnectTunnel, AwaitingTunnelPort, InUseConnected, CompletingDownloads, Streaming, AllocatedUnassigned, IncompatibleVersion,
        /** Manual recording in progress */ BookmarkedRecordingInProgress, AwaitingRecordingCompletion, ServiceRequired, MediaFilesNeedDownload, MaintenanceRequired;

        /**
         * Six states count as upgrading, including Recovery and UpgradeRequestFailed, so a failed
         * upgrade request still reports true.
         */
        public boolean isUpgrading() {
            switch (this) {
            case Upgrading: return true;
            case UpgradeRequested: return true;
            case UpgradeQueued: return true;
            case NewFirmwareBoot: return true;
            case Recovery: return true;
            case UpgradeRequestFailed: return true;
            default:
            }
            return false;
        }

        public static Session fromConfigurationError(BuildConfigurationException.ConfigurationError error) {
            // Only IncompatibleVersion has a matching session state; any other error throws
            // IllegalArgumentException.
            switch (error) {
            case IncompatibleVersion:
                return IncompatibleVersion;
            default:
                throw new IllegalArgumentException("Unexpected configuration error : " + error.name());
            }
        }
    }

    private Object sync;

    // notified of changes in device status for the purpose of updating the UI
    public interface Listener {
        void deviceStatusChanged();
    }
    private transient Listener listener;

    private StatusType statusType;
    private Disconnected disconnectedStatus;
    private Session sessionStatus;

    private String basestationHost;

    /**
     * Epoch ms after which a lingering session status is cleared; 0 means no countdown is running.
     */
    private long clearSessionStatusTime;
    
    // time of the last status update
    private Instant lastUpdate = DateUtil.getInstantMs();

    protected DeviceStatus() {

    }
    
    public DeviceStatus(Object sync, Listener listener) {
        this.sync = sync;
        this.listener = listener;
        statusType = StatusType.Disconnected;
    }
    
    /**
     * Copies only the status fields, without taking the lock; this object's timer, lastUpdate,
     * sync and listener stay as they were.
     */
    public void copyFrom(DeviceStatus from) {
        statusType = from.statusType;
        disconnectedStatus = from.disconnectedStatus;
        sessionStatus = from.sessionStatus;
        basestationHost = from.basestationHost;
    }

    /**
     * Reports whether the value changed, but leaves statusType and the listener untouched.
     */
    public boolean setDisconnectedStatus(Disconnected disconnectedStatus) {
        synchronized (sync) {
            if (this.disconnectedStatus == disconnectedStatus) {
                return false;
            }
            this.disconnectedStatus = disconnectedStatus;
            return true;
        }
    }
    
    /**
     * Clearing the session status makes update switch the mode back to Disconnected; locking sync
     * again here is allowed because Java monitors are reentrant.
     */
    public void restoreDisconnectedStatus(boolean updateUi) {
        synchronized (sync) {
            clearSessionStatusTime = 0;
            setSessionStatus(null);
            update(updateUi);
        }
    }

    // retrieve status when in Disconnected or Disconnecting Session mode
    public Disconnected getDisconnectedStatus() {
        return disconnectedStatus;
    }

    public void updateDisconnectedStatus(Disconnected disconnectedStatus, boolean noSession, boolean devicePresent, boolean updateUi) {
        synchronized (sync) {
            boolean changed = setDisconnectedStatus(disconnectedStatus);
            // The session is restored at once when the reason changed and either no session is set
            // or noSession is true. Otherwise an absent device restores at once, while a present
            // device with a session and noSession true starts the countdown on the first report
            // and restores on the first report after it expires: a call at t=0 sets the deadline
            // to 10000, and a call at t=10001 clears the session.
            if ((sessionStatus != null && !noSession) || !changed) {
                if (!devicePresent) {
                    restoreDisconnectedStatus(updateUi);
                } else if (sessionStatus != null && noSession) {
                    long now = System.currentTimeMillis();
                    if (clearSessionStatusTime == 0) {
                        // don't clear immediately; allow some time for the session status to be updated
                        clearSessionStatusTime = now + SESSION_STATE_TIMEOUT_MS;
                    } else if (now > clearSessionStatusTime) {
                        restoreDisconnectedStatus(updateUi);
                    }
                }
            } else {
                restoreDisconnectedStatus(updateUi);
            }
        }
    }

    // retrieve status when in Session mode
    public Session getSessionStatus() {
        return sessionStatus;
    }
    
    /**
     * Any new session status, null included, cancels the countdown and forgets the
     * other-basestation host, so setManagedByAnotherBasestationStatus sets the host after this
     * call.
     */
    private void setSessionStatus(Session sessionStatus) {
        this.sessionStatus = sessionStatus;
        basestationHost = null;

        // Always cancel any lingering "sessionStatus reset" timer
        clearSessionStatusTime = 0;
    }
    
    public void setSessionStatus(Session sessionStatus, boolean showUpgradingStatus) {
        synchronized (sync) {
            // Repeating the current session status returns early, so the listener is not notified
            // twice.
            if (statusType == StatusType.Session && this.sessionStatus == sessionStatus) {
                return;
            }
            setSessionStatus(sessionStatus);
            update(true);
        }
    }
    
    public void setManagedByAnotherBasestationStatus(String basestationHost) {
        synchronized (sync) {
            setSessionStatus(Session.ManagedByAnotherBasestation);
            this.basestationHost = basestationHost;
            update(true);
        }
    }

    public boolean isDevicePresent() {
        synchronized (sync) {
            // Any session mode counts as present; in Disconnected mode a null reason or InUse,
            // Deleted, FactoryResetRequested or NewFirmwareBoot counts as absent.
            switch (statusType) {
            case Disconnected:
                if (disconnectedStatus == null) {
                    return false;
                }
                switch (disconnectedStatus) {
                case InUse:
                case Deleted:
                case FactoryResetRequested:
                case NewFirmwareBoot:
                    return false;
                default: break;
                }
                break;
            default: break;
            }
            return true;
        }
    }

    private void update(boolean updateUi) {
        synchronized (sync) {
            // Outside the constructor and copyFrom, statusType is set only here, from whether
            // sessionStatus is set.
            if (sessionStatus != null) {
                statusType = StatusType.Session;
            } else {
                statusType = StatusType.Disconnected;
            }
            if (updateUi) {
                update();
            }
            // lastUpdate is refreshed even when the UI is not notified.
            lastUpdate = DateUtil.getInstantMs();
        }
    }

    // triggers update of the UI
    private void update() {
        // A null listener marks a copy without a UI callback, such as one built by the protected
        // constructor or deserialized, so UI updates from it are refused.
        if (listener == null) {
            throw new UnsupportedOperationException("Device status change API called from UI!");
        }
        listener.deviceStatusChanged();
    }

    @Override
    public String toString() {
        synchronized (sync) {
            return statusType + "/" + disconnectedStatus + "/" + sessionStatus;
        }
    }

}
